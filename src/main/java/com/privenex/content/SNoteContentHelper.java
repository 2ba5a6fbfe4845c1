/*
 * Builds the text of SQL WHERE and ORDER BY clauses for the Files table from small integer
 * selectors. buildQuery picks a filter by a GET_ code and splices caller values into it through
 * escape, so each value stays inside the surrounding double quotes. buildSortQuery picks an
 * ordering by a SORT_ code and appends optional LIMIT and offset. Both return plain strings and
 * keep no state. All column names come from SNoteContentSpec.File.
 */
package com.privenex.content;

public class SNoteContentHelper {
	
	/////////////// CPDB RELATED VALUES ///////////
	
	public static final int GET_CHILD_FOLDER = 1;
	/**
	 * Selector codes for buildQuery. They must stay distinct from one another because they are
	 * switch case labels. The SORT_ codes below reuse the same numbers, but only buildSortQuery
	 * reads those.
	 */
	public static final int GET_CHILD_NOTE = 2;
	public static final int GET_CHILD = 3;
	
	public static final int GET_CHILD_ALL = 4;
	public static final int GET_NOTE = 5;
	public static final int GET_ALL = 6;
	public static final int GET_ALL_NOTE = 7;
	
	public static final int GET_ACCOUNT_ALL = 8;
	public static final int GET_ACCOUNT_DELETED_ALL = 9;
	public static final int GET_SYNCPATH_NOTE = 10;
	public static final int GET_PRIVATEKEY = 11;
	public static final int GET_SYNC_FOLDER = 12;
	public static final int GET_FOLDER = 13;
	public static final int GET_NOTE_SYNCING = 14;
	
	public static final int GET_CHILD_FOLDER_WITHOUT_SECRET = 15;
	public static final int GET_CHILD_NOTE_WITHOUT_SECRET = 16;
	public static final int GET_ALL_NOTE_WITHOUT_SECRET = 17;
	public static final int GET_ACCOUNT_NOTE = 18;
	public static final int GET_ACCOUNT_FOLDER = 19;
	
	public static final int GET_CHILD_LOCAL_ALL = 20;
	public static final int GET_SYNC_CHILD_ALL = 21;
	public static final int GET_SYNC_NOTE = 22;
	
	/**
	 * Selector codes for buildSortQuery; an unknown code yields no sort terms at all.
	 */
	public static final int SORT_RECENT = 1;
	public static final int SORT_OLD = 2;
	public static final int SORT_FAVORITE = 3;
	public static final int SORT_NAME = 4;
	public static final int SORT_TAG = 5;
	public static final int SORT_RECENT_ALL = 6;
	
	public static final int SORT_PATH 		= 7;
	public static final int SORT_ORDER 		= 8;
	public static final int SORT_CHANGE_ORDER = 9;
	
