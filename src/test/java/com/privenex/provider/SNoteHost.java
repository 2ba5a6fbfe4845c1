/*
 * The tests' host part: what Android does around the app and Robolectric does not. restart()
 * resets the app's static fields before each test, as a new process would. run() plays the system
 * for the services that the provider starts and binds, while the provider call runs on a worker
 * thread as on a binder thread.
 */
package com.privenex.provider;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;

import com.privenex.content.SNoteContentSpec;
import com.privenex.database.FileDBHelper;
import com.privenex.database.ThumbnailDBHelper;
import com.privenex.debug.SimpleTracer;
import com.privenex.scloud.syncservice.CreateDetailSnbFileTableService;
import com.privenex.scloud.syncservice.DetailSnbFileOperationService;
import com.privenex.scloud.syncservice.utils.Time;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public abstract class SNoteHost {

    protected static final Uri FILES = Uri.parse(SNoteContentSpec.Provider.URI_FILE);
    protected static final Uri DETAILS = Uri.parse(SNoteContentSpec.Provider.URI_FILE_DETAIL);
    protected static final String OSP = "com.osp.app.signin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected ContentResolver resolver;

    @Before
    public void restart() throws Exception {
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[] { FileDBHelper.instance(), ThumbnailDBHelper.instance() }) {
            if (helper != null) helper.close();
        }
        setStatic(FileDBHelper.class, "m_instance", null);
        setStatic(ThumbnailDBHelper.class, "m_instance", null);
        setStatic(SNoteProvider.class, "mService", null);
        setStatic(SNoteProvider.class, "m_UserAccount", null);
        setStatic(SNoteProvider.class, "conflictSnb", null);
        setStatic(SNoteProvider.class, "enableSnoteSync", false);
        setStatic(SimpleTracer.class, "m_oInstance", null);
        setStatic(SimpleTracer.class, "ACTIVATE", false);
        setStatic(Time.class, "mtimeDifference", -1L);
        DetailSnbFileOperationService.mComplete = false;
        DetailSnbFileOperationService.mError = false;
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The host conditions for sync: the sync package installed and a signed-in account. */
    protected void syncOn() {
        PackageInfo sync = new PackageInfo();
        sync.packageName = "com.sec.android.sCloudSyncSNote";
        shadowOf(app.getPackageManager()).installPackage(sync);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", OSP));
    }

    /**
     * Runs a provider call on a worker thread. Meanwhile this thread runs the service operation
     * that the call starts and delivers the bind with the service's own LocalBinder; the bind
     * intent that Robolectric also lists as started is not run again. Services started without a
     * bind run once the call has returned, and the threads they start are waited for.
     */
    protected <T> T run(Callable<T> call) throws Exception {
        ServiceController<DetailSnbFileOperationService> detail =
                Robolectric.buildService(DetailSnbFileOperationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DetailSnbFileOperationService.class), detail.get().onBind(new Intent()));
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        boolean operated = false;
        List<Intent> later = new ArrayList<>();
        while (true) {
            boolean done = task.isDone();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!DetailSnbFileOperationService.class.getName().equals(intent.getComponent().getClassName())) {
                    later.add(intent);
                } else if (!operated) {
                    detail.withIntent(intent).startCommand(0, 1);
                    operated = true;
                }
            }
            if (operated) shadowOf(Looper.getMainLooper()).idle();
            if (done) break;
            Thread.sleep(10);
        }
        for (Intent intent : later) {
            awaitThreadsOf(() -> Robolectric.buildService(CreateDetailSnbFileTableService.class, intent).create().startCommand(0, 1));
        }
        return task.get();
    }

    /** Runs the starts, then waits for the threads that they started. */
    protected static void awaitThreadsOf(Runnable starts) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        starts.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(20000);
        }
    }

    protected static ContentValues note(String path, String folderPath, int isFolder) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", new File(path).getName());
        values.put("FolderPath", folderPath);
        values.put("IsFolder", isFolder);
        return values;
    }

    protected static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    protected static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Writes a zip file (an .snb archive) of name and text pairs. */
    protected static File zip(File file, String... nameText) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < nameText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameText[i]));
                out.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
