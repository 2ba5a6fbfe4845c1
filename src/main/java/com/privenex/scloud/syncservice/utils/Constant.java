/*
 * Shared switches and codes for the sync service: a logging flag tied to the ship-build check,
 * mode numbers that the service reads from its MODE extra, and result codes for zip and unzip.
 */
package com.privenex.scloud.syncservice.utils;

import android.os.Build;

public class Constant {
	
	// Debug logs are printed unless this is a product ship build.
	public static final boolean DEBUG_HIGH = !"user".equals(Build.TYPE);
	
	public static final int DETAILOP_INSERT_MODE = 1;
	public static final int DETAILOP_UPDATE_MODE = 2;
	public static final int DETAILOP_ZIP_MODE = 3;
	public static final int DETAILOP_UNZIP_MODE = 4;
	public static final int DETAILOP_DELETEDIR_MODE = 5;	
	public final static int DETAILOP_NOOP_MODE = 6;		
	
	public static final int ZIP_SUCCESS = 1;
	public static final int ZIP_FAILED = 2;
	public static final int UNZIP_SUCCESS = 3;
	public static final int UNZIP_FAILED = 4;

}
