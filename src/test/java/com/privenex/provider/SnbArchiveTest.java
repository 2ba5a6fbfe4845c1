/*
 * Tests the provider's file operations and sync handling with real files under a temporary folder.
 * open() builds an operation uri with filename and privatekey parameters and calls
 * openFileDescriptor through SNoteHost.run, which drives the services the provider starts and
 * binds while the call runs on another thread; insert() goes through run for the same reason.
 * Archives are written with zip() and checked through the folder the provider extracts into the
 * app files dir, or through the detail table via details(). Sync tests call syncOn() first so the
 * package and account checks pass, and adapter() marks a uri as coming from the sync adapter.
 */
package com.privenex.provider;

import static com.privenex.provider.SNoteProviderTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.privenex.content.SNoteContentSpec.Provider;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipFile;

/** .snb archives, the detail table, sync-adapter calls and the SPC device, through the provider. */
public class SnbArchiveTest extends SNoteHost {

    /**
     * root sits inside the per-test temporary folder, so the archives and folders a test writes
     * are removed after it.
     */
    private String root;
    private File snb;

    @Before
    public void folder() {
        root = tmp.getRoot() + "/S Note";
        snb = new File(root, "memo.snb");
    }

    private ParcelFileDescriptor open(String operationUri, String filename) throws Exception {
        Uri uri = Uri.parse(operationUri).buildUpon()
                .appendQueryParameter("filename", filename).appendQueryParameter("privatekey", "k").build();
        // Returns the descriptor that openFileDescriptor gives; failures reach the caller wrapped
        // in ExecutionException by FutureTask.
        return run(() -> resolver.openFileDescriptor(uri, "rw"));
    }

    private static Uri adapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    private long insert(Uri uri, ContentValues values) throws Exception {
        // Goes through run because a synced insert starts services, then parses the new id from
        // the last path segment.
        return Long.parseLong(run(() -> resolver.insert(uri, values)).getLastPathSegment());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Formats the digest as 32 uppercase hex digits with leading zeros, the form the checksum
        // column is compared against.
        return String.format("%032X", new BigInteger(1, digest));
    }

    /** The detail rows by file name: checksum, dirty, deleted. */
    private Map<String, String> details() {
        // TreeMap keeps the rows ordered, and each row is keyed by its file name without the
        // folder, so the Map.of comparisons ignore paths.
        Map<String, String> rows = new TreeMap<>();
        try (Cursor cursor = resolver.query(DETAILS, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(new File(cursor.getString(cursor.getColumnIndexOrThrow("path"))).getName(),
                        cursor.getString(cursor.getColumnIndexOrThrow("checksum")) + " dirty "
                                + cursor.getInt(cursor.getColumnIndexOrThrow("dirty")) + " deleted "
                                + cursor.getInt(cursor.getColumnIndexOrThrow("deleted")));
            }
        }
        return rows;
    }

    @Test
    public void openCreateAndDeleteTmpWorkOnTheExtractedFolder() throws Exception {
        zip(snb, "page.xml", "<page/>");
        ContentValues values = note(snb.getPath(), root, 0);
        values.put("sync1", "k");
        resolver.insert(FILES, values);
        // The archive memo.snb extracts into a folder named memo under the app files dir.
        File extracted = new File(app.getFilesDir(), "memo");

        open(Provider.URI_OPENSNB, snb.getPath());
        assertEquals("<page/>", read(new File(extracted, "page.xml")));
        // A file added to the extracted folder must end up in the archive that create writes.
        write(new File(extracted, "added.txt"), "new");
        open(Provider.URI_CREATESNB, snb.getPath());
        // Create rewrites the archive from the folder and then removes the folder.
        assertFalse(extracted.exists());
        Set<String> entries = new HashSet<>();
        try (ZipFile archive = new ZipFile(snb)) {
            // Entry names are compared without a leading slash, so either form of name passes.
            Collections.list(archive.entries()).forEach(entry -> entries.add(entry.getName().replaceFirst("^/", "")));
        }
        assertEquals(Set.of("page.xml", "added.txt"), entries);

        open(Provider.URI_OPENSNB, snb.getPath());
        assertTrue(new File(extracted, "added.txt").exists());
        // Delete-tmp removes the extracted folder left by the second open.
        open(Provider.URI_DELETETMP, snb.getPath());
        assertFalse(extracted.exists());
    }

