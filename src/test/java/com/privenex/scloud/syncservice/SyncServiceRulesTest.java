package com.privenex.scloud.syncservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privenex.provider.SNoteHost;
import com.privenex.scloud.syncservice.utils.FileTool;
import com.privenex.scloud.syncservice.utils.ZipUtils;

import org.junit.Test;

import java.io.File;
import java.util.List;

/** The rules that the archive jobs rest on: ZipUtils, the services' extract folder, FileTool. */
public class SyncServiceRulesTest extends SNoteHost {

    @Test
    public void zipRoundTripKeepsEntriesAndContents() throws Exception {
        File source = tmp.newFolder("memo");
        write(new File(source, "page.xml"), "<page/>");
        write(new File(source, "media/a.jpg"), "jpg");
        File archive = new File(tmp.getRoot(), "memo.snb");
        ZipUtils.zip(source.getPath(), archive.getPath());

        File target = tmp.newFolder("out");
        List<String> placed = ZipUtils.unzip(archive, target, false);
        assertEquals(2, placed.size());
        assertTrue(placed.contains(new File(target, "media/a.jpg").getAbsolutePath()));
        assertEquals("<page/>", read(new File(target, "page.xml")));
        assertEquals("jpg", read(new File(target, "media/a.jpg")));
    }

    @Test
    public void unzipSkipsEntriesThatWouldLandOutsideTheTarget() throws Exception {
        File archive = zip(new File(tmp.getRoot(), "evil.snb"), "../escaped.txt", "x", "ok.txt", "y");
        File target = tmp.newFolder("target");
        assertEquals(List.of(new File(target, "ok.txt").getAbsolutePath()), ZipUtils.unzip(archive, target, false));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    /** Starts the operation service to delete the extract folder of an archive path. */
    private boolean deleteExtracted(String snbPath) throws Exception {
        Intent intent = new Intent(app, DetailSnbFileOperationService.class);
        intent.putExtra("MODE", 5);
        intent.putExtra("SNBFILEPATH", snbPath);
        run(() -> app.startService(intent));
        return !DetailSnbFileOperationService.mError;
    }

    @Test
    public void operationServiceAcceptsOnlySnbPathsUnderSNoteInsideItsFolder() throws Exception {
        File extracted = write(new File(app.getFilesDir(), "memo/page.xml"), "x").getParentFile();
        File sibling = write(new File(app.getFilesDir().getParentFile(), "memo/keep.txt"), "x");

        assertFalse(deleteExtracted("/sdcard/S Note/memo.txt"));
        assertFalse(deleteExtracted("/sdcard/Notes/memo.snb"));
        assertFalse(deleteExtracted("/sdcard/S Note/../memo.snb"));
        assertTrue(extracted.exists());
        assertTrue(sibling.exists());
        assertTrue(deleteExtracted("/sdcard/S Note/memo.snb"));
        assertFalse(extracted.exists());
    }

    @Test
    public void tableServiceRefusesAnArchiveWhoseFolderResolvesOutsideItsOwn() throws Exception {
        new File(tmp.getRoot(), "a/S Note").mkdirs();
        File archive = zip(new File(tmp.getRoot(), "a/S Note/../../escape.snb"), "page.xml", "x");
        Intent intent = new Intent(app, CreateDetailSnbFileTableService.class);
        intent.putExtra("MODE", 1);
        intent.putExtra("SNBFILEPATH", archive.getPath());
        run(() -> app.startService(intent));
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape").exists());
        assertEquals(0, resolver.query(DETAILS, null, null, null, null).getCount());
    }

    @Test
    public void messageDigestIsUppercaseHexMd5AndIsSameFileComparesWithIt() throws Exception {
        File empty = write(new File(tmp.getRoot(), "empty"), "");
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", FileTool.getMessageDigest(empty.getPath()));
        File hello = write(new File(tmp.getRoot(), "hello"), "hello");
        assertEquals("5D41402ABC4B2A76B9719D911017C592", FileTool.getMessageDigest(hello.getPath()));
        assertTrue(FileTool.isSameFile(hello.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        assertFalse(FileTool.isSameFile(empty.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        assertFalse(FileTool.isSameFile(new File(tmp.getRoot(), "missing").getPath(), "D41D8CD98F00B204E9800998ECF8427E"));
    }
}
