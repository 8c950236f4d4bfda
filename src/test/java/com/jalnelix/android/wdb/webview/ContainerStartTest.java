/*
 * Robolectric tests that check the manifest's application after Android-style startup, using the
 * one Application that RuntimeEnvironment supplies to every test. They cover four things: what
 * startup leaves in the WDWebX5 singleton and the JobScheduler, that onCreate recreates a web view
 * lock file locked by another holder, that a kdbridge URL reaches the clipboard plugin through
 * WDInterceptManager, and that Nav preprocessors stamp a start time on the launched Intent.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.fenvolin.nav.Nav;
import com.qualator.lib.webview.WDInterceptManager;
import com.qualator.lib.webview.WDWebX5;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application named in the manifest, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ContainerStartTest {

    /**
     * Robolectric creates this application and runs its onCreate before each test, so the first
     * test reads startup state without calling onCreate itself.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startConfiguresX5AndSchedulesDexOpt() {
        assertTrue(app instanceof WDBApplication);
        // The identifier map is keyed by package name, so this checks the entry stored under this
        // app's own package.
        assertEquals("WDBuyer", WDWebX5.getInstance().getAppIdentifier().get(app.getPackageName()));
        // API 35 is past maxOSVersion 28, so the system core is used.
        assertTrue(WDWebX5.getInstance().shouldUseSysCore());
        assertEquals(5000, WDWebX5.getInstance().getBlankPageCheckDelayTime());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is read, so the expected job with id 1001 must be the first
        // one scheduled.
        assertEquals(1001, jobs.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void startRecreatesWebViewLockFileHeldElsewhere() throws Exception {
        // The file sits in a subdirectory of the data directory, which is created first so the
        // write below cannot fail on a missing parent.
        File lock = new File(app.getDataDir(), "app_webview_tbs.dex.opt/webview_data.lock");
        lock.getParentFile().mkdirs();
        Files.write(lock.toPath(), "held".getBytes());
        // Another process (here this test) holds the suffixed web view data lock.
        try (RandomAccessFile held = new RandomAccessFile(lock, "rw"); FileLock ignored = held.getChannel().lock()) {
            // onCreate runs a second time while the channel lock is held, and try-with-resources
            // releases the lock afterwards.
            app.onCreate();
        }
        // Zero length shows that startup replaced the file, since the four bytes written above
        // would otherwise still be there.
        assertEquals(0, lock.length());
    }

    @Test
    public void kdbridgeNavigationReachesPlugin() {
        // The intercept manager must report the URL as consumed, and the clipboard check below
        // shows that the plugin actually ran.
        assertTrue(WDInterceptManager.getInstance().handleUrlLoading(
                Host.bridgeCall("WDJSBridge", "setClipboardData", "{\"data\":\"from page\"}")));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void navPreprocessorsStampWebPageStart() {
        // Registers an activity for https first, so that Nav has a screen it can start for the web
        // URL.
        Host.screenFor(app, "https");

        assertTrue(Nav.from(app).toUri("https://h5.shop.example/item?id=1"));

        Intent started = shadowOf(app).getNextStartedActivity();
        // getLongExtra falls back to 0 when the extra is missing, so any positive value means a
        // preprocessor wrote the time.
        assertTrue(started.getLongExtra("nativePageJumpStart", 0) > 0);
    }
}
