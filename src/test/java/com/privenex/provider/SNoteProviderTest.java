/*
 * Exercises SNoteProvider's CRUD paths through the ContentResolver: the Files table with its id,
 * account and alternate uris, the separate thumbnail database, file details, video tags, appInfo,
 * the init reset, debug tracing and error handling. Each test inserts through the resolver, then
 * reads back with column() or names(), which list one column in query order and close the cursor.
 * column() is static and package-visible so the other test classes here reuse it. Every test
 * starts from SNoteHost.restart(), which closes the database helpers and clears the provider's
 * static fields.
 */
package com.privenex.provider;

import static com.privenex.content.SNoteContentHelper.GET_CHILD;
import static com.privenex.content.SNoteContentHelper.SORT_NAME;
import static com.privenex.content.SNoteContentHelper.buildQuery;
import static com.privenex.content.SNoteContentHelper.buildSortQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.privenex.content.SNoteContentSpec.Provider;
import com.privenex.database.FileDBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class SNoteProviderTest extends SNoteHost {

    /**
     * Parent path shared by the rows; it matters only where buildQuery matches FolderPath against
     * it.
     */
    static final String ROOT = "/storage/sdcard0/S Note";

    /** The values of one column, in the order the query gives. */
    static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws when the cursor lacks the column, so a wrong name fails
            // the test instead of collecting nulls.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        // Closing inside the helper lets callers pass resolver.query directly; a null cursor would
        // fail here, which is why the null case is asserted without it.
        cursor.close();
        return values;
    }

    private List<String> names(Uri uri, String where, String... args) {
        // Sorting by name puts folders first, so Sub precedes a.snb and b.snb in the first test.
        return column(resolver.query(uri, null, where, args, buildSortQuery(SORT_NAME, 0, 0)), "name");
    }

    private long id(Uri inserted) {
        // The inserted uri ends in the row id; a refused insert yields -1 here, as
        // thumbnailFilePathIsUnique expects.
        return Long.parseLong(inserted.getLastPathSegment());
    }

    @Test
    public void filesTableListsUpdatesAndDeletes() {
        resolver.insert(FILES, note(ROOT + "/Work", ROOT, 1));
        resolver.insert(FILES, note(ROOT + "/Work/b.snb", ROOT + "/Work", 0));
        resolver.insert(FILES, note(ROOT + "/Work/a.snb", ROOT + "/Work", 0));
        resolver.insert(FILES, note(ROOT + "/Work/Sub", ROOT + "/Work", 1));
        String children = buildQuery(GET_CHILD, ROOT + "/Work");
        assertEquals(List.of("Sub", "a.snb", "b.snb"), names(FILES, children));

        ContentValues rename = new ContentValues();
        rename.put("name", "c.snb");
        // Update and delete by path each touch one row and return that count; the listing then
        // shows the rename and the removal.
        assertEquals(1, resolver.update(FILES, rename, "path = ?", new String[] { ROOT + "/Work/a.snb" }));
        assertEquals(1, resolver.delete(FILES, "path = ?", new String[] { ROOT + "/Work/b.snb" }));
        assertEquals(List.of("Sub", "c.snb"), names(FILES, children));
    }

    @Test
    public void fileMgrIdReachesOneRow() {
        resolver.insert(FILES, note(ROOT + "/a.snb", ROOT, 0));
        // Appending the returned id to the Files uri addresses that one row for query, update and
        // delete.
        Uri second = Uri.withAppendedPath(FILES, "" + id(resolver.insert(FILES, note(ROOT + "/b.snb", ROOT, 0))));
        assertEquals(List.of("b.snb"), names(second, null));

        ContentValues values = new ContentValues();
        values.put("HasFavorites", 1);
        assertEquals(1, resolver.update(second, values, null, null));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(List.of("a.snb"), names(FILES, null));
    }

    @Test
    public void accountParametersFilter() {
        ContentValues mine = note(ROOT + "/mine.snb", ROOT, 0);
        mine.put("account_name", "me");
        mine.put("account_type", OSP);
        ContentValues local = note(ROOT + "/local.snb", ROOT, 0);
        local.put("account_name", "me");
        local.put("account_type", "local");
        resolver.insert(FILES, mine);
        resolver.insert(FILES, local);
        resolver.insert(FILES, note(ROOT + "/none.snb", ROOT, 0));

        Uri byName = FILES.buildUpon().appendQueryParameter("account_name", "me").build();
        // account_name alone matches both account types; none.snb, which has no account, is left
        // out.
        assertEquals(List.of("local.snb", "mine.snb"), names(byName, null));
        Uri byBoth = byName.buildUpon().appendQueryParameter("account_type", OSP).build();
        // Both parameters together keep only the OSP row, and they combine with the caller's own
        // selection and arguments.
        assertEquals(List.of("mine.snb"), names(byBoth, "IsFolder = ?", "0"));
        // The account parameter also limits delete: with no row for that name, a null selection
        // deletes nothing.
        assertEquals(0, resolver.delete(FILES.buildUpon().appendQueryParameter("account_name", "you").build(), null, null));
    }

    @Test
    public void externalAndChangeOrderReachTheFilesTable() {
        // The external and change-order uris write into the same Files table, and the change-order
        // uri reads it as well.
        resolver.insert(Uri.parse(Provider.URI_FILE_EXTERNAL), note(ROOT + "/ext.snb", ROOT, 0));
        resolver.insert(Uri.parse(Provider.URI_FILE_CHANGE_ORDER), note(ROOT + "/order.snb", ROOT, 0));
        assertEquals(List.of("ext.snb", "order.snb"), names(FILES, null));
        assertEquals(List.of("ext.snb", "order.snb"), names(Uri.parse(Provider.URI_FILE_CHANGE_ORDER), null));
    }

    private static final Uri THUMBNAILS = Uri.parse(Provider.URI_THUMBNAIL);

    private Uri thumbnail(String filepath, String thumbnailpath) {
        ContentValues values = new ContentValues();
        values.put("filepath", filepath);
        values.put("thumbnailpath", thumbnailpath);
        values.put("lastmodified", 5);
        return resolver.insert(THUMBNAILS, values);
    }

    @Test
    public void thumbnailsLiveInTheirOwnDatabase() {
        Uri one = Uri.withAppendedPath(THUMBNAILS, "" + id(thumbnail(ROOT + "/a.snb", "/cache/a.png")));
        thumbnail(ROOT + "/b.snb", "/cache/b.png");
        // The row uri for a thumbnail returns just that row, while Files stays empty and the
        // thumbnail database file exists on its own.
        assertEquals(List.of("/cache/a.png"), column(resolver.query(one, null, null, null, null), "thumbnailpath"));
        assertEquals(0, column(resolver.query(FILES, null, null, null, null), "path").size());
        assertTrue(app.getDatabasePath("thumbnaildb.db").exists());
    }

    @Test
    public void thumbnailFilePathIsUnique() {
        thumbnail(ROOT + "/a.snb", "/cache/a.png");
        // A second insert for the same filepath yields an id of -1 and leaves the first
        // thumbnailpath in place.
        assertEquals(-1, id(thumbnail(ROOT + "/a.snb", "/cache/b.png")));
        assertEquals(List.of("/cache/a.png"), column(resolver.query(THUMBNAILS, null, null, null, null), "thumbnailpath"));
    }

    @Test
    public void fileDetails() {
        ContentValues values = new ContentValues();
        values.put("snb_id", 7);
        values.put("path", "/files/memo/page.xml");
        values.put("checksum", "00FF");
        resolver.insert(DETAILS, values);
        values.put("path", "/files/memo/image.jpg");
        // Reusing values changes only path, so both detail rows share snb_id 7 and the selection
        // on snb_id finds two.
        Uri second = Uri.withAppendedPath(DETAILS, "" + id(resolver.insert(DETAILS, values)));
        assertEquals(List.of("/files/memo/image.jpg"), column(resolver.query(second, null, null, null, null), "path"));
        assertEquals(2, column(resolver.query(DETAILS, null, "snb_id = ?", new String[] { "7" }, null), "path").size());
    }

    @Test
    public void videoTags() {
        Uri video = Uri.parse(Provider.URI_VIDEO);
        ContentValues values = new ContentValues();
        values.put("path", ROOT + "/a.snb");
        values.put("VideoTag", "goal");
        values.put("VideoTime", 1500);
        resolver.insert(video, values);
        assertEquals(List.of("goal"), column(resolver.query(video, null, "path = ?", new String[] { ROOT + "/a.snb" }, null), "VideoTag"));
    }

    @Test
    public void appInfoKeepsOneRow() {
        Uri appInfo = Uri.parse(Provider.URI_APPINFO);
        // The first query may create the row; the second must still see exactly one.
        column(resolver.query(appInfo, null, null, null, null), "AppName");
        assertEquals(List.of("SNote"), column(resolver.query(appInfo, null, null, null, null), "AppName"));
    }

    @Test
    public void initResetReturnsNullAndTheDatabaseStillAnswers() {
        resolver.insert(FILES, note(ROOT + "/a.snb", ROOT, 0));
        // An insert carrying init=true returns null; the test then checks only that a later insert
        // is readable, not whether a.snb survived.
        assertNull(resolver.insert(FILES.buildUpon().appendQueryParameter("init", "true").build(), new ContentValues()));
        resolver.insert(FILES, note(ROOT + "/b.snb", ROOT, 0));
        assertTrue(names(FILES, null).contains("b.snb"));
    }

    @Test
    public void debuggableBuildTracesCalls() {
        // A debuggable build logs the call, the uri, the selection, each argument and the row
        // count, here 0 for an empty table.
        resolver.query(FILES, null, "deleted = ?", new String[] { "0" }, null);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SNoteProvider")) {
            lines.add(item.msg);
        }
        assertTrue(lines.toString(), lines.contains("SNoteProvider.query start"));
        assertTrue(lines.contains("  uri = " + Provider.URI_FILE));
        assertTrue(lines.contains("  selection = deleted = ?"));
        assertTrue(lines.contains("  selection arg = 0"));
        assertTrue(lines.contains("  result = 0"));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://" + Provider.AUTHORITY + "/nothing");
        // Each of the four operations refuses a uri that no pattern matches.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void selectionNamingAMissingColumnReturnsNull() {
        // A selection naming a missing column makes query return null rather than throw.
        assertNull(resolver.query(FILES, null, "nosuchcol = 1", null, null));
    }

    @Test
    public void missingTableIsRecreated() {
        resolver.insert(FILES, note(ROOT + "/a.snb", ROOT, 0));
        // Files is dropped outside the provider; the next query must still return an empty cursor,
        // and inserts must work again.
        FileDBHelper.instance().getWritableDatabase().execSQL("DROP TABLE Files");
        Cursor cursor = resolver.query(FILES, null, null, null, null);
        assertNotNull(cursor);
        assertEquals(0, column(cursor, "path").size());
        resolver.insert(FILES, note(ROOT + "/b.snb", ROOT, 0));
        assertEquals(List.of("b.snb"), names(FILES, null));
    }

    @Test
    public void failedDeleteOrUpdateEndsItsTransaction() {
        // Delete and update still throw on a bad column, yet the writable database must not be
        // left inside a transaction.
        assertThrows(SQLiteException.class, () -> resolver.delete(FILES, "nosuchcol = 1", null));
        ContentValues values = new ContentValues();
        values.put("name", "a.snb");
        assertThrows(SQLiteException.class, () -> resolver.update(FILES, values, "nosuchcol = 1", null));
        assertFalse(FileDBHelper.instance().getWritableDatabase().inTransaction());
    }
}
