/*
 * Cursor readers that return a fallback when a column is absent ("" for strings, -1 for numbers)
 * instead of failing, plus a recursive directory delete.
 */
package com.privenex.scloud.syncservice.utils;

import android.database.Cursor;

import java.io.File;

public class Util {
	
	public static String getValueString(Cursor c, String column)
	{
		int idx;
		idx = c.getColumnIndex(column);
		if(idx == -1)
				return "";
		else
		return c.getString(idx);
	}

	public static Long getValueLong(Cursor c, String column)
	{
		int idx;
		idx = c.getColumnIndex(column);
		if(idx == -1)
				return -1L;
		else
		return c.getLong(idx);
	}

	public static Integer getValueInt(Cursor c, String column)
	{
		int idx;
		idx = c.getColumnIndex(column);
		if(idx == -1)
				return -1;
		else
		return c.getInt(idx);
	}
	
	public static int deleteDIR(String oDir)
	{
		int ret = 0;
		// Deletes the children depth-first so the directory is empty before its own delete.
		File fileDir = new File(oDir);

		if (fileDir != null && fileDir.exists()) {
			File[] fileList = fileDir.listFiles();
			if (fileList != null && fileList.length != 0) {
				for (File file : fileList) {
					if (file.isDirectory()) {
						deleteDIR(file.getAbsolutePath());
					} else {
						file.delete();
					}					
				}
			}
			fileDir.delete();
			// Returns 1 whenever the path existed, even if some delete calls failed, and 0 when it
			// did not exist.
			ret = 1;
		}

		return ret;
	}


}
