/*
 * Shares note file records, detail records, thumbnails, video tags and app info held in two SQLite
 * databases, sending each content URI through a UriMatcher to one database and table. Query,
 * insert, update and delete build a selection from the URI's id and account query parameters, run
 * the SQL in a transaction and notify observers. When sync is enabled and an account of type
 * com.osp.app.signin exists, file writes add extra steps: renaming conflicting notes, refreshing
 * detail rows through a service, marking parent folders dirty and removing files on disk. openFile
 * mostly drives zip, unzip and delete work on a bound service and waits for it, passing the static
 * conflictSnb between helpers. On devices with the SPC feature, paths gain a per-user folder kept
 * in shared preferences, and writes are refused when the SysScope check returns 2.
 */
package com.privenex.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.privenex.content.SNoteContentHelper;
import com.privenex.content.SNoteContentSpec;
import com.privenex.database.FileDBHelper;
import com.privenex.database.ThumbnailDBHelper;
import com.privenex.debug.SimpleTracer;
import com.privenex.debug.TraceDelete;
import com.privenex.debug.TraceInsert;
import com.privenex.debug.TraceItem;
import com.privenex.debug.TraceOpen;
import com.privenex.debug.TraceQuery;
import com.privenex.debug.TraceUpdate;
import com.privenex.scloud.syncservice.DetailSnbFileOperationService;
import com.privenex.scloud.syncservice.utils.Constant;
import com.privenex.scloud.syncservice.utils.Time;
import com.privenex.scloud.syncservice.utils.Util;
import com.sec.android.app.sysscope.service.SysScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SNote Content Provider to share snote information to other applications
 * 
 * Current sharable information - Document file list - Document file content -
 * Document file thumbnail
 * 
 */
public class SNoteProvider extends ContentProvider
{
    private static final String TAG = "SNoteProvider";
    private static final String SysScopeTAG = "SysScopeService";
    /**
     * Stored in isSysScopeStatus when reading the last SysScope scan result throws, so
     * checkSysScopeStatus then returns -1.
     */
    private static final int NOT_SCANED = -1;

    /**
     * The only AppName value insertOrUpdate writes, so AppInfo always ends up holding this single
     * row after an app-info query.
     */
    private static final String SNOTE_APPLICATION = "SNote";
    private FileDBHelper m_dbFileHelper;
    private ThumbnailDBHelper m_dbThumbnailHelper;
    /**
     * Both databases are opened lazily by getSqliteDataBase and reopened there whenever they are
     * null or closed; initializeDB closes m_dbFile before overwriting its file and reopens it
     * afterwards.
     */
    private SQLiteDatabase m_dbFile;
    private SQLiteDatabase m_dbThumbnail;
    /**
     * Built in onCreate; match() returns UriMatcher.NO_MATCH (-1) for unknown URIs, which
     * getTableName and getSqliteDataBase both map to null.
     */
    private UriMatcher m_uriMatcher;

    /**
     * Codes 0 to 10 are table URIs that getTableName and getSqliteDataBase resolve; an id variant
     * shares its table with the plain form.
     */
    private final int URI_FILE = 0;
    private final int URI_FILE_ID = 1;
    private final int URI_THUMBNAIL = 2;
    private final int URI_THUMBNAIL_ID = 3;
    private final int URI_FILE_DETAIL = 4;
    private final int URI_FILE_DETAIL_ID = 5;
    private final int URI_VIDEO = 6;
    private final int URI_VIDEO_ID = 7;
    private final int URI_APPINFO = 8;
    private final int URI_APPINFO_ID = 9;
    /**
     * Resolves to the Files table but gets no id or account clause from makeSelection and none of
     * the file-specific handling in insert, update or delete, which only switch on URI_FILE and
     * URI_FILE_ID.
     */
    private final int URI_FILE_CHANGE_ORDER = 10;

    /**
     * System feature name that isSPCDevice looks up through PackageManager.hasSystemFeature; every
     * SPC path rewrite depends on it.
     */
    public static final String FEATURE_SNOTE_BACKUP_FOR_SPC = "com.sec.feature.snote_backup_for_spc";
    /**
     * Marker segment after which addUserIDToPath inserts the user id; it is also passed to
     * String.matches and split as a regular expression, which it can be because it holds no
     * special regex characters.
     */
    public static final String SNOTE_PATH_FOR_SPC = "/S Note/";
    private static final String KEY_SYSSCOPE_STATUS = "sysscope_status";
    private static final String ACTION_SYSSCOPESTATUS = "com.sec.intent.action.SYSSCOPESTATUS";
    /**
     * Appended right after the user id by moveDeletedfile, so deleted notes move into a sibling
     * tree under the user's folder.
     */
    public static final String SPC_BACKUP_PATH_FOR_DELETEDFILE = "/DELETEDFILES";
    /**
     * Last value computed by checkSysScopeStatus: 2, -1 (NOT_SCANED) or the scan result.
     */
    private int isSysScopeStatus;
    @SuppressWarnings("rawtypes")
    private SysScope mSysScope;

    /**
     * Codes 100 to 103 have no table: getTableName returns null for them, so query, insert, update
     * and delete throw, and only openFile handles them.
     */
    private final int URI_DELETE_TMP = 100;
    private final int URI_EXTRACT_SNB = 101;
    private final int URI_CREATE_SNB = 102;
    private final int URI_DELETE_DETAIL = 103;

    /**
     * Query parameter read by isCallerSyncAdapter; it decides both the extra sync handling and
     * whether notifyChange asks for a network sync.
     */
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    /**
     * Static so the ServiceConnection callback and OperationStatus see the same value: set in
     * onServiceConnected, polled by OperationStatus, and cleared after each unbind or on
     * disconnect.
     */
    private static DetailSnbFileOperationService mService;
    /**
     * SPC user id, loaded from preferences in onCreate, loaded lazily by addUserIDToPath if still
     * null, and replaced by setUserIDForSPC when an insert carries a different account_name.
     */
    public static String m_UserAccount;
    private String mTempDirPath;

    /**
     * Static scratch path handed between helpers: checkConflictSnb, checkPrivateKey and
     * updateDetailValue write it, insert, transferSnbName and openFile read it, and insert and
     * openFile reset it to null after use.
     */
    private static String conflictSnb = null;
    /**
     * Computed once in onCreate by checkEnableSnoteSync; while false, checkSamsungAccount returns
     * false, which turns off every account-dependent branch in this provider.
     */
    private static boolean enableSnoteSync = false;

    /**
     * To get a SQLiteDatabase
     * 
     * @param nUriConst
     *            : to check URI
     * @return : not null value is returned when URI is correct
     */
    private SQLiteDatabase getSqliteDataBase(int nUriConst) {
        // Returns null for codes 100 to 103 and NO_MATCH; the CRUD methods check getTableName
        // first, so they never reach this with such a code.
        SQLiteDatabase dbRet = null;

        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
        case URI_FILE_DETAIL:
        case URI_FILE_DETAIL_ID:
        case URI_VIDEO:
        case URI_VIDEO_ID:
        case URI_APPINFO:
        case URI_APPINFO_ID:
        case URI_FILE_CHANGE_ORDER:
            // Reopens after a close (initializeDB closes m_dbFile) and turns on write-ahead
            // logging each time a database is opened, so reads can run while a write transaction
            // is open.
            if (m_dbFile == null || m_dbFile.isOpen() == false) {
                m_dbFile = m_dbFileHelper.getWritableDatabase();
                m_dbFile.enableWriteAheadLogging();
            }
            dbRet = m_dbFile;
            break;
        case URI_THUMBNAIL:
        case URI_THUMBNAIL_ID:
            if (m_dbThumbnail == null || m_dbThumbnail.isOpen() == false) {
                m_dbThumbnail = m_dbThumbnailHelper.getWritableDatabase();
                m_dbThumbnail.enableWriteAheadLogging();
            }
            dbRet = m_dbThumbnail;
            break;
        }

