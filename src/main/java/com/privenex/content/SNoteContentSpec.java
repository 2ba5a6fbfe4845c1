/*
 * Holds the shared names for the SQLite schema and the content provider: table and column names,
 * database file names and versions, and URI strings. The File, FileDetail, Video and AppInfo
 * groups all name FmFiles.db at version 11, which FileDBHelper opens. Thumbnail names a separate
 * thumbnaildb.db at version 1, opened by ThumbnailDBHelper. SNoteContentHelper builds its query
 * text from the File column names, and Provider composes each URI from one authority and a path
 * segment.
 */
package com.privenex.content;

public class SNoteContentSpec {

	public static class File {
		
		/**
		 * FileDBHelper writes the table name Files literally in its CREATE statement, so changing
		 * this constant alone does not rename the table.
		 */
		public static final String TABLE_NAME = "Files";
		
		public static final String DB_NAME = "FmFiles.db"; 
		/**
		 * FileDBHelper passes only this DB_NAME and DB_VERSION to the open helper. The copies in
		 * the other groups do not affect which database file or version is opened.
		 */
		public static final int DB_VERSION = 11;
		
		public static final String FIELD_PKEY				= "_id";
		public static final String FIELD_PATH				= "path";
		
		public static final String FIELD_NAME				= "name";
		public static final String FIELD_GOOGLE_ID			= "GoogleId";
		public static final String FIELD_EVERNOTE_ID		= "EvernoteId";
		
		public static final String FIELD_MODIFIED_TIME		= "ModifiedTime";
		public static final String FIELD_FILE_SIZE			= "FileSize";
		public static final String FIELD_IS_LOCKED			= "IsLocked";
		public static final String FIELD_HAS_FAVORITES		= "HasFavorites";
		public static final String FIELD_HAS_VOICERECORD	= "HasVoiceRecord";
		public static final String FIELD_HAS_TAG			= "HasTag";
		public static final String FIELD_TEMPLATE_TYPE		= "TemplateType";
		
		public static final String FIELD_COVER_TYPE			= "CoverType";
		/**
		 * Path of the containing folder. The child queries compare it for equality, while path is
		 * matched by prefix.
		 */
		public static final String FIELD_FOLDER_PATH		= "FolderPath";
		
		/**
		 * Created as BOOLEAN. Queries compare it with 1 and 0, and the sorts order it descending
		 * to put folders first.
		 */
		public static final String FIELD_IS_FOLDER			= "IsFolder";
		public static final String FIELD_CHILD_FOLDER_COUNT	= "ChildFolderCount";
		public static final String FIELD_INNER_NOTE_COUNT	= "InnerNoteCount";
		
		
		
		//syncwith
		public static final String FIELD_ACCOUNT_NAME		= "account_name";
		public static final String FIELD_ACCOUNT_TYPE		= "account_type";
		
		/**
		 * Created NOT NULL DEFAULT 0. The sync queries treat any value other than 1 as not dirty.
		 */
		public static final String FIELD_DIRTY				= "dirty";
		/**
		 * Rows stay in the table with deleted = 1. Most queries filter on deleted = 0, while the
		 * sync queries also return deleted rows that are not dirty and have a non-empty sync1.
		 */
		public static final String FIELD_DELETED			= "deleted";
		
		/**
		 * sync1 is the column matched by GET_PRIVATEKEY and compared with an empty string in the
		 * sync queries.
		 */
		public static final String FIELD_SYNC1				= "sync1";
		public static final String FIELD_SYNC2				= "sync2";
		public static final String FIELD_SYNC3				= "sync3";
		public static final String FIELD_SYNC4				= "sync4";
		
		/**
		 * Sorted ascending by SORT_ORDER and descending by SORT_CHANGE_ORDER; it defaults to 0
		 * when the row is created.
		 */
		public static final String FIELD_CHANGE_ORDER		= "ChangeOrder";
		
		/**
		 * Matched exactly by GET_SYNCPATH_NOTE.
		 */
		public static final String FIELD_SYNCPATH			= "syncpath";
		public static final String FIELD_SYNCNAME			= "syncname";
		
	}
	
	public static class FileDetail {
		
		public static final String TABLE_NAME = "FilesDetail";
		
		public static final String DB_NAME = "FmFiles.db"; 
		public static final int DB_VERSION = 11;
		
