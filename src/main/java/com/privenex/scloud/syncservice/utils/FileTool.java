/*
 * File helpers for the sync service: getMessageDigest produces an uppercase hex MD5 of a file, and
 * isSameFile compares it with an expected checksum. writeToFile copies a stream into a file,
 * creating the parent folders. Both I/O methods reuse static buffers and are static synchronized,
 * so they lock on the class and never run concurrently.
 */
package com.privenex.scloud.syncservice.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileTool {
	private static final String TAG = "FileTool";

	private final static boolean debug = true;

	private static MessageDigest mMessageDigest = null;
	private static byte[] mBytes = new byte[8192];
	private static byte[] mFileBuffer = new byte[1024 * 1024];

	public static synchronized String getMessageDigest(String filepath) throws IOException, NoSuchAlgorithmException {

		// The digest object is created once and reset on later calls so that no state carries over
		// from the previous file.
		if (mMessageDigest == null) {
			mMessageDigest = MessageDigest.getInstance("MD5");
		} else {
			mMessageDigest.reset();
		}

		FileInputStream fis = new FileInputStream(filepath);
		int len;

		try {
			while ((len = fis.read(mBytes)) > 0) {
				mMessageDigest.update(mBytes, 0, len);
			}
		} finally {
			fis.close();
		}

		byte[] md5Data = mMessageDigest.digest();

		StringBuilder UniqueID = new StringBuilder();
		int bHex;
		for (int i = 0; i < md5Data.length; i++) {
			// Masking gives 0 to 255; values up to 0xF get a leading zero, so byte 0x0A becomes
			// "0a" and every byte adds exactly two characters.
			bHex = md5Data[i] & 0xFF;
			if (bHex <= 0xF) {
				UniqueID.append("0");
			}
			UniqueID.append(Integer.toHexString(bHex));
		}
		// The result is 32 uppercase hex characters.
		return UniqueID.toString().toUpperCase();
	}

	/**
	 * return whether the MD5 of the file at filepath equals checkSum
	 * 
	 * @param filepath
	 * @param checkSum
	 */
	public static boolean isSameFile(String filepath, String checkSum) {

		try {
			String UniqueID = getMessageDigest(filepath);
			// Case-sensitive comparison, so checkSum must also be uppercase hex; any I/O or
			// algorithm failure counts as a mismatch.
			if (UniqueID.equals(checkSum)) {
				return true;
			} else {
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized void writeToFile(InputStream inputStream, String filepath) throws IOException {
		try {
			int read = -1;
			// Example: "/a/b/c.txt" gives fileName "c.txt" and folderPath "/a/b/".
			String[] split = filepath.split("/");

			String fileName = split[split.length - 1];
			String folderPath = filepath.substring(0, filepath.length() - fileName.length());

			File file = new File(folderPath);

			if (!file.exists()) {
				logd(TAG, "Creating folder : " + folderPath);
				// A false result from mkdirs becomes an IOException, so the caller never writes
				// into a missing folder.
				boolean result = file.mkdirs();
				if (!result) {
					logd(TAG, "writeToFile(): Can not create directory. ");
					throw new IOException();
				}
			}

			FileOutputStream fileOpStream = new FileOutputStream(filepath);

			// Copies in chunks of up to 1 MB until read returns 0 or -1.
			try {
				while ((read = inputStream.read(mFileBuffer)) > 0) {
					fileOpStream.write(mFileBuffer, 0, read);
				}
			} finally {
				fileOpStream.close();
			}

		} catch (IOException e) {
			logd(TAG, "writeToFile(): IO Exception ");
			// Rethrown after logging, so callers still see the failure.
			throw e;
		}

	}

	public static void logd(String tag, String string) {
		if (debug) {
			Log.i(tag, string);
		}
	}
}
