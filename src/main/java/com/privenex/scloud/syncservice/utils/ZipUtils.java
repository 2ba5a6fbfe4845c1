/*
 * Builds and extracts .snb archives, which are handled as ordinary ZIP files. zip checks its
 * inputs, opens a ZipOutputStream and hands it to zipEntry, which walks the source tree
 * recursively and writes each regular file as an entry named relative to the source path. unzip
 * reads the entries in order, places each under the target folder, skips names that resolve
 * outside it, and copies the file bytes through unzipEntry. It returns the paths it placed.
 */
package com.privenex.scloud.syncservice.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	private static final String TAG = "SNote ZipUtils";
	private static final int BUFFER_SIZE = 1024 * 10;
	/**
	 * Entries use the DEFLATED method at level 0, so the data is stored without compression.
	 */
	private static final int COMPRESSION_LEVEL = Deflater.NO_COMPRESSION;

	/**
	 * create zip file
	 * 
	 * @param sourcePath
	 *            file source path to create ZIP
	 * @param output
	 *            file path or file name to be created. set extension '*.snb'
	 * @return void
	 * @throws Exception
	 */
	public static void zip(String sourcePath, String output) throws Exception {
		File sourceFile = new File(sourcePath);
		// A path that is neither a file nor a directory, such as a missing one, fails before the
		// output file is created.
		if (!sourceFile.isFile() && !sourceFile.isDirectory())
			throw new Exception("File not Found : " + sourceFile.getPath());
		int len = output.length();
		// Compares the last three characters ignoring case, so "a.SNB" passes; an output shorter
		// than three characters makes substring throw.
		if (!output.substring(len - 3, len).equalsIgnoreCase("snb")) // check whether extension is 'snb'
			throw new Exception("Invalid file name " + output);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;
		File outfile = new File(output);
		try {
			fos = new FileOutputStream(outfile);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(COMPRESSION_LEVEL);
			zipEntry(sourceFile, sourcePath, zos);
			// finish writes the ZIP central directory; without it the archive cannot be read.
			zos.finish();
		} finally {
			// Closing the outermost stream first flushes buffered bytes down to the file; the
			// later closes act on streams that are already closed.
			if (zos != null) {
				zos.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * add entry to zip output stream
	 * 
	 * @param sourceFile
	 *            file to be zipped
	 * @param sourcePath
	 *            file source path
	 * @param zos
	 *            ZipOutputStream
	 * @return void
	 * @throws Exception
	 */
	private static void zipEntry(File sourceFile, String sourcePath,
			ZipOutputStream zos) throws Exception {
		if (sourceFile.isDirectory()) {
			File[] fileArray = sourceFile.listFiles();
			for (int i = 0; i < fileArray.length; i++) {
				zipEntry(fileArray[i], sourcePath, zos); // recursion
			}
		} else {
			BufferedInputStream bis = null;
			try {
				String sFilePath = sourceFile.getPath();
				// Example: sourcePath "/d/x" and file "/d/x/sub/p.txt" give entry name
				// "/sub/p.txt"; directories add no entries, so empty folders are not kept.
				String zipEntryName = sFilePath.substring(sourcePath.length(),
						sFilePath.length());
				bis = new BufferedInputStream(new FileInputStream(sourceFile));
				ZipEntry zentry = new ZipEntry(zipEntryName);
				// Keeps the file's modification time in the entry.
				zentry.setTime(sourceFile.lastModified());
				zos.putNextEntry(zentry);
				byte[] buffer = new byte[BUFFER_SIZE];
				int cnt = 0;
				while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
					zos.write(buffer, 0, cnt);
				}
				zos.closeEntry();
			} finally {
				if (bis != null) {
					bis.close();
				}
			}
		}
	}
	
	/**
	 * Extracts zipFile to the targetDir.
	 * feature : 
	 * 1. To write extracted files to targetDir specified
	 * 2. To create directory tree, if required
	 * 3. Returns a list of Absolute File paths of extracted files as an Array.
	 * @param zipFile : file to be unzipped.
	 * @param targetDir : Target Directory for the extracted files.
	 * @param fileNameToLowerCase : if "true", file names are saved as lower-case.
	 * @return ArrayList<String> : Returns the extracted file paths as a list
	 * @throws Exception : throws the exception
	 */
	public static ArrayList<String> unzip(File zipFile, File targetDir, boolean fileNameToLowerCase) throws Exception {

		FileInputStream fis = null;
		ZipInputStream zis = null;
		ArrayList<String> oDetailFiles = new ArrayList<String>();
		ZipEntry zentry = null;
		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);

			while ((zentry = zis.getNextEntry()) != null) {
				String fileNameToUnzip;
				if (fileNameToLowerCase) // convert into lower case alone
				{
					fileNameToUnzip = zentry.getName().toLowerCase();
				} else {
					fileNameToUnzip = zentry.getName();
				}
				// The name is resolved against targetDir, so "sub/p.txt" maps to
				// targetDir/sub/p.txt.
				File targetFile = new File(targetDir, fileNameToUnzip);
				// skip entries that would be written outside the target directory
				if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					// The separator is appended before the prefix test so that a sibling such as
					// "/t/outX" does not pass as inside "/t/out"; skipped entries are left out of
					// the returned list.
					continue;
				}
				// The path is recorded before any data is written; a failed copy throws, so no list
				// is returned.
				oDetailFiles.add(targetFile.getAbsolutePath());
				if (zentry.isDirectory()) { // if the entry is directory, make directory
					targetFile.getAbsoluteFile().mkdir();
				} else {
					// mkdirs creates every missing parent, as zip writes no directory entries.
					targetFile.getParentFile().mkdirs(); // unzipping
					unzipEntry(zis, targetFile);
				}
			}
			return oDetailFiles;
		} finally {
			// Closing the ZipInputStream also closes the FileInputStream under it, so the second
			// close has nothing left to do.
			if (zis != null)
				zis.close();
			if (fis != null)
				fis.close();
		}
	}
	
	/**
	 * Extract zip file to the directory given
	 * 
	 * @param zis : ZipInputStream
	 * @param targetFile : file path to extract to
	 * 
	 * @return File
	 * 
	 * @throws Exception
	 * 
	 */
	static File unzipEntry(ZipInputStream zis, File targetFile) throws Exception {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			// read returns -1 at the end of the current entry, not at the end of the archive, so
			// only this entry's bytes are copied.
			while ((len = zis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			// Errors are logged and rethrown, so unzip stops and its caller sees the failure.
			Log.d(TAG,"UNZIP_ENTRY_EXCEPTION : " + e.toString());
			throw e;
		} finally {
			if (fos != null)
				fos.close();
		}
		return targetFile;
	}
}
