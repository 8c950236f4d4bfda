/*
 * Drives three screens that answer with a result, and the dexopt service, under Robolectric, and
 * checks what each hands back: the video player's result intent on prepare and on error, the
 * camera-permission screen's result code for a grant and a denial, and the service's preference
 * writes and process kill. QbSdk.preInit is replaced by a shadow that answers at once with no X5
 * core, so code waiting on that answer continues inside the same call. The dexopt test needs its
 * order: start(app, true), then start(app, false), both handled by one runner instance.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.widget.VideoView;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.wdb.webview.util.PreferencesUtils;
import com.jalnelix.android.wdb.webview.video.WebViewVideoPlayer;
import com.qualator.lib.wdjsbridge.ui.CameraPermissionActivity;
import com.qualator.lib.webview.WDWebX5;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Screens that answer with a result, and the dexopt service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenResultTest.AnsweringQbSdk.class, instrumentedPackages = "com.tencent.smtt.sdk")
public class ScreenResultTest {

    /**
     * TBS answers only the first preInit of a process (here the Application's); later ones, such
     * as the dexopt service's own, are answered as TBS answered that one: no X5 core.
     */
    @Implements(QbSdk.class)
    public static class AnsweringQbSdk {
        /**
         * Both callbacks fire before preInit returns, with false for the view init, so anything
         * waiting on them runs synchronously and without a real core.
         */
        @Implementation
        protected static void preInit(Context context, QbSdk.PreInitCallback callback) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    /**
     * The manifest's Application, created before each test; every intent and preference below goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoPlayerReturnsPosition() {
        // Starts the player for a landscape clip; the trailing 1500L is the value expected back as
        // currentPosition in the result.
        Intent intent = WebViewVideoPlayer.getStartIntent(app, Uri.parse("https://cdn.example/v.mp4"), "Clip",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 0, 1500L);
        WebViewVideoPlayer player = Robolectric.buildActivity(WebViewVideoPlayer.class, intent).setup().get();
        VDVideoView view = player.findViewById(R.id.player_view);
        // The platform VideoView is the first child of the library view; its shadow records the
        // URI it was given.
        VideoView video = (VideoView) view.getChildAt(0);
        assertEquals("https://cdn.example/v.mp4", shadowOf(video).getVideoURIString());

        // Firing onPrepared marks playback as a success, and finish() then fixes the result the
        // shadow reads back.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        player.finish();

        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(result.getBooleanExtra("playSuccess", false));
        assertEquals(1500L, result.getLongExtra("currentPosition", 0));

        // A second player on the same intent, this time failing: onError with what 1 and extra
        // -1004 must finish it at once and put both codes into errorMsg.
        WebViewVideoPlayer failed = Robolectric.buildActivity(WebViewVideoPlayer.class, intent).setup().get();
        shadowOf((VideoView) ((VDVideoView) failed.findViewById(R.id.player_view)).getChildAt(0))
                .getOnErrorListener().onError(null, 1, -1004);
        assertTrue(failed.isFinishing());
        assertFalse(shadowOf(failed).getResultIntent().getBooleanExtra("playSuccess", true));
        assertEquals("frameworkError:1, impError:-1004", shadowOf(failed).getResultIntent().getStringExtra("errorMsg"));
    }

    @Test
    public void cameraPermissionResultBothWays() {
        String[] camera = {Manifest.permission.CAMERA};
        // The screen asks for the camera during setup with request code 10000, and the answer has
        // to come back with that code to be handled.
        CameraPermissionActivity granted = Robolectric.buildActivity(CameraPermissionActivity.class).setup().get();
        assertEquals(10000, shadowOf(granted).getLastRequestedPermission().requestCode);
        granted.onRequestPermissionsResult(10000, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        // A grant finishes the screen with result code 0 and a denial below gives -1; the test
        // compares these as raw numbers, not as Activity constants.
        assertEquals(0, shadowOf(granted).getResultCode());

        CameraPermissionActivity denied = Robolectric.buildActivity(CameraPermissionActivity.class).setup().get();
        denied.onRequestPermissionsResult(10000, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-1, shadowOf(denied).getResultCode());
    }

    @Test
    public void dexOptRunCreatesWebViewAndRecordsPreparedRun() {
        // The runner is built and created first so onHandleIntent can be called directly, without
        // start() having to schedule the service.
        TbsDexOptService.IntentServiceRunner runner =
                Robolectric.buildService(TbsDexOptService.IntentServiceRunner.class).create().get();
        // Baseline for WDWebX5's create counter: handling one intent must add exactly one web view
        // creation.
        long created = WDWebX5.getInstance().getCreateTimes();

        // The first run, started with true, creates a web view, leaves last_web_view_crash false
        // and kills its own process, which ShadowProcess records instead of doing.
        TbsDexOptService.start(app, true);
        runner.onHandleIntent(new Intent());
        assertEquals(created + 1, WDWebX5.getInstance().getCreateTimes());
        // The system core has no X5 extension, so the next start tries again.
        assertFalse(PreferencesUtils.getBooleanPreference(app, "has_finish_dexopt"));
        assertFalse(PreferencesUtils.getBooleanPreference(app, "last_web_view_crash"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Started with false, the next intent on the same runner records has_finish_dexopt as
        // true, although preInit still reports no X5 core.
        TbsDexOptService.start(app, false);
        runner.onHandleIntent(new Intent());
        assertTrue(PreferencesUtils.getBooleanPreference(app, "has_finish_dexopt"));
    }
}