        return dbRet;
    }

    /**
     * To get a table name according to URI
     * 
     * @param nUriConst
     *            : to check URI
     * @return : not null value when URI is correct
     */
    private String getTableName(int nUriConst) {
        String strRet = null;

        // Five tables across the two databases; a null result is turned into
        // UnsupportedOperationException("Content URI error") by each CRUD method.
        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
        case URI_FILE_CHANGE_ORDER:
            strRet = "Files";
            break;
        case URI_THUMBNAIL:
        case URI_THUMBNAIL_ID:
            strRet = "thumbnaildb";
            break;
        case URI_FILE_DETAIL:
        case URI_FILE_DETAIL_ID:
            strRet = "FilesDetail";
            break;
        case URI_VIDEO:
        case URI_VIDEO_ID:
            strRet = "VideoTags";
            break;
        case URI_APPINFO:
        case URI_APPINFO_ID:
            strRet = "AppInfo";
            break;
        }

        return strRet;
    }

    /**
     * Builds the WHERE clause implied by the URI: an _id test for the three id URIs with a clause
     * here, plus escaped account_name and account_type tests for file URIs; for example
     * fileMgr/7?account_name=a gives "_id = 7 AND account_name = 'a'". VIDEO_ID and APPINFO_ID get
     * no id clause, and null means the URI adds nothing.
     */
    private String makeSelection(int nUriConst, Uri uri) {
        String strSelection = null;
        switch (nUriConst) {
        case URI_FILE_ID:
        case URI_THUMBNAIL_ID:
        case URI_FILE_DETAIL_ID:
            // The last segment is digits because these codes come from "#" patterns; the case
            // falls into default, which only breaks.
            strSelection = "_id = " + uri.getLastPathSegment();
        default:
            break;
        }

        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // the parameter stays a string literal.
            if (uri.getQueryParameter("account_name") != null) {
                if (strSelection != null && !strSelection.isEmpty()) {
                    strSelection = strSelection + " AND account_name = "
                            + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_name"));
                } else {
                    strSelection = "account_name = "
                            + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_name"));
                }
            }
            if (uri.getQueryParameter("account_type") != null) {
                if (strSelection != null && !strSelection.isEmpty()) {
                    strSelection = strSelection + " AND account_type = "
                            + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_type"));
                } else {
                    strSelection = "account_type = "
                            + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_type"));
                }
            }
        // Reached by falling through from the account checks; it only leaves the switch.
        default:
            break;
        }

        return strSelection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String strSelection, String[] strListSelectionArg) {
        logd(TAG, "===delete===");
        SimpleTracer.start(this.getClass(), new TraceDelete(uri, strSelection, strListSelectionArg));

        int nReturn = 0;
        int nUriConst = m_uriMatcher.match(uri);
        String strTableName = getTableName(nUriConst);

        if (strTableName == null) {
            throw new UnsupportedOperationException("Content URI error");
        }

        // Merges the URI clause after the caller's selection with AND; when the caller gives none,
        // the URI clause alone is used.
        String strDefaultSelection = makeSelection(nUriConst, uri);
        if (strDefaultSelection != null) {
            if (strSelection == null) {
                strSelection = strDefaultSelection;
            } else {
                strSelection += " AND " + strDefaultSelection;
            }
        }
        boolean bSkipDeleteDB = false;
        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
            // For sync-adapter deletes of file rows with an account present, the note or folder is
            // first removed from disk by deleteFile, which returns true only when a folder still
            // has children, and then the row is left in place.
            if (isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                bSkipDeleteDB = deleteFile(uri, getContext(), strSelection);
            }
        }

        SQLiteDatabase database = getSqliteDataBase(nUriConst);
        // The delete runs in a transaction closed in finally, so a thrown SQLException still ends
        // the transaction without committing.
        database.beginTransaction();
        try {
            if (!bSkipDeleteDB) {
                nReturn = database.delete(strTableName, strSelection, strListSelectionArg);
            } else {
                Log.i(TAG, "delete skip delete DB");
            }
            // Marked successful even when the delete was skipped, so the empty transaction commits
            // and nReturn stays 0.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        SimpleTracer.end(nReturn);
        // Observers are notified only when rows went away; the third notifyChange argument
        // (syncToNetwork) is false for sync-adapter calls so their own writes do not request
        // another sync, and true otherwise.
        if (nReturn > 0) {
            if (isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            } else {
                getContext().getContentResolver().notifyChange(uri, null, true);
            }

        }
        return nReturn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // No MIME types are declared; every URI reports null.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // insert, update and openFile are synchronized on this provider, which keeps their use of
        // the shared conflictSnb from interleaving; delete and query are not synchronized.
        Uri uriReturn = null;

        String strInit = uri.getQueryParameter("init");

        // With ?init=true the FmFiles.db file is replaced by the preloaded copy and null is
        // returned without inserting anything.
        if (strInit != null && strInit.equals("true")) {
            initializeDB();
        } else {
            // for SPC Device
            if (isSPCDevice()) {
                // A different account_name switches the stored SPC user id before the path
                // rewrites below, so they use the new id.
                String accountName = values.getAsString("account_name");
                if ((accountName != null) && (!accountName.equals(m_UserAccount))) {
                    setUserIDForSPC(accountName);
                }
                // Each path-like column present is rewritten to sit under the user's folder;
                // missing columns are left absent.
                if(values.getAsString("FolderPath") != null){
                    values.put("FolderPath", addUserIDToPath(values.getAsString("FolderPath")) );
                }
                if(values.getAsString("syncpath") != null){
                    values.put("syncpath", addUserIDToPath(values.getAsString("syncpath")) );
                }
                if(values.getAsString("path") != null){
                    values.put("path", addUserIDToPath(values.getAsString("path")) );
                }
                // Unless DEBUG_HIGH is set, a SysScope status of 2 rejects the insert with null
                // before tracing starts and before anything is written.
                if (!Constant.DEBUG_HIGH && (checkSysScopeStatus() == 2)){
                    return null;
                }
            }
            SimpleTracer.start(this.getClass(), new TraceInsert(uri, values));
            logd(TAG, "===insert===");
            int nUriConst = m_uriMatcher.match(uri);
            String strTableName = getTableName(nUriConst);
            if (strTableName == null) {
                throw new UnsupportedOperationException("Content URI error");
            }
            switch (nUriConst) {
            case URI_FILE:
            case URI_FILE_ID:
                // Local inserts for the com.osp.app.signin account type copy path and name into
                // syncpath and syncname, so the sync columns start equal to the local ones.
                if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                    if ("com.osp.app.signin".equals(values.getAsString("account_type"))) {
                        values.put("syncpath", values.getAsString("path"));
                        values.put("syncname", values.getAsString("name"));
                    }
                }
                // Sync-adapter inserts of notes map the server syncpath to a free local path
                // through checkConflictSnb, using the privatekey query parameter, and set name to
                // that path's file name; folders take path and name straight from syncpath and
                // syncname.
                if (isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                    if ("com.osp.app.signin".equals(values.getAsString("account_type"))) {
                        String privatekey = uri.getQueryParameter("privatekey");
                        if ("0".equals(values.getAsString("IsFolder"))
                                || "false".equals(values.getAsString("IsFolder"))) {
                            try {
                                checkConflictSnb(getContext(), values.getAsString("syncpath"),
                                        privatekey);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // conflictSnb is either syncpath unchanged, a suffixed free path such
                            // as /a/Note_1.snb, or null when checkConflictSnb failed; null or
                            // empty aborts the insert with UnsupportedOperationException before
                            // any row is written.
                            values.put("path", conflictSnb);
                            if (conflictSnb == null || conflictSnb.isEmpty()) {
                                logd(TAG, "URI update conflictSnb file is null");
                                throw new UnsupportedOperationException();
                            }
                            // transferSnbName reads the static conflictSnb, so it must run after
                            // the null check above; for /a/Note_1.snb it returns Note_1.snb.
                            String inputFileName = transferSnbName();
                            values.put("name", inputFileName);
                        } else {
                            values.put("path", values.getAsString("syncpath"));
                            values.put("name", values.getAsString("syncname"));
                        }
                    }
                }
                break;
            }
            SQLiteDatabase database = getSqliteDataBase(nUriConst);
            database.beginTransaction();
            // database.insert reports failure as -1 instead of throwing; that id is appended to
            // the request URI to form the result, and observers are notified only when it is not
            // -1.
            long lResult = database.insert(strTableName, null, values);
            database.setTransactionSuccessful();
            database.endTransaction();

            uriReturn = ContentUris.withAppendedId(uri, lResult);

            SimpleTracer.end(uriReturn);
            if (lResult != -1) {
                if (isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                    getContext().getContentResolver().notifyChange(uri, null, false);
                } else {
                    getContext().getContentResolver().notifyChange(uri, null, true);
                }
            }
            switch (nUriConst) {

            case URI_FILE:
            case URI_FILE_ID:

                // Local note inserts for the account type start CreateDetailSnbFileTableService in
                // insert mode, passing the new row id taken back out of the result URI and the
                // stored path; this method does not wait for the service.
                if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                    if (("0".equals(values.getAsString("IsFolder")) || "false".equals(values
                            .getAsString("IsFolder")))
                            && "com.osp.app.signin".equals(values.getAsString("account_type"))) {
                        try {
                            insertDetailValue(getContext(), Integer.parseInt(uriReturn.getLastPathSegment()),
                                    values.getAsString("path"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Local inserts for the account type mark enclosing folders dirty; the folder
                // prefix is cut from FolderPath using the lengths of segments 1 and 2.
                if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                    if ("com.osp.app.signin".equals(values.getAsString("account_type"))) {
                        String path = values.getAsString("FolderPath");
                        // Worked case: FolderPath /x/y/S Note/A/B splits into six parts, len = 1 +
                        // 1 + 9 = 11, folder is /x/y/S Note, and updateParentFolder then updates
                        // /x/y/S Note/A and /x/y/S Note/A/B.
                        String[] eachpath = (path != null) ? path.split("/") : new String[0];
                        if (eachpath.length > 4) {
                            int len = (eachpath[1].length()) + (eachpath[2].length()) + 9;
                            String folder = path.substring(0, Math.min(len, path.length()));
                            try {
                                updateParentFolder(nUriConst, getContext(), folder, eachpath);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                break;

            }
            // Reset after every insert that reaches this point; early returns and throws above
            // leave it as it was.
            conflictSnb = null;
        }
        return uriReturn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // A debuggable build turns on SimpleTracer; otherwise the start and end calls throughout
        // have no tracing turned on.
        int flags = this.getContext().getApplicationInfo().flags;
        boolean bResult = true;

        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            SimpleTracer.activate();

        SimpleTracer.start(this.getClass(), new TraceItem("onCreate"));

        // fileMgrExternal maps to URI_FILE, so it behaves exactly like fileMgr, including the
        // account-based handling.
        m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // File provider
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgr", URI_FILE);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgr/#", URI_FILE_ID);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgrExternal", URI_FILE);
        // Thumbnail provider
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "thumbnail", URI_THUMBNAIL);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "thumbnail/#", URI_THUMBNAIL_ID);
        // FileDetail provider
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgrDetail", URI_FILE_DETAIL);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgrDetail/#", URI_FILE_DETAIL_ID);
        // Video Tag provider
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "video", URI_VIDEO);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "video/#", URI_VIDEO_ID);
        // AppInfo provider
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "appInfo", URI_APPINFO);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "appInfo/#", URI_APPINFO_ID);
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "fileMgrChangeOrder", URI_FILE_CHANGE_ORDER);
        // Delete temp dir
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "deleteTMP", URI_DELETE_TMP);
        // extract snb
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "openSNB", URI_EXTRACT_SNB);
        // create snb
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "createSNB", URI_CREATE_SNB);
        // Delete Detail File
        m_uriMatcher.addURI("com.privenex.provider.SNoteProvider", "deleteDETAIL", URI_DELETE_DETAIL);

        // create DB Helper
        m_dbFileHelper = FileDBHelper.initialize(getContext());
        m_dbThumbnailHelper = ThumbnailDBHelper.initialize(getContext());

        // onCreate reports failure if either database helper could not be initialized; the URI
        // matcher is already built by then.
        if (m_dbFileHelper == null || m_dbThumbnailHelper == null) {
            bResult = false;
        }
        // Checked only here, so a sync package installed after creation has no effect until
        // onCreate runs again.
        enableSnoteSync = checkEnableSnoteSync(getContext());
        logd(TAG, "onCreate enableSnoteSync = " + enableSnoteSync);

        SimpleTracer.end();

        // On SPC devices the stored user id is loaded and the SysScope client is created before
        // any insert or update can read them.
        if (isSPCDevice()) {
            m_UserAccount = getUserIDForSPC();
            setSysScopeStatus();
        }

        return bResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] listProjection, String strSelection, String[] strListSelectionArg,
            String sortValue) {
        logd(TAG, "===query===");
        SimpleTracer.start(this.getClass(), new TraceQuery(uri, listProjection, strSelection, strListSelectionArg,
                sortValue));
        Cursor oCursor = null;
        int nUriConst = m_uriMatcher.match(uri);
        String strTableName = getTableName(nUriConst);
        if (strTableName == null) {
            throw new UnsupportedOperationException("Content URI error");
        }

        // Same merge as in delete: the caller's selection, then AND, then the URI-derived clause.
        String strDefaultSelection = makeSelection(nUriConst, uri);
        if (strDefaultSelection != null) {
            if (strSelection == null) {
                strSelection = strDefaultSelection;
            } else {
                strSelection += " AND " + strDefaultSelection;
            }
        }

        // App-info queries first reset AppInfo to the single SNote row, so the cursor always
        // returns that row.
        if (nUriConst == URI_APPINFO || nUriConst == URI_APPINFO_ID) {
            insertOrUpdate(uri);
        }

        // queryForTable creates a missing table and retries, so the first query against a fresh
        // database returns an empty cursor instead of failing.
        oCursor = queryForTable(nUriConst, strTableName, listProjection, strSelection, strListSelectionArg, sortValue);
        return oCursor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String strSelection, String[] strListSelectionArg) {
        logd(TAG, "==Update===");
        // Same path rewriting as insert, but update does not switch the SPC user id from
        // account_name.
        if (isSPCDevice()) {
            if(values.getAsString("FolderPath") != null){
                values.put("FolderPath", addUserIDToPath(values.getAsString("FolderPath")) );
            }
            if(values.getAsString("syncpath") != null){
                values.put("syncpath", addUserIDToPath(values.getAsString("syncpath")) );
            }
            if(values.getAsString("path") != null){
                values.put("path", addUserIDToPath(values.getAsString("path")));
            }
            // Unless DEBUG_HIGH is set, a SysScope status of 2 makes the update return 0 without
            // writing or notifying.
            if(!Constant.DEBUG_HIGH && (checkSysScopeStatus()==2)){
                return 0;
            }
        }

        SimpleTracer.start(this.getClass(), new TraceUpdate(uri, values, strSelection, strListSelectionArg));

        int nReturn = 0;

        int nUriConst = m_uriMatcher.match(uri);
        String strTableName = getTableName(nUriConst);

        if (strTableName == null) {
            throw new UnsupportedOperationException("Content URI error");
        }

        String strDefaultSelection = makeSelection(nUriConst, uri);
        if (strDefaultSelection != null) {
            if (strSelection == null) {
                strSelection = strDefaultSelection;
            } else {
                strSelection += " AND " + strDefaultSelection;
            }
        }

        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
            // Sync-adapter updates carrying sync2 for the account type are dropped, returning 0
            // with no write and no notification, when checkSync2 finds the stored sync2 newer than
            // the incoming one.
            if (isCallerSyncAdapter(uri) && values.containsKey("sync2")
                    && "com.osp.app.signin".equals(uri.getQueryParameter("account_type"))) {
                if (checkSamsungAccount(getContext())) {
                    try {
                        if (checkSync2(getContext(), values, strSelection)) {
                            Log.i(TAG, "update skip update DB");
                            return 0;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Local updates that set TemplateType to 0 are ignored and return 0 when an account is
            // present.
            if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                if (values.containsKey("TemplateType")) {
                    if (values.getAsLong("TemplateType") == 0) {
                        return 0;
                    }
                }
            }
        }

        SQLiteDatabase database = getSqliteDataBase(nUriConst);
        database.beginTransaction();
        try {
            // checkConflictFolder runs on the same database inside this transaction, so its
            // conflict updates and deletes commit or roll back together with this update.
            nReturn = database.update(strTableName, values, strSelection, strListSelectionArg);
            switch (nUriConst) {
            case URI_FILE:
            case URI_FILE_ID:
                // Only a sync-adapter update that sets deleted to 0 for the account type triggers
                // the folder-conflict check.
                if (isCallerSyncAdapter(uri) && values.containsKey("deleted")
                        && (values.getAsInteger("deleted") == 0)
                        && "com.osp.app.signin".equals(uri.getQueryParameter("account_type"))) {
                    if (checkSamsungAccount(getContext())) {
                        try {
                            checkConflictFolder(uri, getContext(), strSelection);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        SimpleTracer.end(nReturn);
        switch (nUriConst) {
        case URI_FILE:
        case URI_FILE_ID:
            // Local updates that do not delete a row refresh its detail rows, and updates setting
            // deleted to 1 mark them deleted; both run even when nReturn is 0.
            if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                if ((values.containsKey("deleted")
                        && values.getAsInteger("deleted") == 0)
                        || !values.containsKey("deleted")) {
                    try {
                        updateDetailValue(uri, getContext(), strSelection);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                if (values.containsKey("deleted")
                        && values.getAsInteger("deleted") == 1) {
                    deleteDetailTable(uri, getContext(), strSelection);
                }
            }
            break;
        }
        if (nReturn > 0) {
            if (isCallerSyncAdapter(uri) && checkSamsungAccount(getContext())) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            } else {
                getContext().getContentResolver().notifyChange(uri, null, true);
            }
        }
        return nReturn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#openFile(android.net.Uri,
     * java.lang.String)
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the detail URIs return a descriptor; the other handled codes perform a service
        // action and return null, and every unlisted code throws.
        SimpleTracer.start(this.getClass(), new TraceOpen(uri, mode));
        ParcelFileDescriptor oFileDescriptor = null;
        String strFileName = null;

        int nUriConst = m_uriMatcher.match(uri);
        // privatekey is read for all codes but only used by openSNB and createSNB through
        // checkPrivateKey.
        String privatekey = uri.getQueryParameter("privatekey");
        String tempPathforSPC = null;

        switch (nUriConst) {

        // Asks the service to delete a temporary folder and blocks in OperationStatus until it
        // reports completion.
        case URI_DELETE_TMP:
            strFileName = uri.getQueryParameter("filename");

            if (strFileName == null || strFileName.isEmpty()) {
                throw new UnsupportedOperationException();
            }
            deleteTmpDir(getContext(), strFileName);
            break;
        case URI_EXTRACT_SNB:
            strFileName = uri.getQueryParameter("filename");

            if (strFileName == null || strFileName.isEmpty()) {
                throw new UnsupportedOperationException();
            }
            // conflictSnb becomes the stored path of the row matching privatekey, or null, and is
            // passed to the service as SNBDBFILEPATH before being reset.
            conflictSnb = checkPrivateKey(getContext(), strFileName, privatekey);
            extractSnb(getContext(), strFileName, conflictSnb);
            conflictSnb = null;

            break;

        case URI_CREATE_SNB:
            strFileName = uri.getQueryParameter("filename");

            if (strFileName == null || strFileName.isEmpty()) {
                throw new UnsupportedOperationException();
            }
            conflictSnb = checkPrivateKey(getContext(), strFileName, privatekey);

            // for SPC Device
            if (isSPCDevice()) {
                conflictSnb = addUserIDToPath(strFileName);
                if (strFileName != null) {
                    tempPathforSPC = strFileName;
                } else {
                    tempPathforSPC = conflictSnb;
                }
            }

            createSnb(getContext(), strFileName, conflictSnb);

            // for SPC Device
            if (isSPCDevice()) {
                // Removes the folder found at segment index 4 of the unprefixed filename once
                // createSnb has returned.
                deleteTempDirForSPC(tempPathforSPC);
            }

            conflictSnb = null;

            break;
        // The path check runs before deleting, so a filename outside the app's files folder throws
        // FileNotFoundException and nothing is removed.
        case URI_DELETE_DETAIL:
            strFileName = uri.getQueryParameter("filename");

            if (strFileName == null || strFileName.isEmpty()) {
                throw new UnsupportedOperationException();
            }

            File snbFile = new File(insideFilesDir(strFileName));
            snbFile.delete();

            break;
        case URI_FILE_DETAIL:
        case URI_FILE_DETAIL_ID:
            strFileName = uri.getQueryParameter("filename");
            if (strFileName == null || strFileName.isEmpty()) {
                throw new UnsupportedOperationException();
            }

            // The returned value is not used; the call matters only for the FileNotFoundException
            // it throws for paths outside the files folder.
            insideFilesDir(strFileName);
            String strParent = strFileName.substring(0, strFileName.lastIndexOf("/"));

            // Missing parent folders are created so ParcelFileDescriptor.open can create the file.
            if (strParent != null && !strParent.isEmpty()) {
                File oPath = new File(strParent);
                if (!oPath.exists()) {
                    oPath.mkdirs();
                }
            }

            try {
                // MODE_CREATE with MODE_READ_WRITE creates the file if absent and opens it for
                // both reading and writing; an existing file is not truncated.
                oFileDescriptor = ParcelFileDescriptor.open(new File(strFileName), ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (FileNotFoundException e) {
                throw e;
            }

            break;
        default:
            // Also reached by table URIs such as fileMgr, which are served through query and the
            // other CRUD methods, not as files.
            throw new UnsupportedOperationException();
        }

        SimpleTracer.end();
        return oFileDescriptor;
    }

    /**
     * Detail files are extracted under the app's files folder; a path outside it is refused.
     */
    private String insideFilesDir(String path) throws FileNotFoundException {
        // Canonical paths resolve ".." and symbolic links, so files/../x is refused, and the
        // trailing separator keeps a sibling such as filesX from passing the prefix test.
        try {
            String base = getContext().getFilesDir().getCanonicalPath() + File.separator;
            if (new File(path).getCanonicalPath().startsWith(base)) {
                return path;
            }
        } catch (IOException e) {
            // An IOException while resolving the path falls through to the throw below, so an
            // unresolvable path is refused.
            e.printStackTrace();
        }
        throw new FileNotFoundException(path);
    }

    /**
     * To initialize DB with default db
     * 
     * @return : TRUE when Initializing is successful.
     */
    private boolean initializeDB(String dbname) {
        FileInputStream oIs = null;
        FileOutputStream oFos = null;
        int nLen = 0;
        boolean bResult = true;
        SimpleTracer.start(this.getClass(), new TraceItem("initializeDB_" + dbname));
        // The open database is closed before its file is overwritten and is reopened through the
        // helper after the copy.
        if (m_dbFile != null && m_dbFile.isOpen()) {
            m_dbFile.close();
        }

        String strPath = getContext().getDatabasePath(dbname).getAbsolutePath();

        try {
            // Copies the preloaded database in 512 KB chunks from the system image folder into the
            // app's database path.
            oIs = new FileInputStream("/system/preloaddata/SNote/" + dbname);
            oFos = new FileOutputStream(strPath);
            byte[] buffer = new byte[512 * 1024];
            while ((nLen = oIs.read(buffer)) > 0) {
                oFos.write(buffer, 0, nLen);
            }
        } catch (Exception e) {
            // Any failure only sets bResult to false; the database is still reopened below, and
            // the no-argument overload ignores the result.
            bResult = false;
        } finally {
            try {
                if (oIs != null) {
                    oIs.close();
                }
                if (oFos != null) {
                    oFos.close();
                }
            } catch (Exception ee) {
                bResult = false;
            }
        }

        m_dbFile = m_dbFileHelper.getWritableDatabase();
        m_dbFile.enableWriteAheadLogging();
        SimpleTracer.end();
        return bResult;

    }

    private void initializeDB() {
        initializeDB("FmFiles.db");
    }

    /**
     * Sleeps 500 ms at a time until onServiceConnected sets mService, then throws
     * FileNotFoundException if operationComplete() is false, which openFile passes on to its
     * caller; it unbinds and clears mService in finally so the next bind starts fresh.
     */
    private boolean OperationStatus(Context context) throws FileNotFoundException {
        
        while(mService == null){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        
        try {
            if (!mService.operationComplete()) {
                throw new FileNotFoundException();
            }
        
            logd(TAG, "Insert Complete");
        } finally {
            if(mService != null) {
                context.unbindService(mDetailClientConnection);
                mService = null;
            }
        }

        return true;
    }

    /**
     * Starts CreateDetailSnbFileTableService in insert mode with the note path and row id, and
     * returns without waiting for it.
     */
    public void insertDetailValue(Context context, int snbpkey, String snbFilePath)
            throws FileNotFoundException {
        Log.i(TAG, "insertDetailValue");        
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MODE", Constant.DETAILOP_INSERT_MODE);
        intent.putExtra("SNBFILEPATH", snbFilePath);
        intent.putExtra("SNBKEY", snbpkey);
        intent.setClassName("com.sec.android.provider.snote",
                "com.privenex.scloud.syncservice.CreateDetailSnbFileTableService");
        context.startService(intent);
    }

    /**
     * Reads the first row matching the update's selection through the resolver, which re-enters
     * this provider's query, and sets conflictSnb to that row's path; only non-folder rows of the
     * account type go on to the service.
     */
    public void updateDetailValue(Uri uri, Context context, String selection)
            throws FileNotFoundException {
        Log.i(TAG, "updateDetailValue");        
        Cursor oCursor = null;
        String accountType = null;
        String snbFilePath = null;
        int isFolder = 0;
        int snbkey = 0;
        String synced = null;

        oCursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                logd(TAG, "updateDetailValue oCursor count = " + oCursor.getCount());
                accountType = Util.getValueString(oCursor, "account_type");
                isFolder = Util.getValueInt(oCursor, "IsFolder");
                snbFilePath = Util.getValueString(oCursor, "syncpath");
                snbkey = Util.getValueInt(oCursor, "_id");
                synced = Util.getValueString(oCursor, "sync1");
                conflictSnb = Util.getValueString(oCursor, "path");
                logd(TAG, "updateDetailValue accountType = " + accountType);
                logd(TAG, "updateDetailValue isFolder = " + isFolder);
                logd(TAG, "updateDetailValue snbFilePath = " + snbFilePath);
                logd(TAG, "updateDetailValue snbkey = " + snbkey);
                logd(TAG, "updateDetailValue conflictSnb = " + conflictSnb);
            }
            oCursor.close();
        }
        // Rows of any other account type, or no matching row at all, end here without starting the
        // service.
        if (!"com.osp.app.signin".equals(accountType)) {
            logd(TAG, "updateDetailValue this is not osp type ");
            return;
        }

        if (snbFilePath != null && (isFolder == 1)) {
            logd(TAG, "==== folder update skip ====");
            return;
        } else {

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A row never synced (sync1 null) has its detail rows removed by snb_id and is rebuilt
            // in insert mode; a synced row is sent in update mode.
            if (synced == null) {
                logd(TAG, "updateDetailValue not synced");
                context.getContentResolver().delete(
                        Uri.parse(SNoteContentSpec.Provider.URI_FILE_DETAIL),
                        "snb_id = '" + snbkey + "'", null);
                intent.putExtra("MODE", Constant.DETAILOP_INSERT_MODE);
            } else {
                logd(TAG, "updateDetailValue synced");
                intent.putExtra("MODE", Constant.DETAILOP_UPDATE_MODE);
            }
            intent.putExtra("SNBKEY", snbkey);
            intent.putExtra("SNBFILEPATH", snbFilePath);
            intent.putExtra("SNBDBFILEPATH", conflictSnb);
            intent.setClassName("com.sec.android.provider.snote",
                    "com.privenex.scloud.syncservice.CreateDetailSnbFileTableService");
            context.startService(intent);
        }
    }

    /**
     * Starts then binds the same service intent, so the service keeps running after unbinding; the
     * thread blocks in OperationStatus, and a failed bind only logs and returns without waiting.
     */
    public void deleteTmpDir(Context context, String filename) throws FileNotFoundException {
        Log.i(TAG, "deleteTmpDir");
        
        Intent intent = new Intent();
        boolean bResult = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MODE", Constant.DETAILOP_DELETEDIR_MODE);
        intent.putExtra("SNBFILEPATH", filename);
        intent.setClassName("com.sec.android.provider.snote",
                "com.privenex.scloud.syncservice.DetailSnbFileOperationService");
        context.startService(intent);
        bResult = context.bindService(intent, mDetailClientConnection, Context.BIND_AUTO_CREATE);
        if (bResult) {
            OperationStatus(context);

        } else {
            logd(TAG, "binding failed");
        }
    }

    /**
     * Unzips the note at filename through the service, passing the stored path as SNBDBFILEPATH,
     * and blocks until the service reports completion.
     */
    public void extractSnb(Context context, String filename, String conflictSnb) throws FileNotFoundException {
        Log.i(TAG, "extractSnb");
        Intent intent = new Intent();
        boolean bResult = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MODE", Constant.DETAILOP_UNZIP_MODE);
        intent.putExtra("SNBFILEPATH", filename);
        intent.putExtra("SNBDBFILEPATH", conflictSnb);
        intent.setClassName("com.sec.android.provider.snote",
                "com.privenex.scloud.syncservice.DetailSnbFileOperationService");
        context.startService(intent);
        bResult = context.bindService(intent, mDetailClientConnection, Context.BIND_AUTO_CREATE);
        if (bResult) {
            OperationStatus(context);
        } else {
            logd(TAG, "binding failed");
        }
    }

    /**
     * Zips the note through the service, with the same start, bind and wait sequence as
     * extractSnb.
     */
    public void createSnb(Context context, String filename, String conflictSnb) throws FileNotFoundException {
        Log.i(TAG, "createSnb");    
        Intent intent = new Intent();
        boolean bResult = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MODE", Constant.DETAILOP_ZIP_MODE);
        intent.putExtra("SNBFILEPATH", filename);
        intent.putExtra("SNBDBFILEPATH", conflictSnb);
        intent.setClassName("com.sec.android.provider.snote",
                "com.privenex.scloud.syncservice.DetailSnbFileOperationService");
        context.startService(intent);
        bResult = context.bindService(intent, mDetailClientConnection, Context.BIND_AUTO_CREATE);
        if (bResult) {
            OperationStatus(context);
        } else {
            logd(TAG, "binding failed");
        }
    }

    /**
     * Returns the path of the first row matched by the GET_PRIVATEKEY query, or null; it also sets
     * conflictSnb to filename, which openFile then overwrites with this return value.
     */
    public String checkPrivateKey(Context context, String filename, String privatekey) {
        Log.i(TAG, "checkPrivateKey");
        String syncName = null;
        Cursor oCursor = null;

        oCursor = context.getContentResolver().query(
                Uri.parse(SNoteContentSpec.Provider.URI_FILE), null,
                SNoteContentHelper.buildQuery(SNoteContentHelper.GET_PRIVATEKEY, privatekey), null, null);
        conflictSnb = filename;
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                syncName = Util.getValueString(oCursor, "path");
            }
            oCursor.close();
        }
        return syncName;
    }

    /**
     * Sets conflictSnb to a free local path for a synced note: filename itself when nothing
     * clashes, otherwise the name with _1, _2 and so on added before the extension; it ends as
     * null if anything outside the inner loops throws.
     */
    public void checkConflictSnb(Context context, String filename, String privatekey)
            throws FileNotFoundException {
        Log.i(TAG, "checkConflictSnb");
        Cursor oCursor = null;
        Cursor lCursor = null;
        conflictSnb = filename;

        try {
            oCursor = context.getContentResolver().query(
                    Uri.parse(SNoteContentSpec.Provider.URI_FILE), null,
                    SNoteContentHelper.buildQuery(SNoteContentHelper.GET_SYNCPATH_NOTE, filename, privatekey),
                    null, null);

            if (oCursor != null) {

                // No row with this syncpath and private key: a clash exists only if an undeleted
                // local note already uses filename as its path.
                if (oCursor.getCount() == 0) {
                    try {
                        String selection = "path = \"" + filename + "\" AND IsFolder = 0 AND deleted = 0";
                        lCursor = context.getContentResolver().query(
                                Uri.parse(SNoteContentSpec.Provider.URI_FILE),
                                null, selection, null, null);
                        if (lCursor != null) {
                            if (lCursor.moveToFirst()) {
                                Cursor rCursor = null;
                                String tmpPath = Util.getValueString(lCursor, "path");
                                int num = 1;
                                // A path with no dot gives pos -1, so substring throws and the
                                // outer catch sets conflictSnb to null, which makes insert throw.
                                int pos = tmpPath.lastIndexOf(".");
                                int aftPos = tmpPath.length();

                                String path = tmpPath.substring(0, pos);
                                String ext = tmpPath.substring(pos + 1, aftPos);

                                // add a numeric suffix until the name is free
                                try {
                                    do {
                                        if (rCursor != null) {
                                            rCursor.close();
                                        }
                                        // For /a/Note.snb it tries /a/Note_1.snb, then
                                        // /a/Note_2.snb, stopping at the first candidate the
                                        // GET_NOTE query finds no row for.
                                        conflictSnb = path + "_" + num + "." + ext;
                                        rCursor = context
                                                .getContentResolver()
                                                .query(Uri.parse(SNoteContentSpec.Provider.URI_FILE),
                                                        null,
                                                        SNoteContentHelper.buildQuery(SNoteContentHelper.GET_NOTE,
                                                                conflictSnb), null, null);
                                        num++;
                                    } while (rCursor != null && rCursor.getCount() != 0);
                                } catch (Exception e) {
                                } finally {
                                    if (rCursor != null) {
                                        rCursor.close();
                                    }
                                }
                            }
                        }

                    } finally {
                        if (lCursor != null) {
                            lCursor.close();
                        }
                    }

                } else {
                    // A row with this syncpath exists, so the suffix is built from that row's
                    // syncpath and checked against the GET_SYNC_NOTE query.
                    if (oCursor != null) {
                        if (oCursor.moveToFirst()) {
                            Cursor rCursor = null;
                            String tmpPath = Util.getValueString(oCursor, "syncpath"); 
                            int num = 1;
                            int pos = tmpPath.lastIndexOf(".");
                            int aftPos = tmpPath.length();

                            String path = tmpPath.substring(0, pos);
                            String ext = tmpPath.substring(pos + 1, aftPos);

                            try {
                                do {
                                    if (rCursor != null) {
                                        rCursor.close();
                                    }
                                    Log.i(TAG, "checkConflictSnb exist");
                                    conflictSnb = path + "_" + num + "." + ext;
                                    rCursor = context.getContentResolver().query(
                                            Uri.parse(SNoteContentSpec.Provider.URI_FILE),
                                            null,
                                            SNoteContentHelper.buildQuery(SNoteContentHelper.GET_SYNC_NOTE,
                                                    conflictSnb), null, null);
                                    num++;
                                } while (rCursor != null && rCursor.getCount() != 0);
                            } catch (Exception e) {
                            } finally {
                                if (rCursor != null) {
                                    rCursor.close();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves no usable path; insert then rejects the note.
            conflictSnb = null;
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * For each folder row matched by the GET_SYNC_FOLDER query, finds another undeleted folder
     * with the same path; an account-type duplicate causes one of the two to be marked dirty and
     * deleted, while a local duplicate is removed outright.
     */
    public void checkConflictFolder(Uri uri, Context context, String selection)
            throws FileNotFoundException {
        Log.i(TAG, "checkConflictFolder");
        Cursor oCursor = null;
        Cursor lCursor = null;
        int nUriConst = m_uriMatcher.match(uri);

        SQLiteDatabase database = getSqliteDataBase(nUriConst);
        String tableName = getTableName(nUriConst);

        try {
            oCursor = database.query(tableName, null,  
                    SNoteContentHelper.buildQuery(SNoteContentHelper.GET_SYNC_FOLDER, selection), null, null, null, null);

            // Marking shared by every conflict update: dirty, deleted and a fresh sync2 time.
            ContentValues values = new ContentValues();
            values.put("dirty", 1);
            values.put("deleted", 1);
            values.put("sync2", Time.getCurrentTime(context));
            
            if (oCursor != null && oCursor.moveToFirst()) {
                do {
                    String tmpPath = Util.getValueString(oCursor, "path");
                    long tmpClientModified = Util.getValueLong(oCursor, "ModifiedTime");
                    int id = Util.getValueInt(oCursor, "_id");

                    try {
                        // Excludes the row itself by _id so a folder never conflicts with itself.
                        String selection1 = "path = \"" + tmpPath + "\" AND _id <> " + id
                                + " AND IsFolder = 1 AND deleted = 0";
                        lCursor = database.query(tableName, null, selection1, null, null, null, null);
                        if (lCursor != null) {
                            if (lCursor.moveToFirst()) { 
                                String accountType = Util.getValueString(lCursor, "account_type");
                                long conflictClientModified = Util.getValueLong(lCursor,
                                        "ModifiedTime");
                                int conflictId = Util.getValueInt(lCursor, "_id");
                                if ("com.osp.app.signin".equals(accountType)) {
                                    Log.i(TAG, "checkConflictFolder OSP Type update");
                                    // The row with the larger ModifiedTime is marked; for example
                                    // current 100 and other 200 marks the other row, and on equal
                                    // times the larger sync2 is marked, with equal sync2 marking
                                    // the current row.
                                    if (conflictClientModified > tmpClientModified) {
                                        database.update(tableName, values, "_id = " + conflictId, null);
                                    } else if (conflictClientModified == tmpClientModified) {
                                        long sync2 = Util.getValueLong(oCursor, "sync2");
                                        long conflictSync2 = Util.getValueLong(lCursor, "sync2");
                                        if(conflictSync2 > sync2){
                                            database.update(tableName, values, "_id = " + conflictId, null);
                                        }else{
                                            database.update(tableName, values, "_id = " + id, null);
                                        }
                                    } else {
                                        database.update(tableName, values, "_id = " + id, null);
                                    }

                                } else { 
                                    Log.i(TAG, "checkConflictFolder Local Type");
                                    database.delete(tableName, "_id = " + conflictId, null);
                                }
                            } 
                        }
                        
                    } catch (Exception e) {
                    } finally {
                        if (lCursor != null) {
                            lCursor.close();
                        }
                    }
                } while (oCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * True only when the stored sync2 is strictly greater than the incoming value; equal values,
     * no matching row, or any exception, such as a missing sync2, give false so the update goes
     * ahead.
     */
    public boolean checkSync2(Context context, ContentValues values, String selection)
            throws FileNotFoundException {
        Log.i(TAG, "checkSync2");
        Cursor oCursor = null;
        boolean bResult = false;
        try {
            oCursor = context.getContentResolver().query(
                    Uri.parse(SNoteContentSpec.Provider.URI_FILE), null,
                    selection, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                long tmpsync2 = Util.getValueLong(oCursor, "sync2");
                long insync2 = values.getAsLong("sync2");
                if (tmpsync2 > insync2) {
                    bResult = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return bResult;
    }

    /**
     * Walks the path segments from index 4 onwards, extending folder one level at a time, and
     * marks every folder row found by the GET_FOLDER query dirty with the current time as sync2;
     * the updates go through the resolver, so each one re-enters this provider's update.
     */
    public void updateParentFolder(int nUriConst, Context context, String folder, String[] eachpath)
            throws FileNotFoundException {
        Log.i(TAG, "updateParentFolder");
        Cursor mCursor = null;
        ContentValues values = new ContentValues();
        values.put("dirty", 1);
        values.put("sync2", Time.getCurrentTime(context));
        for (int i = 4; i < eachpath.length; i++) {
            folder = folder + "/" + eachpath[i];
            try {
                mCursor = context.getContentResolver().query(
                        Uri.parse(SNoteContentSpec.Provider.URI_FILE), null,
                        SNoteContentHelper.buildQuery(SNoteContentHelper.GET_FOLDER, folder), null, null);
                if (mCursor != null && mCursor.moveToFirst()) {
                    do {
                        int syncid = Util.getValueInt(mCursor, "_id");
                        context.getContentResolver().update(
                                Uri.parse(SNoteContentSpec.Provider.URI_FILE),
                                values, "_id = \"" + syncid + "\"", null);
                    } while (mCursor.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }

    /**
     * Returns the file name and extension of conflictSnb without its folders, for example
     * /a/b/Note_1.snb gives Note_1.snb; a path with no dot gives null.
     */
    public String transferSnbName() {
        String filename = null;
        String ext = null;
        int last = conflictSnb.lastIndexOf("/");
        int pos = conflictSnb.lastIndexOf(".");
        if (pos == -1) {
            logd(TAG, "transferSnbName : snbSourceFilePath is not snb file!!!");
        } else {
            int aftPos = conflictSnb.length();
            filename = conflictSnb.substring(last + 1, pos);

            if (filename == null) {
                logd(TAG, "transferSnbName : filename is null file");
            } else {
                ext = conflictSnb.substring(pos + 1, aftPos);
                filename = filename + "." + ext;
            }
        }
        return filename;
    }

    /**
     * Marks the detail rows of the first matching file row dirty and deleted by snb_id, through
     * the resolver, instead of removing them.
     */
    public void deleteDetailTable(Uri uri, Context context, String selection) {
        logd(TAG, "deleteDetailTable");
        int id = 0;
        Cursor oCursor = null;

        oCursor = context.getContentResolver().query(uri, null, selection, null, null);
        ContentValues values = new ContentValues();
        values.put("dirty", 1);
        values.put("deleted", 1);
        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                logd(TAG, "deleteDetailTable oCursor count = " + oCursor.getCount());
                id = Util.getValueInt(oCursor, "_id");
                context.getContentResolver().update(
                        Uri.parse(SNoteContentSpec.Provider.URI_FILE_DETAIL),
                        values, "snb_id = \"" + id + "\"", null);
            }
        }
        if (oCursor != null) {
            oCursor.close();
        }
    }

    /**
     * Removes the matched note or folder from disk unless another row shares its path while
     * undeleted, or while deleted, not dirty and synced; it returns true only for a folder that
     * still has children, telling delete to keep the database row.
     */
    public boolean deleteFile(Uri uri, Context context, String selection)
    {
        Log.i(TAG, "deleteFile");        
        Cursor oCursor = null;
        Cursor conflictCursor = null;
        Cursor childCursor = null;
        boolean bSkipDB = false;

        try {
            oCursor = context.getContentResolver().query(
                    Uri.parse(SNoteContentSpec.Provider.URI_FILE), null, selection, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                String tmpPath = Util.getValueString(oCursor, "path");
                int id = Util.getValueInt(oCursor, "_id");
                try {
                    // A duplicate row that is still live, or deleted but already synced and clean,
                    // still needs the file, so nothing is removed when one is found.
                    String selection1 = "path = \"" + tmpPath + "\" AND _id <> " + id
                            + " AND  ( deleted = 0 OR ( dirty != 1 AND deleted = 1 AND sync1 != \"\" ) )";
                    conflictCursor = context.getContentResolver().query(
                            Uri.parse(SNoteContentSpec.Provider.URI_FILE), null, selection1,
                            null, null);

                    if (conflictCursor != null) {
                        if (conflictCursor.getCount() == 0) {
                            Log.i(TAG, "deleteFile does not conflict");
                            if (Util.getValueInt(oCursor, "IsFolder") == 1) { 
                                try {
                                    childCursor = context.getContentResolver().query(
                                            Uri.parse(SNoteContentSpec.Provider.URI_FILE),
                                            null,
                                            SNoteContentHelper.buildQuery(SNoteContentHelper.GET_SYNC_CHILD_ALL,
                                                    tmpPath + "/"), null, null);
                                    if (childCursor != null) {
                                        // A folder is removed only when the GET_SYNC_CHILD_ALL
                                        // query finds no rows under path plus "/".
                                        if (childCursor.getCount() == 0) {
                                            Log.i(TAG, "deleteFile folder deleteDIR");
                                            logd(TAG, "deleteFile path = " + tmpPath);
                                            Util.deleteDIR(tmpPath);
                                        } else {
                                        	Log.i(TAG, "deleteFile folder has child");  	
                                        	bSkipDB = true;
                                        }
                                    }
                                } finally {
                                    if (childCursor != null) {
                                        childCursor.close();
                                    }
                                }
                            } else { 
                                Log.i(TAG, "deleteFile snb file");
                                logd(TAG, "deleteFile path = " + tmpPath);
                                File file = new File(tmpPath);
                                // On SPC devices a deleted note is moved into the per-user
                                // deleted-files folder instead of being erased.
                                if (isSPCDevice()) {
                                    moveDeletedfile(tmpPath);
                                } else {

                                    file.delete();
                                }
                            }
                        } else { 
                            Log.i(TAG, "deleteFile conflict");
                        }                       
                    }
                } finally {
                    if (conflictCursor != null) {
                        conflictCursor.close();
                    }
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return bSkipDB;
    }

    /**
     * Logs at info level only when DEBUG_HIGH is set, so these messages are absent otherwise.
     */
    public void logd(String tag, String message) {
        if (Constant.DEBUG_HIGH) {
            Log.i(tag, message);
        }
    }

    /**
     * True when sync is enabled and at least one account of type com.osp.app.signin exists; it
     * queries AccountManager on every call, and many paths above call it more than once.
     */
    public static boolean checkSamsungAccount(Context context) {
        boolean bIshasAcct = false;
        if (enableSnoteSync) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccounts();
            for (Account acc : accounts) {
                if (acc.type.equals("com.osp.app.signin")) {
                    bIshasAcct = true;
                    return bIshasAcct;
                }
            }
        }
        return bIshasAcct;
    }

    /**
     * True only when the sync package named here is installed; a NameNotFoundException means sync
     * stays off.
     */
    private static boolean checkEnableSnoteSync(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean enableSnoteSync = false;

        try {
            pm.getApplicationInfo("com.sec.android.sCloudSyncSNote", PackageManager.GET_META_DATA);
            enableSnoteSync = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return enableSnoteSync;
    }

    private boolean isCallerSyncAdapter(Uri uri) {
        // getBooleanQueryParameter treats "false" or "0" as false and any other value as true; an
        // absent parameter gives false.
        return uri.getBooleanQueryParameter(CALLER_IS_SYNCADAPTER, false);
    }

    private ServiceConnection mDetailClientConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast to LocalBinder needs the service to run in this process, since a local
            // binder can only be cast in-process.
            DetailSnbFileOperationService.LocalBinder binder = (DetailSnbFileOperationService.LocalBinder) iBinder;
            mService = binder.getService();
            if (mService != null) {
                Log.i(TAG, "Binding successful");
            } else {
                Log.i(TAG, "Binding Failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clearing mService makes any later OperationStatus wait for a new connection.
            mService = null;
        }
    };

    /**
     * Leaves AppInfo with exactly one row holding AppName SNote by deleting existing rows before
     * inserting; if the table is missing it is created and the method runs again.
     */
    private void insertOrUpdate(Uri uri) {
        int nUriConst = m_uriMatcher.match(uri);
        SQLiteDatabase database = getSqliteDataBase(nUriConst);
        String[] listProjection = new String[] { "AppName" };
        Cursor oCursor = null;
        try {
            oCursor = database.query("AppInfo", listProjection, null, null, null, null, null);

            if (oCursor != null) {
                oCursor.moveToFirst();

                ContentValues values = new ContentValues();
                values.put("AppName", SNOTE_APPLICATION);

                if (oCursor.getCount() > 0)
                    database.delete("AppInfo", null, null);

                database.insert("AppInfo", null, values);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // create the AppInfo table when the database does not have it yet
            String strErrorMsg = e.getMessage();
            if (strErrorMsg != null && strErrorMsg.contains("no such table")) {
                m_dbFileHelper.createAppInfoTable(m_dbFileHelper.getWritableDatabase());
                insertOrUpdate(uri);
            }
        } finally {
            if (oCursor != null)
                oCursor.close();
        }
    }

    /**
     * Returns the query cursor, or null after an SQLException that is not a missing table; for a
     * missing table it creates the matching table and runs the query again.
     */
    private Cursor queryForTable(int uriConst, String strTableName, String[] listProjection, String strSelection,
            String[] strListSelectionArg, String sortValue) {
        Cursor oCursor = null;
        try {
            SQLiteDatabase database = getSqliteDataBase(uriConst);
            oCursor = database.query(strTableName, listProjection, strSelection, strListSelectionArg, null, null,
                    sortValue);
            // The traced result is the row count, which also makes the query run right away.
            SimpleTracer.end(oCursor.getCount());
        } catch (SQLException e) {
            e.printStackTrace();
            String strErrorMsg = e.getMessage();
            if (strErrorMsg != null && strErrorMsg.contains("no such table")) {
                if ("Files".equals(strTableName)) {
                    m_dbFileHelper.createSnbTable(m_dbFileHelper.getWritableDatabase());
                } else if ("FilesDetail".equals(strTableName)) {
                    m_dbFileHelper.createSnbDetailTable(m_dbFileHelper.getWritableDatabase());
                } else if ("thumbnaildb".equals(strTableName)) {
                    m_dbThumbnailHelper.createThumbnailTable(m_dbThumbnailHelper.getWritableDatabase());
                } else if ("VideoTags".equals(strTableName)) {
                    m_dbFileHelper.createVideoTable(m_dbFileHelper.getWritableDatabase());
                }
                oCursor = queryForTable(uriConst, strTableName, listProjection, strSelection, strListSelectionArg, sortValue);
            }
        }
        return oCursor;
    }

    /**
     * Checked on every call through PackageManager; insert, update, openFile and deleteFile each
     * call it.
     */
    public boolean isSPCDevice() {

        boolean ret = false;
        PackageManager pm = getContext().getPackageManager();
        if (pm.hasSystemFeature(FEATURE_SNOTE_BACKUP_FOR_SPC)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Puts the user id after the marker: with id u1, /x/S Note/A/n.snb becomes /x/S
     * Note/u1/A/n.snb, and /x/S Note/u1 and, for .snb paths, the note's parent folder are created;
     * a null path, a null id or no marker returns the path unchanged.
     */
    public String addUserIDToPath(String path) {

        String tempStr = path;
        if (m_UserAccount == null) {
            m_UserAccount = getUserIDForSPC();
        }
        if ((path != null) && (m_UserAccount != null) && path.matches(".*" + SNOTE_PATH_FOR_SPC + ".*")) {
            String[] split_path = path.split(SNOTE_PATH_FOR_SPC);
            File dir = new File(split_path[0] + SNOTE_PATH_FOR_SPC + m_UserAccount);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            // replace changes every occurrence of the marker, not only the first.
            tempStr = path.replace(SNOTE_PATH_FOR_SPC, SNOTE_PATH_FOR_SPC + m_UserAccount + "/");
            // make sub dir
            if (tempStr.endsWith(".snb")) {
                makeDirForSPC(tempStr);
            }
        }
        return tempStr;
    }

    /**
     * Creates and returns the parent folder of path by joining segments 1 to n-2: /x/S
     * Note/u1/A/n.snb gives /x/S Note/u1/A; it relies on path starting with "/" so segment 0 is
     * empty.
     */
    private String makeDirForSPC(String path) {
        String[] split_path1 = path.split("/");
        String sf = "/" + split_path1[1];
        for (int i = 2; i < (split_path1.length - 1); i++) {
            sf = sf + "/" + split_path1[i];
        }
        File f = new File(sf);
        logd(TAG, "addUserIDtoPath sf = " + sf);
        if (f.exists()) {
            logd(TAG, "addUserIDtoPath sf = exists");
        } else {
            logd(TAG, "addUserIDtoPath sf = not exists");
            f.mkdirs();
        }

        return sf;
    }

    /**
     * Moves a note into the deleted-files tree: /x/S Note/u1/A/n.snb goes to /x/S
     * Note/u1/DELETEDFILES/A/n.snb, or n(2).snb, n(3).snb and so on if taken; empty folders under
     * /x/S Note/u1 are then removed.
     */
    public void moveDeletedfile(String path) {

        String filepath = path.replace(m_UserAccount, m_UserAccount + SPC_BACKUP_PATH_FOR_DELETEDFILE);
        File file = new File(path);
        File file2 = new File(filepath);
        int fileNum = 2;

        makeDirForSPC(filepath);
        while (file2.exists()) {
            String suffix = "(" + fileNum + ")";

            fileNum = fileNum + 1;
            file2 = new File(filepath.replace(".snb", suffix + ".snb"));
        }
        file.renameTo(file2);
        // split treats the user id as a regular expression, and the prefix before its first
        // occurrence plus the id gives the user's root folder.
        String[] split_path = path.split(m_UserAccount);
        String dirPath = split_path[0] + m_UserAccount;
        cleanEmptyDirForSPC(dirPath);
    }

    /**
     * Deletes a folder tree depth-first; an empty or unreadable folder is deleted directly.
     */
    public void deleteDirForSPC(String path) {

        File dir = new File(path);

        String[] file = dir.list();
        if ((file == null) || (file.length == 0)) {

            dir.delete();
            return;
        } else {

            for (int i = 0; i < file.length; i++) {

                File delFile = new File(path + File.separator + file[i]);
                if (delFile.isDirectory()) {
                    deleteDirForSPC(path + File.separator + file[i]);
                } else {
                    delFile.delete();
                }
                logd(TAG, "deleteDir path = " + path + File.separator + file[i]);
            }

        }
        dir.delete();
    }

    /**
     * Removes empty subfolders bottom-up, cleaning each child before checking whether it is empty,
     * so a chain of empty folders goes in one pass; the starting folder is never deleted.
     */
    public void cleanEmptyDirForSPC(String path) {

        File dir = new File(path);

        String[] file = dir.list();
        if ((file == null) || (file.length == 0)) {
            return;
        } else {
            for (int i = 0; i < file.length; i++) {
                File delFile = new File(path + File.separator + file[i]);
                if (delFile.isDirectory()) {
                    cleanEmptyDirForSPC(path + File.separator + file[i]);
                    String[] checkList = delFile.list();
                    if ((checkList != null) && (checkList.length == 0)) {
                        delFile.delete();
                    }

                }
                logd(TAG, "deleteDir path = " + path + File.separator + file[i]);
            }
        }
    }

    /**
     * Deletes the folder named by segment 4 under the marker: /x/y/S Note/A/n.snb gives /x/y/S
     * Note/A; paths without the marker or with fewer than five segments after splitting are left
     * alone.
     */
    public void deleteTempDirForSPC(String path) {

        logd(TAG, "deleteTempDir path = " + path);
        String[] split_path;
        String[] split_path1;
        if (path != null) {
            if (path.matches(".*" + SNOTE_PATH_FOR_SPC + ".*")) {
                split_path = path.split(SNOTE_PATH_FOR_SPC);
                split_path1 = path.split("/");
                if (split_path1.length - 1 >= 4) {
                    String tempDirPath = split_path[0] + SNOTE_PATH_FOR_SPC + split_path1[4];
                    deleteDirForSPC(tempDirPath);
                    logd(TAG, "deleteTempDir tempDirPath = " + tempDirPath);
                }
            }
        }
    }

    /**
     * Rewrites path and name under the user folder and, for folder rows with a syncpath, creates
     * that folder; mkdir makes only the last level.
     */
    public void changePathForSPC(ContentValues values) {
        logd(TAG, "===changePathForSPC=== FIELD_PATH");
        values.put("path", addUserIDToPath(values.getAsString("path")) );
        logd(TAG, "===changePathForSPC=== FIELD_NAME");
        values.put("name", addUserIDToPath(values.getAsString("name")) );

        if (values.getAsString("IsFolder") != null) {
            if ((values.getAsString("IsFolder").equals("1"))
                    && (values.getAsString("syncpath") != null)) {
                File dir = new File(addUserIDToPath(values.getAsString("syncpath")));
                if (!dir.isDirectory()) {
                    logd(TAG, "7 changePathForSPC mkdirs = " + values.getAsString("syncpath"));
                    dir.mkdir();
                }
            }
        }

    }

    /**
     * commit writes the preference synchronously, so the id is stored before this returns.
     */
    public void setUserIDForSPC(String uID) {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        m_UserAccount = uID;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UID_FOR_SPC", uID);
        edit.commit();
    }

    public String getUserIDForSPC() {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Null until setUserIDForSPC has stored an id, in which case addUserIDToPath leaves paths
        // unchanged.
        String uID = prefs.getString("UID_FOR_SPC", null);
        return uID;
    }
	
    private void setSysScopeStatus() {
        mSysScope = new SysScope(getContext());
    }

    /**
     * Returns 2 when the SysScope client is not connected and more than 120 seconds have passed
     * since boot; otherwise the last scan result, or -1 if reading it throws.
     */
    private int checkSysScopeStatus() {
        long l = SystemClock.uptimeMillis() / 1000L;
        long ut = SystemClock.elapsedRealtime() / 1000L;
        if (ut == 0) {
        	ut = 1;
        }

        if (!this.mSysScope.isConnected()) {
            if (ut > 120) {
                return 2;
            }
        }

        try {
            isSysScopeStatus = mSysScope.getLastScanResult().getResult();
        } catch (Exception e) {
            isSysScopeStatus = NOT_SCANED;
        }

        return isSysScopeStatus;
    }		
}