    @Test
    public void openSnbNeedsNoSyncedRowAndFailsForAMissingArchive() throws Exception {
        zip(snb, "page.xml", "<page/>");
        // No Files row exists for this archive, yet open still extracts it.
        open(Provider.URI_OPENSNB, snb.getPath());
        assertEquals("<page/>", read(new File(app.getFilesDir(), "memo/page.xml")));
        // The exception thrown on the worker thread arrives wrapped by FutureTask.get, so its
        // cause is checked.
        Exception failed = assertThrows(ExecutionException.class, () -> open(Provider.URI_OPENSNB, root + "/missing.snb"));
        assertTrue(failed.getCause() instanceof FileNotFoundException);
    }

    @Test
    public void detailFilesAreOpenedWritableAndDeleted() throws Exception {
        File detail = new File(app.getFilesDir(), "memo/image.jpg");
        // The detail uri opens a file that did not exist yet for writing, and the written bytes
        // are read back directly.
        try (ParcelFileDescriptor fd = open(Provider.URI_FILE_DETAIL, detail.getPath());
                FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write("jpg".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("jpg", read(detail));
        assertNull(open(Provider.URI_DELETEDETAIL, detail.getPath()));
        assertFalse(detail.exists());

        // A path outside the app files dir is refused by both detail operations with
        // FileNotFoundException, and the file keeps its text.
        File other = write(new File(tmp.getRoot(), "other.txt"), "keep");
        for (String operation : new String[] { Provider.URI_FILE_DETAIL, Provider.URI_DELETEDETAIL }) {
            Uri uri = Uri.parse(operation).buildUpon().appendQueryParameter("filename", other.getPath()).build();
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        }
        assertEquals("keep", read(other));

        // Without a filename parameter the call is refused with UnsupportedOperationException.
        Uri noName = Uri.parse(Provider.URI_OPENSNB + "?privatekey=k");
        assertThrows(UnsupportedOperationException.class, () -> resolver.openFileDescriptor(noName, "rw"));
    }

    @Test
    public void syncedNoteKeepsADetailRowPerFileAndReconcilesOnUpdate() throws Exception {
        syncOn();
        zip(snb, "same.txt", "same", "changed.txt", "old", "removed.txt", "gone");
        ContentValues values = note(snb.getPath(), root, 0);
        values.put("account_type", OSP);
        long id = insert(FILES, values);
        // A synced insert records one detail row per archive entry with its MD5 checksum, dirty
        // and not deleted.
        assertEquals(Map.of("same.txt", md5("same") + " dirty 1 deleted 0",
                "changed.txt", md5("old") + " dirty 1 deleted 0",
                "removed.txt", md5("gone") + " dirty 1 deleted 0"), details());

        // The new archive keeps same.txt, changes changed.txt, drops removed.txt, and adds
        // added.txt and a directory entry.
        zip(snb, "media/", "", "same.txt", "same", "changed.txt", "new", "added.txt", "add");
        ContentValues synced = new ContentValues();
        synced.put("sync1", "key");
        // Setting sync1 reconciles the details: an unchanged checksum turns clean, a changed one
        // takes the new checksum and stays dirty, a dropped file is marked deleted, a new one gets
        // a dirty row, and the directory entry gets none.
        assertEquals(1, (int) run(() -> resolver.update(Uri.withAppendedPath(FILES, "" + id), synced, null, null)));
        assertEquals(Map.of("same.txt", md5("same") + " dirty 0 deleted 0",
                "changed.txt", md5("new") + " dirty 1 deleted 0",
                "removed.txt", md5("gone") + " dirty 1 deleted 1",
                "added.txt", md5("add") + " dirty 1 deleted 0"), details());
    }

    @Test
    public void syncedInsertWithoutAFolderPathIsStored() throws Exception {
        syncOn();
        zip(snb, "page.xml", "<page/>");
        ContentValues values = note(snb.getPath(), root, 0);
        // No FolderPath is given; the row is still stored and listed.
        values.remove("FolderPath");
        values.put("account_type", OSP);
        insert(FILES, values);
        assertEquals(List.of("memo.snb"), column(resolver.query(FILES, null, null, null, null), "name"));
    }

    @Test
    public void syncAdapterInsertOfATakenPathIsRenamed() throws Exception {
        syncOn();
        resolver.insert(FILES, note(snb.getPath(), root, 0));
        ContentValues remote = new ContentValues();
        remote.put("syncpath", snb.getPath());
        remote.put("syncname", "memo.snb");
        remote.put("account_type", OSP);
        remote.put("IsFolder", 0);
        // The adapter's syncpath equals a path already in Files, so the new row is named
        // memo_1.snb in the same folder.
        insert(adapter(FILES), remote);
        assertEquals(List.of("memo.snb", "memo_1.snb"), column(resolver.query(FILES, null, null, null, "_id"), "name"));
        assertEquals(root + "/memo_1.snb", column(resolver.query(FILES, null, null, null, "_id"), "path").get(1));
    }

    @Test
    public void syncAdapterUpdateAppliesOnlyANewerSync2() throws Exception {
        syncOn();
        ContentValues remote = new ContentValues();
        remote.put("syncpath", snb.getPath());
        remote.put("syncname", "memo.snb");
        remote.put("account_type", OSP);
        remote.put("IsFolder", 0);
        remote.put("sync2", 200);
        // The row uri carries both the adapter flag and the account type, and the updates below
        // are sent with both.
        Uri row = adapter(Uri.withAppendedPath(FILES, "" + insert(adapter(FILES), remote))).buildUpon()
                .appendQueryParameter("account_type", OSP).build();

        ContentValues older = new ContentValues();
        older.put("sync2", 100);
        older.put("name", "older.snb");
        // sync2 100 is older than the stored 200, so nothing changes; 300 is newer and is applied.
        assertEquals(0, resolver.update(row, older, null, null));
        ContentValues newer = new ContentValues();
        newer.put("sync2", 300);
        newer.put("name", "newer.snb");
        assertEquals(1, resolver.update(row, newer, null, null));
        assertEquals(List.of("newer.snb"), column(resolver.query(FILES, null, null, null, null), "name"));
    }

    @Test
    public void syncAdapterDeleteRemovesANoteFileButKeepsAFolderWithLiveChildren() throws Exception {
        syncOn();
        long folder = insert(FILES, note(root, tmp.getRoot().getPath(), 1));
        long memo = insert(FILES, note(snb.getPath(), root, 0));
        write(snb, "archive");

        // The folder still has a live child, so the adapter delete removes nothing.
        assertEquals(0, resolver.delete(adapter(Uri.withAppendedPath(FILES, "" + folder)), null, null));
        // Deleting the note row also removes its archive on disk, leaving only the folder row.
        assertEquals(1, resolver.delete(adapter(Uri.withAppendedPath(FILES, "" + memo)), null, null));
        assertFalse(snb.exists());
        assertEquals(List.of(root), column(resolver.query(FILES, null, null, null, null), "path"));
    }

    @Test
    public void spcDeviceKeepsNotesUnderTheAccountAndMovesDeletedOnes() throws Exception {
        // With the SPC feature set, an insert with an account name moves the path into a folder
        // named after the account and creates that folder.
        shadowOf(app.getPackageManager()).setSystemFeature(SNoteProvider.FEATURE_SNOTE_BACKUP_FOR_SPC, true);
        syncOn();
        ContentValues values = note(snb.getPath(), root, 0);
        values.put("account_name", "alice");
        long id = insert(FILES, values);
        File stored = new File(root, "alice/memo.snb");
        assertEquals(List.of(stored.getPath()), column(resolver.query(FILES, null, null, null, null), "path"));
        assertTrue(stored.getParentFile().isDirectory());

        write(stored, "archive");
        // An adapter delete then moves the archive into the account's DELETEDFILES folder with its
        // contents intact.
        resolver.delete(adapter(Uri.withAppendedPath(FILES, "" + id)), null, null);
        assertFalse(stored.exists());
        File moved = new File(root, "alice/DELETEDFILES/memo.snb");
        assertEquals("archive", read(moved));
    }
}