	/**
	 * Returns a WHERE clause for queryID, or an empty string for an unknown code. Cases that read
	 * args[0] or args[1] throw ArrayIndexOutOfBoundsException when given too few values. GET_ALL,
	 * GET_ALL_NOTE, GET_ALL_NOTE_WITHOUT_SECRET and the account cases ignore args. Most filters
	 * add deleted = 0, so rows marked deleted are hidden.
	 */
	public static String buildQuery(int queryID, String... args) {
		
		String strQuery = "";
		switch (queryID) {
		case SNoteContentHelper.GET_CHILD_FOLDER:
			// Direct children only: FolderPath must equal args[0] exactly, unlike the prefix LIKE
			// used by GET_CHILD_ALL.
			strQuery = SNoteContentSpec.File.FIELD_FOLDER_PATH + " = \"" + escape(args[0]) + "\" AND "
								+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 1 AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_CHILD_FOLDER_WITHOUT_SECRET:
			// paths with a component starting with '.' are secret and excluded
			strQuery = SNoteContentSpec.File.FIELD_FOLDER_PATH + " = \"" + escape(args[0]) + "\" AND "
					+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 1 AND "
					+ SNoteContentSpec.File.FIELD_DELETED + " = 0" + " AND " 
					+ SNoteContentSpec.File.FIELD_PATH + " NOT LIKE \"%" + "/." + "%\"" ;
			break;
			///////////////////////////////////////////////////////
			
		case SNoteContentHelper.GET_CHILD_NOTE:
			// Same exact parent match as GET_CHILD_FOLDER, but for rows with IsFolder = 0.
			strQuery = SNoteContentSpec.File.FIELD_FOLDER_PATH + " = \"" + escape(args[0]) + "\" AND " 
								+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 0 AND "	
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_CHILD_NOTE_WITHOUT_SECRET:
			strQuery = SNoteContentSpec.File.FIELD_FOLDER_PATH + " = \"" + escape(args[0]) + "\" AND " 
					+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 0 AND "	
					+ SNoteContentSpec.File.FIELD_DELETED + " = 0" + " AND " 
					+ SNoteContentSpec.File.FIELD_PATH + " NOT LIKE \"%" + "/." + "%\"" ;
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_NOTE_SYNCING:
			// Finds the row at exactly this path that is marked deleted, not dirty and has a
			// non-empty sync1. A NULL sync1 also fails the != test, because an SQL comparison with
			// NULL is never true.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " = \"" + escape(args[0]) + "\" AND " 
		          						+ SNoteContentSpec.File.FIELD_DELETED + " = 1 AND "
		          						+ SNoteContentSpec.File.FIELD_DIRTY + " != 1 AND "
		          						+ SNoteContentSpec.File.FIELD_SYNC1 + " != \"\"";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_CHILD:
			// Folders and notes together under the parent; there is no IsFolder test.
			strQuery = SNoteContentSpec.File.FIELD_FOLDER_PATH + " = \"" + escape(args[0]) + "\" AND " 
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0 ";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_CHILD_ALL:
			// Prefix match: every row whose path begins with args[0], at any depth, including the
			// row for args[0] itself. For args[0] = /Notes, both /Notes and /Notes/a/b match.
			// SQLite LIKE ignores ASCII letter case by default.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " like \"" + escape(args[0]) + "%\" AND "
							+ SNoteContentSpec.File.FIELD_DELETED + " = 0 ";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_NOTE:
			// Exact path for either a note or a folder; GET_FOLDER below adds IsFolder = 1.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " = \"" + escape(args[0]) + "\" AND "
					+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_FOLDER:
			strQuery = SNoteContentSpec.File.FIELD_PATH + " = \"" + escape(args[0]) + "\" AND "
								+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 1 AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ALL:
			// Reads no args; every live row matches.
			strQuery = SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ALL_NOTE:
			strQuery = SNoteContentSpec.File.FIELD_IS_FOLDER + " = 0 AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ALL_NOTE_WITHOUT_SECRET:
			strQuery = SNoteContentSpec.File.FIELD_IS_FOLDER + " = 0 AND "
					+ SNoteContentSpec.File.FIELD_DELETED + " = 0" + " AND " 
					+ SNoteContentSpec.File.FIELD_PATH + " NOT LIKE \"%" + "/." + "%\"" ;
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ACCOUNT_ALL:
			// Matches on the fixed account type literal that the other account cases and
			// GET_CHILD_LOCAL_ALL also spell out. Changing it in one place leaves the others on
			// the old value.
			strQuery = SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " = \"com.osp.app.signin\" AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ACCOUNT_NOTE:
			strQuery = SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " = \"com.osp.app.signin\" AND "
					+ SNoteContentSpec.File.FIELD_IS_FOLDER +  " = 0 AND "
					+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
					
			break;	
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_ACCOUNT_FOLDER:
			strQuery = SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " = \"com.osp.app.signin\" AND "
			+ SNoteContentSpec.File.FIELD_IS_FOLDER +  " = 1 AND "
			+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			
			break;				
		case SNoteContentHelper.GET_ACCOUNT_DELETED_ALL:
			// Inverse of GET_ACCOUNT_ALL: only rows of that account type that have deleted = 1.
			strQuery = SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " = \"com.osp.app.signin\" AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 1";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_SYNCPATH_NOTE:
			// Notes under sync path args[0] whose sync1 differs from args[1]. It keeps live rows
			// and also deleted rows that are not dirty and have a non-empty sync1. The parentheses
			// matter: AND binds tighter than OR, so without them the path and sync1 tests would
			// apply only to the first branch.
			strQuery = SNoteContentSpec.File.FIELD_SYNCPATH + " = \"" + escape(args[0]) + "\" AND " 
	          						+ SNoteContentSpec.File.FIELD_SYNC1 + " <> \"" + escape(args[1]) + "\" AND " 
	          						+ SNoteContentSpec.File.FIELD_IS_FOLDER + " = 0 AND "	
	          						+ " ( " + SNoteContentSpec.File.FIELD_DELETED + " = 0 OR ( " 
	          						+ SNoteContentSpec.File.FIELD_DIRTY + " != 1 AND "
	          						+ SNoteContentSpec.File.FIELD_DELETED + " = 1 AND "
	          						+ SNoteContentSpec.File.FIELD_SYNC1 + " != \"\" ) )";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_PRIVATEKEY:
			// Looks up by sync1 alone, with no deleted or IsFolder test, so deleted rows and
			// folders can match.
			strQuery = SNoteContentSpec.File.FIELD_SYNC1 + " = " + "\"" + escape(args[0]) + "\"";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_SYNC_FOLDER:
			// args[0] is taken as a complete condition expression rather than a value, so it is
			// not quoted. The folder and not-deleted tests are ANDed after it, so an OR inside
			// args[0] needs its own parentheses to keep its grouping.
			strQuery = args[0] + " AND " + SNoteContentSpec.File.FIELD_IS_FOLDER + " = 1 AND "
          						+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;	
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_CHILD_LOCAL_ALL:
			// Prefix match like GET_CHILD_ALL, limited to rows whose account type is not the fixed
			// one. Rows with a NULL account type also fail the <> test.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " like \"" + escape(args[0]) + "%\" AND "
								+ SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " <> \"com.osp.app.signin\" AND "
								+ SNoteContentSpec.File.FIELD_DELETED + " = 0";
			break;	
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_SYNC_CHILD_ALL:
			// Prefix match combined with the same live-or-synced-deleted clause used by
			// GET_SYNCPATH_NOTE and GET_SYNC_NOTE.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " like \"" + escape(args[0]) + "%\" AND "
								+ " ( " + SNoteContentSpec.File.FIELD_DELETED + " = 0 OR ( " 
		          							+ SNoteContentSpec.File.FIELD_DIRTY + " != 1 AND "
		          							+ SNoteContentSpec.File.FIELD_DELETED + " = 1 AND "
		          							+ SNoteContentSpec.File.FIELD_SYNC1 + " != \"\" ) )";
			break;
			///////////////////////////////////////////////////////
		case SNoteContentHelper.GET_SYNC_NOTE:
			// A single exact path, combined with the same live-or-synced-deleted clause.
			strQuery = SNoteContentSpec.File.FIELD_PATH + " = \"" + escape(args[0]) + "\" AND "
					+ " ( " + SNoteContentSpec.File.FIELD_DELETED + " = 0 OR ( " 
    							+ SNoteContentSpec.File.FIELD_DIRTY + " != 1 AND "
    							+ SNoteContentSpec.File.FIELD_DELETED + " = 1 AND "
    							+ SNoteContentSpec.File.FIELD_SYNC1 + " != \"\" ) )";
			break;
			///////////////////////////////////////////////////////
		default:
			break;
		}
		
		return strQuery;
	}
	
