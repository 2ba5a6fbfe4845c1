/*
 * Checks the archive rules that the S Note sync services depend on, using the temp folder, app,
 * resolver, DETAILS table and file helpers inherited from SNoteHost. The ZipUtils tests zip a
 * folder and unzip it again, make an entry impossible to write, and feed in an entry that climbs
 * out of the target. The service tests send intents to DetailSnbFileOperationService and
 * CreateDetailSnbFileTableService, then inspect the files on disk and the rows in DETAILS. The
 * last test checks FileTool's digest string and the comparison built on it.
 */
package com.privenex.scloud.syncservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.privenex.provider.SNoteHost;
import com.privenex.scloud.syncservice.utils.FileTool;
import com.privenex.scloud.syncservice.utils.ZipUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules that the archive jobs rest on: ZipUtils, the services' extract folder, FileTool. */
public class SyncServiceRulesTest extends SNoteHost {

    /**
     * Rebuilt before every test, so all deleteExtracted calls in one test share one service
     * instance and its state.
     */
    private ServiceController<DetailSnbFileOperationService> operations;

    @Before
    public void operationService() {
        operations = Robolectric.buildService(DetailSnbFileOperationService.class).create();
    }

    @Test
    public void zipRoundTripKeepsEntriesAndContents() throws Exception {
        File source = tmp.newFolder("memo");
        write(new File(source, "page.xml"), "<page/>");
        write(new File(source, "media/a.jpg"), "jpg");
        write(new File(source, "media/voice/b.amr"), "amr");
        File archive = new File(tmp.getRoot(), "memo.snb");
        ZipUtils.zip(source.getPath(), archive.getPath());

        File target = tmp.newFolder("out");
        // Three files go in and three paths come back, each absolute, including the entry nested
        // under media.
        List<String> placed = ZipUtils.unzip(archive, target, false);
        assertEquals(3, placed.size());
        assertTrue(placed.contains(new File(target, "media/a.jpg").getAbsolutePath()));
        assertEquals("<page/>", read(new File(target, "page.xml")));
        assertEquals("jpg", read(new File(target, "media/a.jpg")));
        assertEquals("amr", read(new File(target, "media/voice/b.amr")));
    }

    @Test
    public void unzipFailsWhenAnEntryCannotBeWritten() throws Exception {
        File archive = zip(new File(tmp.getRoot(), "memo.snb"), "page.xml", "<page/>");
        File target = tmp.newFolder("out");
        // A directory occupies the name of the only entry, so writing it fails and unzip must
        // throw rather than return a partial list.
        new File(target, "page.xml").mkdir();
        assertThrows(Exception.class, () -> ZipUtils.unzip(archive, target, false));
    }

