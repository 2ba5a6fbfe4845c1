/*
 * Creates and opens the FmFiles.db SQLite database through a process-wide singleton. initialize
 * must run once with a Context before instance is used; instance only returns what initialize
 * stored and is null until then. The first time the database is opened, onCreate builds the Files,
 * FilesDetail, VideoTags and AppInfo tables from the SNoteContentSpec names. onUpgrade does
 * nothing, so raising DB_VERSION leaves existing tables as they are.
 */
package com.privenex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.content.SNoteContentSpec;

public class FileDBHelper extends SQLiteOpenHelper {
	
	// Database..
	private static FileDBHelper m_instance = null;
	/**
	 * Only the first call creates the helper; later calls return it and ignore their Context.
	 * synchronized stops two threads from both seeing null and each creating a helper.
	 */
	public static synchronized FileDBHelper initialize(Context context) {
		if( m_instance == null ) {
			m_instance = new FileDBHelper(context);	
		}
		return m_instance;		
	}
	public static synchronized FileDBHelper instance() {
		return m_instance;
	}
	
	public FileDBHelper(Context context) {
		// A null CursorFactory selects the default cursor, and the version comes from
		// SNoteContentSpec.File.DB_VERSION.
		super(context, SNoteContentSpec.File.DB_NAME, null, SNoteContentSpec.File.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// SQLiteOpenHelper calls onCreate only when the database file is new and runs it inside a
		// transaction, so a failing CREATE rolls back all four tables.
		createSnbTable(db);
		createSnbDetailTable(db);
		createVideoTable(db);
		createAppInfoTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}
	
	/**
	 * LONG and BOOLEAN are not SQLite storage types; SQLite gives such columns numeric affinity
	 * and stores their values as numbers. dirty, deleted and ChangeOrder default to 0, so a row
	 * inserted without them counts as live and unmodified for the deleted = 0 filters.
	 */
	public void createSnbTable(SQLiteDatabase db) {
		if(db != null) 
			db.execSQL("CREATE TABLE Files(" 
					+ SNoteContentSpec.File.FIELD_PKEY + " INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ SNoteContentSpec.File.FIELD_PATH + " TEXT," 
					+ SNoteContentSpec.File.FIELD_NAME + " TEXT," 
					+ SNoteContentSpec.File.FIELD_GOOGLE_ID + " TEXT,"    
					+ SNoteContentSpec.File.FIELD_EVERNOTE_ID + " TEXT,"  
                                        
					+ SNoteContentSpec.File.FIELD_MODIFIED_TIME + " LONG,"  
					+ SNoteContentSpec.File.FIELD_FILE_SIZE + " LONG,"      
					+ SNoteContentSpec.File.FIELD_IS_LOCKED + " BOOLEAN,"    
					+ SNoteContentSpec.File.FIELD_HAS_FAVORITES + " BOOLEAN,"
            		+ SNoteContentSpec.File.FIELD_HAS_VOICERECORD + " BOOLEAN," 
            		+ SNoteContentSpec.File.FIELD_HAS_TAG         + " BOOLEAN," 
            		+ SNoteContentSpec.File.FIELD_TEMPLATE_TYPE + " LONG,"
            		       
            		+ SNoteContentSpec.File.FIELD_COVER_TYPE + " INTEGER,"
            		+ SNoteContentSpec.File.FIELD_FOLDER_PATH + " TEXT,"
                    
            		+ SNoteContentSpec.File.FIELD_IS_FOLDER + " BOOLEAN,"     
            		+ SNoteContentSpec.File.FIELD_CHILD_FOLDER_COUNT + " INTEGER,"
            		+ SNoteContentSpec.File.FIELD_INNER_NOTE_COUNT + " INTEGER,"  
                                        
            		+ SNoteContentSpec.File.FIELD_ACCOUNT_NAME + " TEXT,"
            		+ SNoteContentSpec.File.FIELD_ACCOUNT_TYPE + " TEXT,"
            
            		+ SNoteContentSpec.File.FIELD_DIRTY + " INTEGER NOT NULL DEFAULT 0,"  
            		// 0 : not modified(default), 1 : modified
                        
            		+ SNoteContentSpec.File.FIELD_DELETED + " INTEGER NOT NULL DEFAULT 0,"  
            		// default : 0
            		
            		+ SNoteContentSpec.File.FIELD_SYNC1 + " TEXT,"
            		+ SNoteContentSpec.File.FIELD_SYNC2 + " TEXT,"
            		+ SNoteContentSpec.File.FIELD_SYNC3 + " TEXT,"    
            		+ SNoteContentSpec.File.FIELD_SYNC4 + " TEXT,"   
            		
            		+ SNoteContentSpec.File.FIELD_CHANGE_ORDER + " INTEGER NOT NULL DEFAULT 0,"
            		
            		+ SNoteContentSpec.File.FIELD_SYNCPATH + " TEXT," 	
            		+ SNoteContentSpec.File.FIELD_SYNCNAME + " TEXT" 
            		+ ");" );		
	}
	
	//snbdetail table
	public void createSnbDetailTable(SQLiteDatabase db) {
		// snb_id is a plain INTEGER with no constraint declared on it.
		if(db != null)	
			db.execSQL("CREATE TABLE FilesDetail(" 
					+ SNoteContentSpec.FileDetail.FIELD_PKEY + " INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ SNoteContentSpec.FileDetail.FIELD_RELATION_SNB_PKEY + " INTEGER," 
					+ SNoteContentSpec.FileDetail.FIELD_PATH + " TEXT,"     
            
					+ SNoteContentSpec.FileDetail.FIELD_DIRTY + " INTEGER NOT NULL DEFAULT 0,"  
					// 0 : not modified(default), 1 : modified                        
					+ SNoteContentSpec.FileDetail.FIELD_DELETED + " INTEGER NOT NULL DEFAULT 0,"  
					+ SNoteContentSpec.FileDetail.FIELD_CHECKSUM + " TEXT"  + ");" );		
	}
	
	//video table
	public void createVideoTable(SQLiteDatabase db) {
		if(db != null)	
			db.execSQL("CREATE TABLE VideoTags(" 
					+ SNoteContentSpec.Video.FIELD_PKEY + " INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ SNoteContentSpec.Video.FIELD_PATH + " TEXT," 
					+ SNoteContentSpec.Video.FIELD_VIDEO_PATH + " TEXT," 
					+ SNoteContentSpec.Video.FIELD_VIDEO_TIME + " LONG," 
					+ SNoteContentSpec.Video.FIELD_VIDEO_TAG + " TEXT,"     
					+ SNoteContentSpec.Video.FIELD_PAGE_NAME + " TEXT,"
					+ SNoteContentSpec.Video.FIELD_PAGE_NUMBER + " INTEGER" + ");" );		
	}

	/**
	 * A single text column with no key, so duplicate rows are allowed.
	 */
	public void createAppInfoTable(SQLiteDatabase db){
		if(db != null) 
			db.execSQL("CREATE TABLE AppInfo(" 
					+ SNoteContentSpec.AppInfo.FIELD_APPNAME + " TEXT" + ");" );
	}	
}