	/**
	 * Doubles every double quote so a value cannot close the quoted literal it sits in: a"b
	 * becomes a""b. String.valueOf turns a null value into the four letters null instead of
	 * throwing. % and _ are left as they are, so in the LIKE cases they still act as wildcards.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("\"", "\"\"");
	}
	
	/**
	 * Returns an ORDER BY body for queryID, then appends paging. Most orders start with IsFolder
	 * DESC, so folders (IsFolder 1) come before notes, and name ASC breaks ties.
	 */
	public static String buildSortQuery(int queryID, int take, int skip) {
		
		String strSort = "";
		
		switch (queryID) {
			case SNoteContentHelper.SORT_RECENT:
				strSort = SNoteContentSpec.File.FIELD_IS_FOLDER + " DESC, " + 
									SNoteContentSpec.File.FIELD_MODIFIED_TIME + " DESC, " + 
										SNoteContentSpec.File.FIELD_NAME + " ASC ";
				break;
				/////////////////////////////
			case SNoteContentHelper.SORT_OLD:
				strSort = SNoteContentSpec.File.FIELD_IS_FOLDER + " DESC, " +
									SNoteContentSpec.File.FIELD_MODIFIED_TIME + " ASC, " + 
										SNoteContentSpec.File.FIELD_NAME + " ASC ";
				break;
				/////////////////////////////			
			case SNoteContentHelper.SORT_FAVORITE:
				strSort = SNoteContentSpec.File.FIELD_IS_FOLDER + " DESC, " + 
									SNoteContentSpec.File.FIELD_HAS_FAVORITES + " DESC, " +
										SNoteContentSpec.File.FIELD_NAME + " ASC ";
				break;
				/////////////////////////////				
			case SNoteContentHelper.SORT_NAME:
				strSort = SNoteContentSpec.File.FIELD_IS_FOLDER + " DESC, " + 
									SNoteContentSpec.File.FIELD_NAME + " ASC ";
				break;
				/////////////////////////////			
			case SNoteContentHelper.SORT_TAG:
				strSort = SNoteContentSpec.File.FIELD_IS_FOLDER + " DESC, " + 
									SNoteContentSpec.File.FIELD_HAS_TAG + " DESC, " +
										SNoteContentSpec.File.FIELD_NAME + " ASC ";
				break;
				/////////////////////////////				
			case SNoteContentHelper.SORT_RECENT_ALL:
				// Pure time order, with folders and notes mixed together.
				strSort = SNoteContentSpec.File.FIELD_MODIFIED_TIME + " DESC ";
				break;
				/////////////////////////////			
			case SNoteContentHelper.SORT_PATH:
				strSort = SNoteContentSpec.File.FIELD_PATH + " ASC";
				break;
			/////////////////////////////			
			case SNoteContentHelper.SORT_ORDER:
				// SORT_ORDER and SORT_CHANGE_ORDER sort the same ChangeOrder column, ascending and
				// descending respectively.
				strSort = SNoteContentSpec.File.FIELD_CHANGE_ORDER + " ASC";
				break;
			/////////////////////////////			
			case SNoteContentHelper.SORT_CHANGE_ORDER:
				strSort = SNoteContentSpec.File.FIELD_CHANGE_ORDER + " DESC";
				break;
				/////////////////////////////	
			default:
				break;
		}
			
		// LIMIT is added only when take is non-zero, and offset only together with it. With take
		// 20 and skip 40 the text gains LIMIT 20 offset 40; with take 0 and skip 40 it gains
		// nothing. This runs even for an unknown queryID, which then returns just " LIMIT 20" with
		// no sort terms.
		if(take != 0) {
			strSort += " LIMIT " + take;
			if(skip != 0) {
				strSort += " offset " + skip;
			}
		}
		
		return strSort;
	}
	
}