    @Test
    public void unzipSkipsEntriesThatWouldLandOutsideTheTarget() throws Exception {
        // The zip helper takes name and content pairs, so this archive holds two entries;
        // "../escaped.txt" would resolve into the temp root beside target.
        File archive = zip(new File(tmp.getRoot(), "evil.snb"), "../escaped.txt", "x", "ok.txt", "y");
        File target = tmp.newFolder("target");
        // Only the entry that stays inside target is written and reported.
        assertEquals(List.of(new File(target, "ok.txt").getAbsolutePath()), ZipUtils.unzip(archive, target, false));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    /** Starts the operation service, one instance for the test, to delete an archive's extract folder. */
    private boolean deleteExtracted(String snbPath) {
        Intent intent = new Intent(app, DetailSnbFileOperationService.class);
        intent.putExtra("MODE", 5);
        intent.putExtra("SNBFILEPATH", snbPath);
        // The arguments are start flags 0 and start id 1.
        operations.withIntent(intent).startCommand(0, 1);
        // Success is read from the service's static error flag after the command runs, not from a
        // return value.
        return !DetailSnbFileOperationService.mError;
    }

    @Test
    public void operationServiceAcceptsOnlySnbPathsUnderSNoteInsideItsFolder() throws Exception {
        // The extract folder for memo.snb is the files directory's "memo" folder; a same-named
        // folder one level up must never be touched.
        File extracted = write(new File(app.getFilesDir(), "memo/page.xml"), "x").getParentFile();
        File sibling = write(new File(app.getFilesDir().getParentFile(), "memo/keep.txt"), "x");

        // Each of these is refused: the wrong extension, a folder other than S Note, and a ".."
        // that leaves S Note. None of them deletes anything.
        assertFalse(deleteExtracted("/sdcard/S Note/memo.txt"));
        assertFalse(deleteExtracted("/sdcard/Notes/memo.snb"));
        assertFalse(deleteExtracted("/sdcard/S Note/../memo.snb"));
        assertTrue(extracted.exists());
        assertTrue(sibling.exists());
        // A plain path under S Note is accepted and removes only the extract folder.
        assertTrue(deleteExtracted("/sdcard/S Note/memo.snb"));
        assertFalse(extracted.exists());
        // After the folder is recreated, a refused request must report failure again, so an
        // earlier success does not carry over.
        write(new File(extracted, "page.xml"), "x");
        assertFalse(deleteExtracted("/sdcard/Notes/memo.snb"));
        assertTrue(extracted.exists());
    }

    @Test
    public void tableServiceRefusesAnArchiveWhoseFolderResolvesOutsideItsOwn() throws Exception {
        // The S Note folder must really exist so that the ".." steps resolve on disk, landing the
        // archive in the temp root.
        new File(tmp.getRoot(), "a/S Note").mkdirs();
        File archive = zip(new File(tmp.getRoot(), "a/S Note/../../escape.snb"), "page.xml", "x");
        Intent intent = new Intent(app, CreateDetailSnbFileTableService.class);
        intent.putExtra("MODE", 1);
        intent.putExtra("SNBFILEPATH", archive.getPath());
        run(() -> app.startService(intent));
        // The refused archive leaves no folder beside the files directory and no rows in DETAILS.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape").exists());
        assertEquals(0, resolver.query(DETAILS, null, null, null, null).getCount());
    }

    @Test
    public void tableServiceTakesRequestsInTurnEachWithItsOwnArchive() throws Exception {
        ServiceController<CreateDetailSnbFileTableService> service = Robolectric.buildService(CreateDetailSnbFileTableService.class).create();
        // c.snb sits under Notes rather than S Note, so key 3 is expected to produce no rows.
        String[] archives = { "S Note/a.snb", "S Note/b.snb", "Notes/c.snb" };
        List<Intent> intents = new ArrayList<>();
        for (int key = 1; key <= archives.length; key++) {
            File archive = zip(new File(tmp.getRoot(), archives[key - 1]), "page" + key + ".xml", "" + key);
            Intent intent = new Intent(app, CreateDetailSnbFileTableService.class);
            intent.putExtra("MODE", 1);
            intent.putExtra("SNBKEY", key);
            intent.putExtra("SNBFILEPATH", archive.getPath());
            intents.add(intent);
        }
        // All three commands go to the same service instance; the table is read only after the
        // helper returns.
        awaitThreadsOf(() -> intents.forEach(intent -> service.withIntent(intent).startCommand(0, 1)));
        List<String> rows = new ArrayList<>();
        // Sorting by snb_id makes the row order follow the request keys.
        try (Cursor cursor = resolver.query(DETAILS, null, null, null, "snb_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(cursor.getColumnIndexOrThrow("snb_id")) + " "
                        + new File(cursor.getString(cursor.getColumnIndexOrThrow("path"))).getName());
            }
        }
        // Each key is paired with its own page file, so requests did not mix archives, and the
        // third was refused.
        assertEquals(List.of("1 page1.xml", "2 page2.xml"), rows);
    }

    @Test
    public void messageDigestIsUppercaseHexMd5AndIsSameFileComparesWithIt() throws Exception {
        File empty = write(new File(tmp.getRoot(), "empty"), "");
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", FileTool.getMessageDigest(empty.getPath()));
        File hello = write(new File(tmp.getRoot(), "hello"), "hello");
        assertEquals("5D41402ABC4B2A76B9719D911017C592", FileTool.getMessageDigest(hello.getPath()));
        // The comparison matches a file against the uppercase digest string returned above.
        assertTrue(FileTool.isSameFile(hello.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        assertFalse(FileTool.isSameFile(empty.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        // A missing file never matches, even against the empty file's digest.
        assertFalse(FileTool.isSameFile(new File(tmp.getRoot(), "missing").getPath(), "D41D8CD98F00B204E9800998ECF8427E"));
    }
}
