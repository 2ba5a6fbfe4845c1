/*
 * Started service that unpacks an .snb archive into a temporary directory under the app's files
 * dir and records each extracted file in the provider's fileMgrDetail table with a checksum and
 * dirty/deleted flags. onStartCommand hands each intent to one request thread, a request at a
 * time, which reads the mode, key and paths from it and derives extractDirPath. For the insert or
 * update mode it then unzips, inserts or reconciles rows, and deletes the temp tree. Each request
 * so reads the instance fields that its own start set, and setExtractDirPath must run before
 * either operation.
 */
package com.privenex.scloud.syncservice;

import static com.privenex.content.SNoteContentSpec.Provider.URI_FILE_DETAIL;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.privenex.scloud.syncservice.utils.Constant;
import com.privenex.scloud.syncservice.utils.FileTool;
import com.privenex.scloud.syncservice.utils.Util;
import com.privenex.scloud.syncservice.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CreateDetailSnbFileTableService extends Service{
	private static final String TAG = "CreateDetailSnbFileTableService";

	/* intent Mode setting */
	private int fileOpMode = Constant.DETAILOP_NOOP_MODE;
	/**
	 * Written as snb_id on every row. It is 0 when the intent carries no SNBKEY.
	 */
	private int snbFileKey = 0;
	
	/* db_table search data */
	private String snbSourceFilePath = null;
	/**
	 * This is the archive that is actually unzipped. It falls back to snbSourceFilePath when
	 * SNBDBFILEPATH is absent.
	 */
	private String snbDBFilePath = null;
	/**
	 * Stays null unless setExtractDirPath accepts the source path, and unZipSnbFile does nothing
	 * while it is null.
	 */
	private String extractDirPath = null;
	
	/* tempDir */
	private String appCreatedPath = "LocalTmp";
	/**
	 * The part of the source path after this marker, minus its extension, names the extraction
	 * subdirectory.
	 */
	private String SnoteRootPath = "/S Note/";
	
	/* Requests in arrival order on one thread, which ends when none is left */
	private static final ExecutorService requests = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());
	
	/* Unzip file list */
	private ArrayList<String> oDetailFiles = null;
	
	/* exception message */
	public static final String zipError = "Zip Failure";
	public static final String unzipError = "Unzip Failure";
	public static final String insertError = "Insert Error";
	public static final String updateError = "Update Error";
	public static final String deleteError = "Delete Failure";
	
	@Override
	public IBinder onBind(Intent intent) {
		logd(TAG,"onBind()");
		// Binding is not offered; the service works only through onStartCommand.
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		logd(TAG,"onStartCommand");
		
		if(intent!=null){
			requests.execute(new Runnable(){
				@Override
				public void run() {
					// The insert mode inserts and the update mode reconciles. Any other value,
					// including the default no-op mode, only sets up the path.
					fileOpMode = intent.getIntExtra("MODE", Constant.DETAILOP_NOOP_MODE);
					snbFileKey = intent.getIntExtra("SNBKEY", 0);
					snbSourceFilePath = intent.getStringExtra("SNBFILEPATH");
					snbDBFilePath = intent.getStringExtra("SNBDBFILEPATH");
					snbDBFilePath = (snbDBFilePath == null) ? snbSourceFilePath : snbDBFilePath ;
			
					Log.i(TAG, "onStartCommand MODE = " + fileOpMode);
					logd(TAG, "onStartCommand SNBFILEPATH = " + snbSourceFilePath);
					logd(TAG, "onStartCommand snbFileKey = " + snbFileKey);
					logd(TAG,"onStartCommand SNBDBFILEPATH = " + snbDBFilePath);
			
					/* check & set snb file destination dir path */
					setExtractDirPath();
			
					/* Create DetailSnbTable Operation */
					switch (fileOpMode) {
					case Constant.DETAILOP_INSERT_MODE:
						/* insert */
						insertOperation();
						break;
					case Constant.DETAILOP_UPDATE_MODE:
						updateOperation();
						/* snb update or once mark */
						break;
					default:
						break;
					}			
				}
			});
		}else{
			// With no intent there is no mode or path to act on, so the service stops at once.
			stopSelf();
		}
		// After the process is killed, the system does not recreate the service to finish pending
		// work.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		logd(TAG,"onCreate");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		logd(TAG,"onDestroy fileOpMode = " + fileOpMode);
	}

	public void insertOperation(){
		Log.i(TAG,"insertOperation");
		
		// The unzip, hashing and provider calls run on the request thread, off the main thread.
		// Their order matters: unzipping fills oDetailFiles, the table step reads it, and the final
		// step removes the whole LocalTmp tree.
		/* unzip snb */
		unZipSnbFile();
		
		/* insert dbTable -> detailSnbTable */
		insertDetailSNBTable();
		
		/* deleteTempFiles */
		deleteTempSnbFiles();
		
		// stopSelf runs once the work is done. Requests already queued still run even if
		// onDestroy is called meanwhile.
		stopSelf();
	}
	
	/**
	 * Same sequence as insertOperation, but existing rows are reconciled instead of always
	 * inserted.
	 */
	public void updateOperation(){
		Log.i(TAG,"updateOperation");
		
		/* unzip snb */
		unZipSnbFile();
		
		/* update or insert dbTable -> detailSnbTable */
		updateDetailSNBTable();
		
		/* deleteTempFiles */
		deleteTempSnbFiles();
		
		stopSelf();
	}
	/**
	 * Like the two operations above, this runs on the calling thread.
	 */
	public void unzipOperation(){
		Log.i(TAG,"unzipOperation");
		
		unZipSnbFile();
		stopSelf();
	}
	public void deleteDirOperation(){
		Log.i(TAG,"deleteDirOperation");
		
		deleteTempSnbFiles();
		stopSelf();
	}
	
	/* delete dest path || mkdirs dest path || unzip */
	public void unZipSnbFile(){
		Log.i(TAG, "UnZipSnbFile");
		
		// The previous request's list is dropped, so the table steps use only this archive's.
		oDetailFiles = null;
		
		/* null check - extractDirPath */
		if(extractDirPath == null)
		{
			// With no accepted path nothing is unzipped, and oDetailFiles stays null, so the table
			// steps are skipped.
			return;
		}
		
		/* delete destPath (+tmpDirCase) */
		Util.deleteDIR(extractDirPath);
		
		/* check SourceFile */
		File oSourceFile = new File(snbDBFilePath);
		// If the archive file is missing, the service stops and nothing is extracted.
		if(oSourceFile != null && oSourceFile.exists() != true){
			stopSelf();
		}else{
			File oDestPath = new File(extractDirPath);
			
			if((oDestPath != null && oDestPath.exists() != true) ){
				oDestPath.mkdirs();
			}
			try{
				// The returned list of extracted file paths is what the insert and update loops
				// iterate.
				oDetailFiles = ZipUtils.unzip(oSourceFile, oDestPath, false);
			}catch(Exception e){
				logd(TAG, unzipError);
				
				// Clearing the list on failure makes the insert and update steps return without
				// touching the table.
				oDetailFiles = null;
				e.printStackTrace();
			}
		}
	}
	
	public void insertDetailSNBTable(){
		Log.i(TAG,"insertDetailSNBTable");
		
		if(oDetailFiles == null) return;
		
		ContentResolver oContentResolver = getContentResolver();
		for(int i = 0; i < oDetailFiles.size(); i++){
			// Every "/LocalTmp" occurrence is removed to form the stored path. For example,
			// "<filesDir>/LocalTmp/folder/memo/a.jpg" is stored as "<filesDir>/folder/memo/a.jpg".
			String realDetailFilePath = oDetailFiles.get(i).replaceAll("/"+appCreatedPath, "");
			
			logd(TAG, "insertDetailSNBTable filepath = " + oDetailFiles.get(i));
			logd(TAG, "insertDetailSNBTable realDetailFilePath = " + realDetailFilePath);

			ContentValues oValue = new ContentValues();
					
			/* insert CheckSum */
			String checksum = null;
			try {
				// On NoSuchAlgorithmException the checksum stays null and the row is still
				// inserted. On IOException that file is skipped and the loop continues.
				checksum = FileTool.getMessageDigest(oDetailFiles.get(i));
			} catch (NoSuchAlgorithmException e) {
				logd(TAG, insertError);
				
				e.printStackTrace();
			} catch (IOException e) {
				logd(TAG, insertError);
				
				e.printStackTrace();
				stopSelf();
				continue;
			}
			
			/* insert DB row marked dirty */
			oValue.put("snb_id", snbFileKey);
			oValue.put("checksum", checksum);
			oValue.put("dirty", 1);
			oValue.put("deleted", 0);
			oValue.put("path", realDetailFilePath);
			
			oContentResolver.insert(Uri.parse(URI_FILE_DETAIL), oValue);
		}
	}
	
	public void updateDetailSNBTable(){
		Log.i(TAG,"UpdateDetailSNBTable");
		
		if(oDetailFiles == null) return;
		
		ContentResolver oContentResolver = getContentResolver();
		
		/* set dirty & deleted per same key snbfilekey */
		readyForUpdate();
		
		for(int i = 0; i < oDetailFiles.size(); i++){
			String realDetailFilePath = oDetailFiles.get(i).replaceAll("/"+appCreatedPath, "");
			
			logd(TAG, "UpdateDetailSNBTable filepath = " + oDetailFiles.get(i));
			logd(TAG, "UpdateDetailSNBTable realDetailFilePath = " + realDetailFilePath);
			
			/* path is bound as an argument so quotes in file names can't alter the query */
			String pathSelection = "path = ?";
			String[] pathArgs = new String[] { realDetailFilePath };
			
			/* get dbRow path Cursor per selection path -> 1:predetermined 0 or 1 result */			
			Cursor oCursor = oContentResolver.query(Uri.parse(URI_FILE_DETAIL), null, 
											pathSelection, pathArgs, null);
			
			ContentValues oValue = new ContentValues();
					
			/* insert CheckSum */
			String checksum = null;
			try {
				checksum = FileTool.getMessageDigest(oDetailFiles.get(i));
			} catch (NoSuchAlgorithmException e) {
				logd(TAG, updateError);
				
				e.printStackTrace();
			} catch (IOException e) {
				logd(TAG, updateError);
				
				e.printStackTrace();
				// As in the insert path, a read failure skips this file and the loop moves on, so
				// later files are still reconciled.
				oCursor.close();
				stopSelf();
				continue;
			}
			
			// Both update branches clear deleted and write the freshly computed checksum.
			oValue.put("deleted", 0);
			oValue.put("checksum", checksum);
			
			// The match is on path alone, not on snb_id.
			if(oCursor.getCount() > 0){
				logd(TAG,"oCursor exist");
				logd(TAG,"oCursor checksum = "+checksum);
				logd(TAG,"oCursor ChecksSum = "+getFieldCheckSum(oContentResolver, "checksum", pathSelection, pathArgs));
				
				/* 1. update if not same checkSum */
				if(!checksum.equals(getFieldCheckSum(oContentResolver, "checksum", pathSelection, pathArgs))){
					/* keep dirty, update checkSum */
					logd(TAG,"oCursor update");
					// A changed checksum updates the row without touching dirty, so it keeps the
					// dirty=1 that readyForUpdate set for this key's rows.
					oContentResolver.update(Uri.parse(URI_FILE_DETAIL), oValue, 
							   pathSelection, pathArgs);
				}else{
					/* 2. set unDirty if same checkSum */
					oValue.put("dirty", 0);
					// An unchanged checksum clears dirty, so only changed, new or removed files
					// stay dirty.
					oContentResolver.update(Uri.parse(URI_FILE_DETAIL), oValue, 
							   pathSelection, pathArgs);
				}
				
			}else{
				logd(TAG,"oCursor null insert");
				
				/* 3. insert new path for this snb key as dirty */
				oValue.put("dirty", 1);
				oValue.put("snb_id", snbFileKey);
				oValue.put("path", realDetailFilePath);
				
				oContentResolver.insert(Uri.parse(URI_FILE_DETAIL), oValue);
			}
			
			oCursor.close();
		}
	}
	
	public void readyForUpdate(){
		ContentResolver oContentResolver = getContentResolver();
		ContentValues oValue = new ContentValues();			
		
		oValue.put("dirty", 1);
		oValue.put("deleted", 1);
		
		// The key is an int, so concatenation gives a selection such as "snb_id = 5".
		oContentResolver.update(Uri.parse(URI_FILE_DETAIL), oValue, "snb_id = " + snbFileKey, null);
	}
	
	public void setExtractDirPath(){
		logd(TAG, "setExtractDirPath snbSourceFilePath= " + snbSourceFilePath);
		// A path that is refused leaves no folder, not the previous request's.
		extractDirPath = null;
		
		// Only paths ending in ".snb" are accepted, and extractDirPath stays null otherwise.
		if(snbSourceFilePath == null || !(snbSourceFilePath.endsWith(".snb"))){
			logd(TAG, "setExtractDirPath snbSourceFilePath is null or not snb file!!!");
			return;
		}
		
		if(snbSourceFilePath.indexOf(SnoteRootPath) == -1){
			logd(TAG, "setExtractDirPath snbSourceFilePath has not SnoteRootPath!!!");
			return;
		}


		// For "/sdcard/S Note/folder/memo.snb", fileStart points just after "/S Note/" and ext at
		// the last '.'. That gives dirname "folder/memo" and destPath
		// "<filesDir>/LocalTmp/folder/memo".
		int fileStart = snbSourceFilePath.indexOf(SnoteRootPath) + SnoteRootPath.length();
		int ext = snbSourceFilePath.lastIndexOf(".");
		
		if(ext == -1){
			logd(TAG, "setExtractDirPath snbSourceFilePath is not snb file!!!");
			return;
		}
		
		String dirname = null;
		try{
			dirname = snbSourceFilePath.substring(fileStart, ext);
		}catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		/* create destPath ex) <filesDir>/LocalTmp/dirName */
		String destPath = this.getFilesDir().toString() +"/"+appCreatedPath+"/";
		destPath = destPath + dirname;
		
		/* destPath must stay inside <filesDir>/LocalTmp */
		try{
			// Canonical paths resolve ".." and symbolic links. A source such as "/S
			// Note/../../x.snb" gives dirname "../../x", which resolves outside LocalTmp and is
			// rejected.
			String basePath = new File(this.getFilesDir(), appCreatedPath).getCanonicalPath();
			String canonicalDest = new File(destPath).getCanonicalPath();
			// Appending the separator keeps a sibling such as "LocalTmpX" from passing as a prefix
			// match. An empty dirname resolves to the base directory itself, which is accepted.
			if(!canonicalDest.equals(basePath) && !canonicalDest.startsWith(basePath + File.separator)){
				logd(TAG, "setExtractDirPath destPath is outside of " + appCreatedPath + "!!!");
				return;
			}
		}catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		extractDirPath = destPath;
		
		logd(TAG, "setExtractDirPath = " + extractDirPath);
	}
	
	public void deleteTempSnbFiles(){
		Log.i(TAG,"deleteTempSnbFiles");
		
		/* delete appCreatedDir path ex) <filesDir>/LocalTmp/ */
		String appCreatedLocalPath = this.getFilesDir().toString() + "/" + appCreatedPath + "/";
		
		// This removes the entire LocalTmp tree, including every extraction directory in it, not
		// only this archive's.
		Util.deleteDIR(appCreatedLocalPath);
	}
	
	/* DB_util */
	public String getFieldCheckSum(ContentResolver cr, String field, String selection, String[] selectionArgs){
		// Returns the requested column from the first matching row as a string. It returns null
		// when the query gives no cursor, no rows or a read error, and it always closes the cursor
		// it opened.
		String value = null;
		
		String[] columns = new String[] { field };
		
		Cursor oCursor = cr.query(Uri.parse(URI_FILE_DETAIL), columns, selection, selectionArgs, null);
		if(oCursor != null){
			try{
				if(oCursor.getCount() > 0){
					oCursor.moveToFirst();
					value = oCursor.getString(0);
				}
			}catch (Exception e){
				value = null;
			}finally{
				if(oCursor != null && !oCursor.isClosed()){
					oCursor.close();
				}
			}
		}
		
		return value;
	}
	
	public void logd(String tag, String msg){
		// Only logd output depends on Constant.DEBUG_HIGH; the direct Log.i calls always print.
		if(Constant.DEBUG_HIGH){
			Log.i(tag, msg);
		}
	}
}
