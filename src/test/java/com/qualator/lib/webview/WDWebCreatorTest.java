/*
 * Builds web views through WDWebCreator the way a screen does, after WDWebX5Initializer.init.
 * Under Robolectric this yields a system android.webkit.WebView whose clients the tests call
 * directly. The WDJSInterface object and onJsPrompt carry bridge messages, the WebViewClient
 * handles URL loading and request interception, and the WebChromeClient handles file choosing and
 * fullscreen video. calls records callbacks in the order they happen, and each test gets a new
 * activity from setUp.
 */
package com.qualator.lib.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.webview.external.BaseFileChooser;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.external.IRequestInterceptor;
import com.qualator.lib.webview.external.listener.ILoadListenerV2;
import com.qualator.lib.webview.internal.WDJSInterface;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;
import com.qualator.lib.webview.system.SystemWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web view library as a screen uses it: X5 set-up (system core under Robolectric), then
 * WDWebCreator.with(...)...createWDWeb(); page events enter through the system view's clients.
 */
@RunWith(RobolectricTestRunner.class)
public class WDWebCreatorTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs with the default configuration before any view is created, since createWDWeb relies
        // on it.
        WDWebX5Initializer.init(app, Configuration.newBuilder(app).build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private WDWebCreator.WebBuilder builder() {
        // The view is attached to a detached FrameLayout that it fills.
        return WDWebCreator.with(activity).setLayoutParent(new FrameLayout(activity),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static android.webkit.WebView systemView(WDWebCreator creator) {
        // Under this set-up getView is the system WebView, so shadowOf can read its clients and
        // interfaces.
        return (android.webkit.WebView) creator.getWebView().getView();
    }

    @Test
    public void pageMessagesReachProtocolInterceptor() {
        final WDWebView[] views = new WDWebView[2];
        WDWebCreator creator = builder().setProtocolInterceptor(new IProtocolInterceptor() {
            @Override
            public boolean handle(WebView view, String url, String protocol) {
                // calls.size() is read before the add, so the first message goes to index 0 and
                // the second to index 1.
                views[calls.size()] = (WDWebView) view;
                calls.add(protocol);
                return true;
            }

            @Override
            public void extensionConfig(WDWebCreator creator) {
            }
        }).createWDWeb();
        android.webkit.WebView page = systemView(creator);

        ((WDJSInterface) shadowOf(page).getJavascriptInterface("WDJSInterface")).call("kdbridge://a");
        // The looper is idled so the interface call is handled before the prompt arrives, keeping
        // the order a, b that the assertion expects.
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.JsPromptResult result = new android.webkit.JsPromptResult(r -> { });
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "https://p.example.com/", "kdbridge://b", "", result);

        assertEquals(Arrays.asList("kdbridge://a", "kdbridge://b"), calls);
        // Both paths give the interceptor the creator's WDWebView rather than the inner system
        // view.
        assertSame(creator.getWebView(), views[0]);
        assertSame(creator.getWebView(), views[1]);
    }

    @Test
    public void urlLoadingPassesGlobalInterceptorsAndLoadListener() {
        WDInterceptManager.getInstance().registerUrlInterceptor(url -> url.startsWith("https://blocked.example.com"));
        ILoadListenerV2 listener = (ILoadListenerV2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ILoadListenerV2.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[1]);
                    if (method.getName().equals("preOverrideUrlLoading")) {
                        return ((String) args[1]).replace("http:", "https:");
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        android.webkit.WebView page = systemView(builder().setLoadListener(listener).createWDWeb());
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(page, "http://ok.example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://blocked.example.com/"));

        // For the ok URL, the listener's shouldOverrideUrlLoading already sees the rewritten https
        // URL and returns false, so the page loads it.
        assertEquals(Arrays.asList("preOverrideUrlLoading http://ok.example.com/",
                "shouldOverrideUrlLoading https://ok.example.com/",
                "preOverrideUrlLoading http://blocked.example.com/"), calls);
    }

    @Test
    public void requestInterceptorServesRequests() {
        android.webkit.WebView page = systemView(builder().setRequestInterceptor(new IRequestInterceptor() {
            @Override
            public WebResourceResponse request(WebView view, String url) {
                // Only .otf requests get a two-byte font response. null leaves the request to the
                // web view.
                return url.endsWith(".otf") ? new WebResourceResponse("font/otf", "UTF-8",
                        new ByteArrayInputStream(new byte[]{1, 2})) : null;
            }

            @Override
            public WebResourceResponse request(WebView view, WebResourceRequest request) {
                return null;
            }

            @Override
            public void extensionConfig(WDWebCreator creator) {
            }
        }).createWDWeb());
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();

        assertEquals("font/otf", client.shouldInterceptRequest(page, "https://cdn.example.com/a.otf").getMimeType());
        assertNull(client.shouldInterceptRequest(page, "https://cdn.example.com/a.js"));
    }

    @Test
    public void lifecycleReachesAddedLifeCycleAndDestroyClearsView() {
        WDWebCreator creator = builder().createWDWeb();
        // The proxy records the name of each lifecycle method it receives.
        creator.addOtherWebLifeCycle((WebLifeCycle) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebLifeCycle.class}, (proxy, method, args) -> calls.add(method.getName())));

        creator.getWebLifeCycle().onResume();
        creator.getWebLifeCycle().onPause();
        creator.getWebLifeCycle().onDestroy();
        creator.getWebLifeCycle().onResume();

        // The second onResume comes after onDestroy and never reaches the added lifecycle;
        // destroying also marks the view as destroyed.
        assertEquals(Arrays.asList("onResume", "onPause", "onDestroy"), calls);
        assertTrue(creator.getWebView().hasDestroyed());
    }

    @Test
    public void fileChooserCaptureWritesThroughFileProvider() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        // Registers a camera app for IMAGE_CAPTURE so the chooser finds something to capture with.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        final Intent[] started = new Intent[1];
        android.webkit.WebView page = systemView(builder().setFileChooser(new BaseFileChooser(activity) {
            @Override
            public void takePhotoVideoForResult(Intent intent, int requestCode) {
                // Keeps the capture intent instead of starting the camera.
                started[0] = intent;
            }
        }).createWDWeb());

        // Asks for images with capture enabled, which sends the chooser down the camera path. true
        // means it took over the request.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> { },
                new android.webkit.WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return true; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                }));

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started[0].getAction());
        Uri output = started[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.jalnelix.android.wdb.webview.webview.provider", output.getAuthority());
    }

    @Test
    public void fileChooserCaptureOfOtherTypeHandsPickedFileToPage() {
        final int[] code = new int[1];
        class Chooser extends BaseFileChooser {
            Chooser() { super(activity); }
            @Override public void takePhotoVideoForResult(Intent intent, int requestCode) { code[0] = requestCode; }
            @Override public void pickPhotoVideoForResult(Intent intent, int requestCode) { code[0] = requestCode; }
            /**
             * Feeds back the request code recorded by either start method, with RESULT_OK, as the
             * activity would on return.
             */
            void answer(Intent data) { onActivityResultForBaseFileChooser(code[0], Activity.RESULT_OK, data); }
        }
        Chooser chooser = new Chooser();
        WebView page = builder().setFileChooser(chooser).createWDWeb().getWebView();
        final Uri[] chosen = new Uri[1];
        // A pdf accept type with capture "camera"; the picked file Uri is still what reaches the
        // page's callback.
        page.getWebChromeClient().openFileChooser(uri -> chosen[0] = uri, "application/pdf", "camera");
        Uri picked = Uri.parse("content://files.example/order.pdf");
        chooser.answer(new Intent().setData(picked));

        assertEquals(picked, chosen[0]);
    }

    @Test
    public void fullscreenVideoShowsLoadingViewAndLeavesOnHide() {
        SystemWebView view = new SystemWebView(activity);
        FrameLayout content = new FrameLayout(activity);
        FrameLayout video = new FrameLayout(activity);
        WDWebCreator.with(view).setVideoFullscreenCompat(
                new WDWebCreator.VideoFullscreenCompat(activity.getWindow(), content, video)).createWDWeb();
        android.webkit.WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        FrameLayout player = new FrameLayout(activity);

        chrome.onShowCustomView(player, () -> calls.add("hidden"));
        ViewGroup loading = (ViewGroup) chrome.getVideoLoadingProgressView();

        assertSame(player, video.getChildAt(0));
        assertEquals(View.INVISIBLE, content.getVisibility());
        // The loading view's second child is the TextView showing the loading_video string.
        assertEquals(activity.getString(R.string.loading_video), ((TextView) loading.getChildAt(1)).getText().toString());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(0, video.getChildCount());
        // Hiding makes the content visible again, empties the video container and runs the page's
        // hide callback exactly once.
        assertArrayEquals(new Object[]{"hidden"}, calls.toArray());
    }
}
