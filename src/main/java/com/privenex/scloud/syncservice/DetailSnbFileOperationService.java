/*
 * Runs one file operation per start on an S Note .snb archive: it extracts the archive into a
 * folder under the app's files directory, zips that folder back into the archive, or deletes the
 * folder. onStartCommand reads the mode and paths from the intent extras, derives the folder with
 * setExtractDirPath, dispatches to one operation and then stops the service. Progress is shared
 * through the static mComplete and mError flags. onStartCommand clears them and the operations set
 * them, while a client bound through LocalBinder polls operationComplete until one is set.
 */
package com.privenex.scloud.syncservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.privenex.scloud.syncservice.utils.Constant;
import com.privenex.scloud.syncservice.utils.Util;
import com.privenex.scloud.syncservice.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class DetailSnbFileOperationService extends Service implements LocalInterface {

	private static final String TAG = "DetailSnbFileOperationService";
	private final IBinder mBinder = new LocalBinder();
	private int mFileOpMode = Constant.DETAILOP_NOOP_MODE;
	private int mSnbFileKey = 0;
	/**
	 * Static, so the flags are shared by every instance, and volatile, so the polling client thread
	 * sees each change.
	 */
	public static volatile boolean mComplete = false;
	public static volatile boolean mError = false;
	private String mSnbSourceFilePath = null;
	/**
	 * The archive that is actually read or rewritten; it falls back to the source path when no
	 * separate one is supplied.
	 */
	private String mSnbDBFilePath = null;
	private String mExtractDirPath = null;
	/**
	 * Marker segment that must appear in the source path; the text between it and the extension
	 * becomes the folder name.
	 */
	private String mSnoteRootPath = "/S Note/";
	
	public static final String unzipError = "Unzip Failure";
	public static final String zipError = "Zip Failure";
    public static final String deleteError = "Delete Failure";


	@Override
	public IBinder onBind(Intent intent) {
		logd(TAG, "onBind()");
		logd(TAG, "Received intent = " + intent.getIntExtra("MODE", -1));
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		logd(TAG, "unBind()");
		// The service lives only while bound or working, so losing the client ends it; returning
		// true asks Android to call onRebind on a later bind.
		stopSelf();
		return true;
	}

    @Override
    public boolean operationComplete() {

        // Blocks the calling thread, checking every 500 ms, until an operation sets either flag.
        while (!mComplete && !mError)
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return (mComplete && !mError);
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logd(TAG, "onStartCommand");

		// Cleared before any work so a poller does not see the result of the previous run.
		mComplete = false;
		mError = false;

		if (intent != null) {
			mFileOpMode = intent.getIntExtra("MODE",
					Constant.DETAILOP_NOOP_MODE);
			mSnbFileKey = intent.getIntExtra("SNBKEY", 0);
			mSnbSourceFilePath = intent.getStringExtra("SNBFILEPATH");
			mSnbDBFilePath = intent.getStringExtra("SNBDBFILEPATH");
			// With no separate archive path, the source file itself is extracted from or rebuilt
			// into.
			if (mSnbDBFilePath == null) {
				mSnbDBFilePath = mSnbSourceFilePath;
			}
			Log.i(TAG, "onStartCommand MODE = " + mFileOpMode);
			logd(TAG, "onStartCommand SNBFILEPATH = " + mSnbSourceFilePath);
			logd(TAG, "onStartCommand SNBKEY = " + mSnbFileKey);
			logd(TAG, "onStartCommand SNBDBFILEPATH = " + mSnbDBFilePath);

			// Must run before the dispatch, because every operation works on mExtractDirPath.
			setExtractDirPath();

			switch (mFileOpMode) {

			case Constant.DETAILOP_UNZIP_MODE:
				unzipOperation();
				break;
			case Constant.DETAILOP_ZIP_MODE:
				zipOperation();
				break;
			case Constant.DETAILOP_DELETEDIR_MODE:
				deleteDirOperation();
				break;
			default:
				break;
			}
		} else {
			// With no intent there is no operation to run, so the service stops at once.
			stopSelf();
		}

		return START_NOT_STICKY;
	}

	public class LocalBinder extends Binder {
		public DetailSnbFileOperationService getService() {
			logd(TAG, "Binding");
			return DetailSnbFileOperationService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logd(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logd(TAG, "onDestroy fileOpMode = " + mFileOpMode);
	}

	public void unzipOperation() {
		Log.i(TAG, "unzipOperation");
		unZipSnbFile();
		stopSelf();
	}

	public void zipOperation() {
		Log.i(TAG, "zipOperation");
		zipSnbFile();
		stopSelf();
	}

	public void deleteDirOperation() {
		Log.i(TAG, "deleteDirOperation");
		deleteTempSnbFiles();
		stopSelf();
	}
	
	public void unZipSnbFile() {
		logd(TAG, "UnZipSnbFile");
		// No usable folder: only mError is set, and mComplete stays false.
		if (mExtractDirPath == null) {
			mError = true; // set error
		} else {
			// Leftovers from an earlier extraction are removed so they do not mix with this
			// archive's files.
			Util.deleteDIR(mExtractDirPath);
			File source = new File(mSnbDBFilePath);
			File destDir = new File(mExtractDirPath);
			if (destDir != null && !destDir.exists()) {
				destDir.mkdirs();
			}
			try {
				// false keeps entry names in their stored case.
				ZipUtils.unzip(source, destDir, false);
			} catch (Exception e) {
				logd(TAG, unzipError);
				mError = true;
				e.printStackTrace();
			}
			// Set even after a failure; mError tells the two outcomes apart.
			mComplete = true;
		}

	}

	public void zipSnbFile() {
		logd(TAG, "ZipSnbFile");
		// The archive is rebuilt only for a .snb path, but the folder is deleted either way.
		if (mSnbDBFilePath != null && mSnbDBFilePath.endsWith(".snb")) {
			try {
				ZipUtils.zip(mExtractDirPath, mSnbDBFilePath);
			} catch (Exception e) {
				logd(TAG, zipError);
				mError = true;
				e.printStackTrace();
			}
		}

		// after converting the directory to Snb file, delete the directory.
		deleteTempSnbFiles();

		mComplete = true;
	}

	public void setExtractDirPath() {
		logd(TAG,"setExtractDirPath snbSourceFilePath= "+mSnbSourceFilePath);
		// A path that is refused leaves no folder, not the previous start's.
		mExtractDirPath = null;
		String dirname = null;
		if (mSnbSourceFilePath != null
				&& mSnbSourceFilePath.endsWith(".snb")) {

			if (mSnbSourceFilePath.indexOf(mSnoteRootPath) != -1 ) {
				// Example: "/storage/S Note/notes/a.snb" starts the name after "/S Note/" and ends
				// it at the last dot, giving dirname "notes/a".
				int fileStart = mSnbSourceFilePath.indexOf(mSnoteRootPath) + mSnoteRootPath.length();
				int ext = mSnbSourceFilePath.lastIndexOf(".");
				if (ext == -1)
				{
					logd(TAG, "setExtractDirPath snbSourceFilePath is not snb file!!!");
				}
				else {
					try
					{
						dirname = mSnbSourceFilePath.substring(fileStart, ext);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
					String filesDirPath = getFilesDir().toString();
					try
					{
						// Canonical paths resolve ".." segments, so a dirname such as "../x" lands
						// outside the files directory, fails the prefix test and leaves the path
						// null.
						String basePath = new File(filesDirPath).getCanonicalPath() + File.separator;
						String targetPath = new File(filesDirPath, dirname).getCanonicalPath();
						if (!targetPath.startsWith(basePath))
						{
							logd(TAG, "setExtractDirPath extract directory is outside of files directory!!!");
							mExtractDirPath = null;
							return;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mExtractDirPath = null;
						return;
					}
					// Example: files dir "/data/files" plus dirname "notes/a" gives
					// "/data/files/notes/a".
					mExtractDirPath = filesDirPath + "/" + dirname;
					logd(TAG,"setExtractDirPath = "+mExtractDirPath);
				}
			} else {
				logd(TAG, "setExtractDirPath snbSourceFilePath has not SnoteRootPath!!!");
			}
		}
		else
		{
			logd(TAG, "setExtractDirPath snbSourceFilePath is null or not snb file!!!");
		}
	}

	
	public void deleteTempSnbFiles() 
	{
		 logd(TAG,"deleteTempSnbFiles");
		 if(mExtractDirPath == null)
	    {
			 mError = true;
	    }
	    else{
	    	String delRootDir = getFilesDir().toString() +"/";
	    	// Strips the files-directory prefix so that the first remaining segment names the
	    	// top-level folder to remove.
	    	String rootDir = mExtractDirPath.replaceAll(delRootDir, "");
	    	int rootIndex = rootDir.indexOf('/');
	    	if ( rootIndex == -1)
	    	{//this means that a "mExtractDirPath" is the top directory
	    		Util.deleteDIR(mExtractDirPath);
	    	}
	    	else
	    	{
	    		// Example: "/data/files/notes/a" leaves "notes/a", so the whole
	    		// "/data/files/notes" tree is deleted, not just "a".
	    		rootDir = rootDir.substring(0, rootIndex);
	    		delRootDir += rootDir;
	    		logd(TAG,"deleteTempSnbFiles delRootDir =" + delRootDir);
	    		Util.deleteDIR(delRootDir);
	    	}
	    }
	    // Also set when the path was null, together with mError.
	    mComplete = true;
	}
	
	/**
	 * @brief : Log only when the DEBUG_HIGH flag defined in the Constant class is set.
	 * **/
	public void logd(String tag, String string) {

		if (Constant.DEBUG_HIGH) {
			Log.i(tag, string);
		}
	}

}
