/*
 * The start: a client app using SNoteProvider as its host (Robolectric) loads it from the
 * manifest. It inserts a folder and two notes, lists the folder's children by name and reads
 * appInfo, printing each result and the provider's own log lines.
 * Run: mvn -q test -Dtest=SNoteProviderExample
 */
package com.privenex.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.privenex.content.SNoteContentHelper;
import com.privenex.content.SNoteContentSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs without SNoteHost, so no static state is reset and the provider is reached just as the
 * manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class SNoteProviderExample {

    private static final String ROOT = "/storage/emulated/0/S Note";

    @Test
    public void run() {
        // Sends android.util.Log output to standard output so the provider's own log lines print
        // between the results.
        ShadowLog.stream = System.out;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = Uri.parse(SNoteContentSpec.Provider.URI_FILE);

        // Each insert returns the new row's uri, printed as is; the folder row goes in before the
        // notes that name it as FolderPath.
        System.out.println("inserted " + resolver.insert(files, row(ROOT + "/Work", "Work", ROOT, 1)));
        System.out.println("inserted " + resolver.insert(files, row(ROOT + "/Work/plan.snb", "plan.snb", ROOT + "/Work", 0)));
        System.out.println("inserted " + resolver.insert(files, row(ROOT + "/Work/diary.snb", "diary.snb", ROOT + "/Work", 0)));

        // GET_CHILD returns the direct children of Work; sorting by name with limit and offset 0
        // applies no paging.
        print("children of " + ROOT + "/Work", resolver.query(files, null,
                SNoteContentHelper.buildQuery(SNoteContentHelper.GET_CHILD, ROOT + "/Work"), null,
                SNoteContentHelper.buildSortQuery(SNoteContentHelper.SORT_NAME, 0, 0)));
        // appInfo is read with no selection or sort, so whatever rows it holds are all printed.
        print("appInfo", resolver.query(Uri.parse(SNoteContentSpec.Provider.URI_APPINFO), null, null, null, null));
    }

    private static ContentValues row(String path, String name, String folderPath, int isFolder) {
        ContentValues values = new ContentValues();
        values.put(SNoteContentSpec.File.FIELD_PATH, path);
        values.put(SNoteContentSpec.File.FIELD_NAME, name);
        values.put(SNoteContentSpec.File.FIELD_FOLDER_PATH, folderPath);
        values.put(SNoteContentSpec.File.FIELD_IS_FOLDER, isFolder);
        // The clock value makes the printed modified time differ on each run.
        values.put(SNoteContentSpec.File.FIELD_MODIFIED_TIME, System.currentTimeMillis());
        return values;
    }

    private static void print(String title, Cursor cursor) {
        System.out.println(title + ":");
        while (cursor.moveToNext()) {
            // A dumped row spans several lines; collapsing the whitespace prints one line per row.
            System.out.println("  " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
        }
        // Closing here frees the cursor once the loop has passed its last row.
        cursor.close();
    }
}
