/*
 * Checks the WHERE and ORDER BY strings that SNoteContentHelper builds by running them as raw
 * selections against the provider's Files table. Each test inserts rows with the host's note
 * values, then compares the path column of a query whose selection comes from buildQuery and whose
 * sort comes from buildSortQuery. Selection arguments are always null, so every built string must
 * carry its own quoted values. The exact expected lists show that each test sees only the rows it
 * inserted itself.
 */
package com.privenex.provider;

import static com.privenex.content.SNoteContentHelper.*;
import static com.privenex.provider.SNoteProviderTest.column;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;

import java.util.List;

/** The rules that the provider's queries rest on, through the provider's Files table. */
public class SNoteContentHelperTest extends SNoteHost {

    /**
     * Common parent of every inserted row; insertSynced also uses it as the folder and, with
     * /s.snb appended, as the syncpath that all synced rows share.
     */
    private static final String R = "/sdcard/S Note";

    /**
     * Passes the built string as the whole selection with null arguments, so any value must
     * already be quoted inside it; column() closes the cursor.
     */
    private List<String> paths(String where, String sort) {
        return column(resolver.query(FILES, null, where, null, sort), "path");
    }

    private List<String> paths(String where) {
        // The default order is by path with limit and offset both 0, which buildSortQuery treats
        // as no paging, so results compare as ordered lists.
        return paths(where, buildSortQuery(SORT_PATH, 0, 0));
    }

    private void insert(String path, String folderPath, int isFolder) {
        resolver.insert(FILES, note(path, folderPath, isFolder));
    }

    /**
     * Every such row is a note in R with the same syncpath, so only deleted, dirty and sync1 tell
     * them apart in the sync filters.
     */
    private void insertSynced(String path, int deleted, int dirty, String sync1) {
        ContentValues values = note(path, R, 0);
        values.put("deleted", deleted);
        values.put("dirty", dirty);
        values.put("sync1", sync1);
        values.put("syncpath", R + "/s.snb");
        resolver.insert(FILES, values);
    }

    @Test
    public void childFiltersMatchTheParentExactlyWhileChildAllMatchesByPrefix() {
        insert(R + "/A", R, 1);
        insert(R + "/A/n.snb", R + "/A", 0);
        insert(R + "/A/B", R + "/A", 1);
        insert(R + "/A/B/m.snb", R + "/A/B", 0);

        // The child folder and child note filters require FolderPath to equal the parent, so the
        // grandchild m.snb under A/B never appears.
        assertEquals(List.of(R + "/A/B"), paths(buildQuery(GET_CHILD_FOLDER, R + "/A")));
        assertEquals(List.of(R + "/A/n.snb"), paths(buildQuery(GET_CHILD_NOTE, R + "/A")));
        assertEquals(List.of(R + "/A/B", R + "/A/n.snb"), paths(buildQuery(GET_CHILD, R + "/A")));
        // Child-all matches by path prefix, so it returns the parent A itself and everything below
        // it at any depth, sorted by path.
        assertEquals(List.of(R + "/A", R + "/A/B", R + "/A/B/m.snb", R + "/A/n.snb"),
                paths(buildQuery(GET_CHILD_ALL, R + "/A")));
    }

    @Test
    public void deletedRowsAreHiddenButSyncFiltersKeepSyncedDeletedRows() {
        insertSynced(R + "/live.snb", 0, 1, "k0");
        insertSynced(R + "/synced.snb", 1, 0, "k1");
        insertSynced(R + "/dirty.snb", 1, 1, "k2");
        insertSynced(R + "/unsynced.snb", 1, 0, "");

        // Only live.snb has deleted = 0; every other row is deleted and hidden from the plain note
        // filter.
        assertEquals(List.of(R + "/live.snb"), paths(buildQuery(GET_ALL_NOTE)));
        // The sync filter keeps a deleted row only when it is clean and has a non-empty sync1:
        // synced.snb passes, dirty.snb fails on dirty = 1 and unsynced.snb on its empty key.
        assertEquals(List.of(R + "/live.snb", R + "/synced.snb"), paths(buildQuery(GET_SYNC_CHILD_ALL, R + "/")));
        assertEquals(List.of(R + "/synced.snb"), paths(buildQuery(GET_SYNC_NOTE, R + "/synced.snb")));
        assertEquals(List.of(), paths(buildQuery(GET_SYNC_NOTE, R + "/dirty.snb")));
        // With a key that no row holds, both rows that the sync rules keep come back; with k1 the
        // row whose sync1 is k1 is left out.
        assertEquals(List.of(R + "/live.snb", R + "/synced.snb"), paths(buildQuery(GET_SYNCPATH_NOTE, R + "/s.snb", "k9")));
        assertEquals(List.of(R + "/live.snb"), paths(buildQuery(GET_SYNCPATH_NOTE, R + "/s.snb", "k1")));
    }

    @Test
    public void withoutSecretFiltersHidePathsWithADotComponent() {
        // A leading dot in any path component hides the row, whether the dot is on a folder, on a
        // note name, or on a parent folder as with inside.snb.
        insert(R + "/A/.secret", R + "/A", 1);
        insert(R + "/A/open", R + "/A", 1);
        insert(R + "/A/.hidden.snb", R + "/A", 0);
        insert(R + "/A/shown.snb", R + "/A", 0);
        insert(R + "/A/.secret/inside.snb", R + "/A/.secret", 0);

        assertEquals(List.of(R + "/A/open"), paths(buildQuery(GET_CHILD_FOLDER_WITHOUT_SECRET, R + "/A")));
        assertEquals(List.of(R + "/A/shown.snb"), paths(buildQuery(GET_CHILD_NOTE_WITHOUT_SECRET, R + "/A")));
        assertEquals(List.of(R + "/A/shown.snb"), paths(buildQuery(GET_ALL_NOTE_WITHOUT_SECRET)));
    }

    @Test
    public void aValueHoldingADoubleQuoteStaysOneValue() {
        insert(R + "/say \"hi\".snb", R, 0);
        insert(R + "/other.snb", R, 0);
        assertEquals(List.of(R + "/say \"hi\".snb"), paths(buildQuery(GET_NOTE, R + "/say \"hi\".snb")));
        // The embedded quotes must stay inside the literal, so this value matches no path instead
        // of becoming an OR that selects every row.
        assertEquals(List.of(), paths(buildQuery(GET_NOTE, "x\" OR \"1\" = \"1")));
    }

    @Test
    public void sortPutsFoldersFirstAndPagesOnlyWithATake() {
        insert(R + "/b.snb", R, 0);
        insert(R + "/z", R, 1);
        insert(R + "/a.snb", R, 0);
        insert(R + "/c.snb", R, 0);

        // Folder z sorts ahead of the notes despite its name, then the notes follow by name.
        assertEquals(List.of(R + "/z", R + "/a.snb", R + "/b.snb", R + "/c.snb"), paths(null, buildSortQuery(SORT_NAME, 0, 0)));
        // Limit 2 and offset 1 over z, a, b, c skip z and take a and b.
        assertEquals(List.of(R + "/a.snb", R + "/b.snb"), paths(null, buildSortQuery(SORT_NAME, 2, 1)));
        // An offset with limit 0 is ignored, so all four rows return.
        assertEquals(4, paths(null, buildSortQuery(SORT_NAME, 0, 3)).size());
        // An unknown sort id yields no ORDER BY, only the paging clause, with the limit before the
        // offset.
        assertEquals(" LIMIT 20 offset 40", buildSortQuery(99, 20, 40));
    }
}
