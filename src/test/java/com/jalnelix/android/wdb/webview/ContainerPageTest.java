/*
 * Robolectric tests that build one container page per test through WdbWebViewCreateHelper and
 * drive it from outside. Prompts go to the chrome client, URL decisions and load events go to the
 * web view client, and long press, file chooser and download listeners are reached through the
 * shadow. A MockWebServer serves fetched files. H5Listener calls and load errors are recorded as
 * strings in events for the assertions to look up. Background saves and downloads are awaited with
 * Host.until, which polls on file contents.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.create.WdbWebViewCreateHelper;
import com.jalnelix.android.wdb.webview.impl.CloseButtonHandler;
import com.jalnelix.android.wdb.webview.impl.FragmentCloseButtonHandler;
import com.jalnelix.android.wdb.webview.interfaces.H5Listener;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.util.WebViewBlankMonitor;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A container page built as the screens build it (WdbWebViewCreateHelper): WDBWebView, WDBJSBridge,
 * WDBWebCreator with WDBLoadListener and the impl/ helpers; page events enter through the system
 * view's clients (the X5 view falls back to it under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerPageTest {

    private AppCompatActivity activity;
    private WdbWebViewCreateHelper helper;
    private WebView page;
    /**
     * Each H5Listener call and each load error is appended here in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Started before each test and shut down after it, so every test has a fresh request queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The config whitelists the tel: scheme and a page pattern that matches http or https
        // hosts ending in shop.example or localhost; routing and download tests depend on this
        // split.
        Host.config(activity, "{\"whiteP\":{\"list\":\"tel:\"},\"kWDNewWebViewAppConfig\":"
                + "{\"webViewWhiteListPattern538\":\"^https?://([^/?#]+\\\\.)*(shop\\\\.example|localhost)([?#/:].*)?$\"}}");
        // Every listener method records its name plus its first argument, for example
        // "onModifyTitleReq Shop".
        H5Listener listener = (H5Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{H5Listener.class}, (proxy, method, args) ->
                        events.add(method.getName() + (args == null ? "" : " " + args[0])));
        helper = new WdbWebViewCreateHelper(activity);
        helper.initSecurityDialog();
        // Load errors are recorded as "error <url>", and listener calls through the proxy.
        helper.configWebView(null, null, url -> events.add("error " + url), new InterceptCallbackManager(),
                null, listener);
        // The view under test is the platform WebView the helper built, so its shadow exposes the
        // clients the helper installed.
        page = (WebView) helper.getWDWeb().getWebView().getView();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private WebViewClient client() {
        return shadowOf(page).getWebViewClient();
    }

    @Test
    public void builtPageRunsBridgeWithSettingsAndListeners() throws Exception {
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // The bridge's marker in the user agent lets pages tell they run inside the container.
        assertTrue(page.getSettings().getUserAgentString().contains(JSBridge.userAgentField()));

        // Sends a Share showOption call the way a page's prompt would; the answer comes back as a
        // loaded javascript: URL.
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "https://h5.shop.example/p",
                Host.bridgeCall("Share", "showOption", "{\"title\":\"T\",\"content\":\"C\"}"), "",
                new android.webkit.JsPromptResult(r -> { }));
        String reply = shadowOf(page).getLastLoadedUrl();
        // The reply's argument is the JSON between the first "(" and the last ")", and
        // param.result 0 means success.
        assertEquals(0, new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')))
                .getJSONObject("param").getInt("result"));
        // Handling showOption stores share info on the load listener.
        assertTrue(helper.getLoadListener().hasShareInfo());

        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Shop");
        client().onReceivedError(page, -2, "offline", "https://h5.shop.example/p");
        // Storing share info also fires shareInfoGotCallback on the H5Listener.
        assertTrue(events.contains("shareInfoGotCallback"));
        assertTrue(events.contains("onModifyTitleReq Shop"));
        // A received error reaches the error callback given to configWebView, with the failing
        // URL.
        assertTrue(events.contains("error https://h5.shop.example/p"));
    }

    @Test
    public void releaseTellsPageOfDestroyAndCustomSystemViewIsUsed() {
        List<JSONObject> lifecycle = new ArrayList<>();
        // Subscribes to webviewLifeCycleChange directly through the plugin, and captures each JSON
        // it sends.
        helper.getJSBridge().getJSBridgeCore().findPlugin("WDJSBridge", "webviewLifeCycleChange")
                .handle("webviewLifeCycleChange", new JSONObject(), (ICallback) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[]{ICallback.class},
                        (proxy, method, args) -> lifecycle.add((JSONObject) args[0])));
        // Releasing the helper must send a destroy event as the first lifecycle message.
        helper.release();
        assertEquals("destroy", lifecycle.get(0).optString("type"));

        WDBSysWebView custom = new WDBSysWebView(activity);
        WDBWebViewDelegate delegate = new WDBWebViewDelegate();
        // When a view factory is supplied, its view is used as the web view.
        delegate.initWebView(activity, false, false, null, context -> custom);
        assertSame(custom, delegate.getWebView());
    }

    @Test
    public void closeHandlersWithoutScreenIgnoreActivation() {
        // Passes when activation without a screen or view throws nothing.
        new CloseButtonHandler(null, null).onActive();
        new FragmentCloseButtonHandler(null, null).onActive();
    }

    @Test
    public void urlRoutingOpensAppSchemesBlockedSchemesChainsAndLogin() {
        Host.screenFor(activity, "weidianbuyer");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer.example";
        dialer.activityInfo.name = "dialer.example.Dial";
        // Registers a dialer activity for the tel: link, so the whitelisted scheme has something
        // to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")), dialer);

        // An app scheme link is consumed and started as an activity with the same data.
        assertTrue(client().shouldOverrideUrlLoading(page, "weidianbuyer://wdb/goods?id=1"));
        assertEquals("weidianbuyer://wdb/goods?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(page, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        // A kdssgtb link with type 52 is consumed and copies its content parameter to the
        // clipboard.
        assertTrue(client().shouldOverrideUrlLoading(page, "https://h5.shop.example/kdssgtb?type=52&content=hi"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // forcelogin=true consumes the link and opens the app's login page instead.
        assertTrue(client().shouldOverrideUrlLoading(page, "https://h5.shop.example/order?forcelogin=true"));
        assertEquals("weidianbuyer://wdb/login", shadowOf(activity).getNextStartedActivity().getDataString());

        // A host outside the pattern is left to the web view to load and starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(page, "https://other.example/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOnImageSavesItFromServer() throws Exception {
        // The served body is four bytes, so the saved file must be exactly that long.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'})));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The hit test reports an image at the mock server's URL, as a long press on an image
        // would.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, server.url("/cat.png").toString()));

        shadowOf(page).getOnLongClickListener().onLongClick(page);
        // Choosing save in the long press dialog starts the fetch in the background.
        ShadowDialog.getLatestDialog().findViewById(R.id.webview_save_image).performClick();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file appears before its bytes are written: wait for them.
        Host.until(() -> pictures.list() != null && pictures.list().length > 0
                && pictures.listFiles()[0].length() == 4);
        // The request path shows the image was fetched from the hit test URL.
        assertEquals("/cat.png", server.takeRequest().getPath());
        assertEquals(4, pictures.listFiles()[0].length());
    }

    @Test
    public void fileChooserHandsPickedImageToPage() throws Exception {
        final Uri[][] chosen = new Uri[1][];
        // Opens the chooser for images; the callback stores whatever URIs the page would get.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
                });
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The chooser starts an activity for a result; answering it with a file URI completes the
        // pick.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertArrayEquals(new Uri[]{Uri.parse("file://" + photo.getPath())}, chosen[0]);
    }

    @Test
    public void downloadsFetchTrustedFilesAndSendApksToBrowser() throws Exception {
        server.enqueue(new MockResponse().setBody("manual"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apk = "https://other.example/app.apk";

        // An APK from a host outside the pattern is not downloaded but started as an activity with
        // its URL as data.
        shadowOf(page).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
        // A PDF from the mock server is downloaded into the app's external Downloads folder under
        // the file name from its path.
        shadowOf(page).getDownloadListener().onDownloadStart(server.url("/guide.pdf").toString(), "", "",
                "application/pdf", 6);

        assertEquals(apk, shadowOf(activity).getNextStartedActivity().getDataString());
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "guide.pdf");
        // The download runs off the test thread, so the test polls until all six bytes are
        // written.
        Host.until(() -> file.length() == 6);
        assertEquals(6, file.length());
    }

    @Test
    public void pageFinishInjectsFontsForTheFontInterceptor() {
        client().onPageStarted(page, "https://other.example/p", null);
        // Finishing a page injects script that loads the font through an **injection** path.
        client().onPageFinished(page, "https://other.example/p");

        assertTrue(shadowOf(page).getLastLoadedUrl().contains("**injection**/WDZHchinese_Medium.otf"));
        // The font is served from the app's assets only; other requests go to the network.
        assertNull(client().shouldInterceptRequest(page, "https://h5.shop.example/app.js"));
    }

    @Test
    public void blankPageReportCarriesLastRequest() {
        // The started URL becomes the last request that blank page reports carry.
        client().onPageStarted(page, "https://h5.shop.example/last", null);
        // Clears the log, so the first WDUT entry is this report.
        ShadowLog.clear();

        WebViewBlankMonitor.getInstance().log(activity, "https://h5.shop.example/blank", "a=1", 1000L);

        String event = ShadowLog.getLogsForTag("WDUT").get(0).msg;
        // The report goes out as event 3013, with the last started page as lastUrl.
        assertTrue(event.contains("event 3013") && event.contains("lastUrl=https://h5.shop.example/last"));
    }
}
