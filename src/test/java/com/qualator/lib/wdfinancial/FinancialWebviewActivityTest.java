/*
 * Checks FinancialWebviewActivity under Robolectric. Each test starts it with an Intent carrying
 * the page url and, optionally, a script URL served by a MockWebServer, then waits while the
 * loading dialog shows. The test plays the web view's side by hand: it calls the WebViewClient's
 * page callbacks and the WebChromeClient's onJsPrompt, and reads answers from the last javascript:
 * URL loaded into the page. A custom WebView shadow records every evaluated script so the
 * injection order can be compared, and the script is expected to be fetched once and reused on a
 * later start.
 */
package com.qualator.lib.wdfinancial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.qualator.lib.wdfinancial.activity.FinancialWebviewActivity;
import com.qualator.lib.webview.WDWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The financial screen started by Intent (url, jsUrl): the script comes from a local HTTP server and
 * is injected after the page finishes; the page talks to FinancialPlugin through prompt().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinancialWebviewActivityTest.ScriptLog.class)
public class FinancialWebviewActivityTest {

    /** Keeps every script evaluated in a web view (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so it outlives each web view and each screen; the test that checks it clears it
         * first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The shadow's own evaluateJavascript still runs, so its usual behaviour is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String URL = "https://loan.example.com/apply";
    /**
     * The expected injection is this text unchanged, with one trailing newline added.
     */
    private static final String SCRIPT = "var a = 1;\n\n// ready\nwindow.injected = a;";

    /**
     * As a Rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private FinancialWebviewActivity activity;
    private WebView page;

    private ActivityController<FinancialWebviewActivity> start(String jsUrl) throws Exception {
        Intent intent = new Intent(app, FinancialWebviewActivity.class).putExtra("url", URL);
        if (jsUrl != null) {
            intent.putExtra("jsUrl", jsUrl);
        }
        ActivityController<FinancialWebviewActivity> controller =
                Robolectric.buildActivity(FinancialWebviewActivity.class, intent).setup();
        activity = controller.get();
        page = (WebView) ((WDWebView) activity.findViewById(R.id.webview)).getView();
        // Idles the main looper up to 1500 times, 10 ms apart (about 15 seconds), until the
        // loading dialog is gone, so work posted to the main thread during setup has run.
        for (int i = 0; i < 1500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return controller;
    }

    private void startWithScript() throws Exception {
        server.enqueue(new MockResponse().setBody(SCRIPT));
        start(server.url("/inject.js").toString());
    }

    /** The page sends a bridge request by prompt(). */
    private void send(String identifier) {
        // The request uses the bridge's JSON form with an empty param and is URL-encoded into the
        // prompt message that the chrome client reads.
        String data = "{\"module\":\"WDJSBridge\",\"identifier\":\"" + identifier
                + "\",\"param\":{},\"bridgeParam\":{\"action\":\"call\",\"callbackID\":\"7\"}}";
        shadowOf(page).getWebChromeClient().onJsPrompt(page, URL, "kdbridge://call?data=" + Uri.encode(data), "",
                new JsPromptResult(r -> { }));
        // Idling runs whatever the plugin posted to the main thread, so the reply has already been
        // loaded when reply() reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The param of the reply loaded back into the page. */
    private JSONObject reply() throws Exception {
        // No wait here, because send() has already idled the looper.
        String js = shadowOf(page).getLastLoadedUrl();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("param");
    }

    @Test
    public void loadsUrlInjectsDownloadedScriptAndCachedOneOnNextStart() throws Exception {
        server.enqueue(new MockResponse().setBody(SCRIPT));
        // Injection order: the script with a trailing newline first, then the STARTLOADING hook,
        // both as javascript: evaluations.
        List<String> expected = Arrays.asList("javascript:" + SCRIPT + "\n",
                "javascript:if(Window.STARTLOADING){Window.STARTLOADING()}");
        for (int run = 0; run < 2; run++) {
            // Only one response is enqueued, so on the second start the injected script has to
            // come from what the first start stored.
            ActivityController<FinancialWebviewActivity> controller = start(server.url("/inject.js").toString());
            assertEquals(URL, shadowOf(page).getLastLoadedUrl());
            // Cleared after setup so only the scripts run by the page callbacks below are
            // compared.
            ScriptLog.scripts.clear();
            shadowOf(page).getWebViewClient().onPageStarted(page, URL, null);
            shadowOf(page).getWebViewClient().onPageFinished(page, URL);
            assertEquals(expected, ScriptLog.scripts);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Destroying the screen makes the next run start fresh, so only the stored script
            // carries over.
            controller.pause().stop().destroy();
        }
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void emptyScriptStillLoadsUrl() throws Exception {
        server.enqueue(new MockResponse().setBody(""));
        start(server.url("/empty.js").toString());

        // An empty script body does not stop the page from loading.
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void missingJsUrlLeavesPageUnloaded() throws Exception {
        start(null);

        // Without jsUrl nothing is fetched and the url is never loaded, yet the screen stays open
        // with no dialog showing.
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void getSystemInfoAnswersScreenSize() throws Exception {
        startWithScript();

        send("getSystemInfo");
        JSONObject info = reply();

        // w and h are the display's pixel width and height, and model is the device model.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.getInt("w"));
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, info.getInt("h"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
    }

    @Test
    public void getLocationAnswersLastKnownFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.5);
        // The fix is set before start, so getLocation finds it as the last known GPS location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startWithScript();

        send("getLocation");
        JSONObject location = reply();

        assertTrue(location.getBoolean("locationEnabled"));
        assertEquals(30.25, location.getDouble("latitude"), 0);
        assertEquals(120.5, location.getDouble("longitude"), 0);
    }

    @Test
    public void popWebViewClosesScreen() throws Exception {
        startWithScript();

        send("popWebView");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooseImageAnswersCameraPhotoAsBase64Jpeg() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startWithScript();

        send("chooseImage");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("com.jalnelix.android.wdb.webview.wdfinancial.fileprovider", output.getAuthority());
        // The file named by the FileProvider URI lies in the external cache dir under the URI's
        // last segment, and it must already exist before the camera runs.
        File photo = new File(app.getExternalCacheDir(), output.getLastPathSegment());
        assertTrue(photo.exists());
        try (OutputStream out = new FileOutputStream(photo)) {
            // Writes a real 8 by 8 JPEG where the camera would, so the plugin has an image to
            // read.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK for the camera intent makes the plugin read the file and answer
        // with it.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String image = reply().getJSONArray("image").getString(0);

        assertTrue(image, image.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the base64 payload decodes to a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