		public static final String FIELD_PKEY				= "_id";
		public static final String FIELD_RELATION_SNB_PKEY	= "snb_id";
		public static final String FIELD_PATH				= "path";
		
		//syncwith
		public static final String FIELD_DIRTY				= "dirty";
		public static final String FIELD_DELETED			= "deleted";
		public static final String FIELD_CHECKSUM			= "checksum";
	}
	
	public static class AppInfo {
		
		public static final String TABLE_NAME = "AppInfo";
		
		public static final String DB_NAME = "FmFiles.db"; 
		public static final int DB_VERSION = 11;
		
		public static final String FIELD_APPNAME		= "AppName";		
		
	}
	
	public static class Thumbnail {
		
		/**
		 * ThumbnailDBHelper builds its CREATE statement from this constant, unlike the FmFiles
		 * tables, which spell their names out.
		 */
		public static final String TABLE_NAME = "thumbnaildb";
		
		public static final String FIELD_PKEY = "_id";						
		/**
		 * Created UNIQUE NOT NULL, so the table holds at most one row per file path.
		 */
		public static final String FIELD_PATH = "filepath";						
		public static final String FIELD_THUMBNAIL_PATH = "thumbnailpath";						
		public static final String FIELD_LAST_MODIFIED = "lastmodified";
		
		public static final String DB_NAME = "thumbnaildb.db"; 
		public static final int DB_VERSION = 1;
		
	}	
	
	public static class Video {
		
		public static final String TABLE_NAME = "VideoTags";
		
		public static final String FIELD_PKEY = "_id";				
		public static final String FIELD_PATH = "path";			
		public static final String FIELD_VIDEO_PATH	 = "VideoPath";		
		public static final String FIELD_VIDEO_TIME = "VideoTime";		
		public static final String FIELD_VIDEO_TAG = "VideoTag";		
		public static final String FIELD_PAGE_NAME = "PageName";
		public static final String FIELD_PAGE_NUMBER = "PageNumber";	
		
		public static final String DB_NAME = "FmFiles.db"; 
		public static final int DB_VERSION = 11;		
	}
	

	
	public static class Provider {
		
		public static final String AUTHORITY = "com.privenex.provider.SNoteProvider";
		
		public static final String DELETE_TMP	= "deleteTMP";
		public static final String CREATE_SNB	= "createSNB";		
		public static final String OPEN_SNB		= "openSNB";		
		public static final String DELETE_DETAIL = "deleteDETAIL";
		public static final String FILE_PATH	= "fileMgr";
		public static final String FILE_CHANGE_ORDER      = "fileMgrChangeOrder";
		public static final String FILE_EXTERNAL_PATH	= "fileMgrExternal";
		public static final String FILE_DETAIL_PATH		= "fileMgrDetail";
		public static final String THUMBNAIL_PATH = "thumbnail";
		public static final String VIDEO_PATH = "video";
		public static final String APPINFO_PATH = "appInfo";
		
		// Content URI..
		public static final String URI_DELETETMP		= "content://" + AUTHORITY + "/" + DELETE_TMP;
		/**
		 * Each URI joins the authority and one segment with a slash; for example, URI_FILE ends in
		 * /fileMgr. Because every part is a constant, the strings are fixed at compile time.
		 */
		public static final String URI_CREATESNB		= "content://" + AUTHORITY + "/" + CREATE_SNB;
		public static final String URI_OPENSNB			= "content://" + AUTHORITY + "/" + OPEN_SNB;
		public static final String URI_DELETEDETAIL = "content://" + AUTHORITY + "/" + DELETE_DETAIL;
		public static final String URI_FILE				= "content://" + AUTHORITY + "/" + FILE_PATH;
		public static final String URI_FILE_CHANGE_ORDER                                           = "content://" + AUTHORITY + "/" + FILE_CHANGE_ORDER;
		public static final String URI_FILE_EXTERNAL		= "content://" + AUTHORITY + "/" + FILE_EXTERNAL_PATH;
		public static final String URI_FILE_DETAIL		= "content://" + AUTHORITY + "/" + FILE_DETAIL_PATH;
		public static final String URI_THUMBNAIL = "content://" + AUTHORITY + "/" + THUMBNAIL_PATH;
		public static final String URI_VIDEO = "content://" + AUTHORITY + "/" + VIDEO_PATH;
		public static final String URI_APPINFO = "content://" + AUTHORITY + "/" + APPINFO_PATH;
		
	}

}
