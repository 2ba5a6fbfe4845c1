/*
 * Opens a separate thumbnaildb.db database at version 1, using the same singleton pattern as
 * FileDBHelper, and creates one table the first time it is opened. It shares no file or version
 * number with FmFiles.db.
 */
package com.privenex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.content.SNoteContentSpec;

public class ThumbnailDBHelper extends SQLiteOpenHelper {
	
	// Database..
	private static ThumbnailDBHelper m_instance = null;
	/**
	 * Only the first call creates the helper; instance returns null until this has run.
	 */
	public static synchronized ThumbnailDBHelper initialize(Context context) {
		if( m_instance == null ) {
			m_instance = new ThumbnailDBHelper(context);	
		}
		return m_instance;		
	}
	public static synchronized ThumbnailDBHelper instance() {
		return m_instance;
	}
	
	public ThumbnailDBHelper(Context context) {
		super(context, SNoteContentSpec.Thumbnail.DB_NAME, null, SNoteContentSpec.Thumbnail.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		createThumbnailTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}
	
	/**
	 * filepath is UNIQUE, so a plain insert for a path that already has a row fails with a
	 * constraint error unless a conflict strategy such as replace is given.
	 */
	public void createThumbnailTable(SQLiteDatabase db) {
		if(db != null) 
			db.execSQL("CREATE TABLE " + SNoteContentSpec.Thumbnail.TABLE_NAME
				+ " (" 
				+ SNoteContentSpec.Thumbnail.FIELD_PKEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ SNoteContentSpec.Thumbnail.FIELD_PATH + " TEXT UNIQUE NOT NULL, "  
				+ SNoteContentSpec.Thumbnail.FIELD_THUMBNAIL_PATH + " TEXT NOT NULL, "   
				+ SNoteContentSpec.Thumbnail.FIELD_LAST_MODIFIED + " INTEGER NOT NULL "   
				+ ");" );		
	}
	
}
