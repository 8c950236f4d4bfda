/*
 * Exercises WebViewActivity, WebViewFragment and AdWebViewActivity end to end under Robolectric.
 * Each test builds a screen from an Intent or from arguments and reaches the platform WebView
 * behind the X5 wrapper. It then drives that view through the clients the shadow recorded
 * (progress, errors, prompt-based bridge calls, history) and through local and system broadcasts.
 * setUp installs a trust list before every test, so only hosts under shop.example load without a
 * warning. PostingWebView extends the web view shadow to capture POST loads and to make web view
 * creation fail on demand; its missing flag is static and must always be reset.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.wdb.business.ui.EmptyView;
import com.jalnelix.android.wdb.webview.ad.AdWebViewActivity;
import com.jalnelix.android.wdb.webview.plugin.common.ChooseImagePlugin;
import com.jalnelix.android.wdb.webview.util.WebViewUrlFlags;
import com.jalnelix.imagechooser.imageChooser.bean.ImageItem;
import com.jalnelix.login.constants.LoginConstants;
import com.qualator.lib.webview.Configuration;
import com.qualator.lib.webview.WDWebX5;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The container screens, started by an Intent through the manifest after the Application. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewScreenTest.PostingWebView.class)
public class WebViewScreenTest {

    /** Robolectric's web view does not record postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * URL and body of the last postUrl call, null until the page posts; package-private so
         * StartContainer can read them.
         */
        String postedUrl;
        byte[] posted;
        /** Set while the platform fails to create a web view. */
        static boolean missing;

        /**
         * Throws before the real provider is created, which is how the fragment test makes web
         * view creation fail.
         */
        @Override
        @Implementation
        public void ensureProviderCreated() {
            if (missing) {
                throw new AndroidRuntimeException("no WebView package");
            }
            super.ensureProviderCreated();
        }

        /**
         * Only records the call; the base shadow's last loaded URL is left as it was.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            posted = postData;
        }
    }

    private static final String URL = "https://h5.shop.example/item?id=1";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.config(app, "{\"kWDNewWebViewAppConfig\":{\"webViewWhiteListPattern538\":"
                + "\"^https?://([^/?#]+\\\\.)*shop\\\\.example([?#/:].*)?$\"}}");
    }

    private WebViewActivity start(Intent intent) {
        // setClass lets tests pass bare intents that carry only data and extras; setup() runs
        // create through resume, so the first load has already happened on return.
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class))
                .setup().get();
    }

    private static WebView page(WebViewActivity activity) {
        // The WDWeb's view is the platform WebView that the shadows are attached to.
        return (WebView) activity.getCreateHelper().getWDWeb().getWebView().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void prompt(WebView page, String message) {
        // The chrome client's onJsPrompt is where the bridge receives page calls; the answer
        // passed to the JsPromptResult is discarded, because replies arrive as later javascript:
        // loads.
        shadowOf(page).getWebChromeClient().onJsPrompt(page, URL, message, "", new JsPromptResult(r -> { }));
    }

    private void local(Intent intent) {
        // Local broadcasts are delivered through the main looper, so idling it makes the receivers
        // run before the next assertion.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void urlFromIntentLoadsWithTitleProgressAndBridge() {
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL)).putExtra("title", "Item"));
        WebView page = page(activity);

        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        assertEquals("Item", text(activity.getWindow().getDecorView(), R.id.webview_titlebar_title_txt));
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        ProgressBar progress = activity.findViewById(R.id.wdb_webview_progressbar);
        assertEquals(40, progress.getProgress());
        // Progress below 100 is shown on the bar, and reaching 100 hides the bar.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // Navigation (added by the screen) and Share (by the page helper) answer the page.
        prompt(page, Host.bridgeCall("WDJSBridge", "setPageTitle", "{\"title\":\"From page\"}"));
        assertEquals("From page", text(activity.getWindow().getDecorView(), R.id.webview_titlebar_title_txt));
        prompt(page, Host.bridgeCall("Share", "showOption", "{\"title\":\"T\",\"content\":\"C\"}"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_titlebar_icon_share).getVisibility());
    }

    @Test
    public void untrustedPlainLoadShowsWarningAndLoadsNothing() {
        // A plain http URL on a host outside the pattern shows a dialog whose message ends with a
        // newline and the bare host, and nothing is loaded; a new screen given a trusted URL still
        // loads it.
        WebViewActivity activity = start(new Intent().setData(Uri.parse("http://evil.example.org/plain")));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(text(warning.getWindow().getDecorView(), android.R.id.message).endsWith("\nevil.example.org"));
        assertNull(shadowOf(page(activity)).getLastLoadedUrl());
        assertEquals(URL, shadowOf(page(start(new Intent().setData(Uri.parse(URL))))).getLastLoadedUrl());
    }

    @Test
    public void urlCheckStopsPlainLoadWithoutHeaderConfiguration() {
        // A host whose configuration does not ask for additional headers.
        WDWebX5.getInstance().init(app, Configuration.newBuilder(app).build());
        Intent intent = new Intent().setData(Uri.parse(URL));
        WDBSysWebView sys = new WDBSysWebView(app);
        WDBWebView x5 = new WDBWebView(app);
        // Interceptors that return true for every URL must keep loadUrlFromIntent from loading
        // anything, in both the system and the X5 web view.
        sys.setUrlInterceptor(url -> true);
        x5.setUrlInterceptor(url -> true);
        sys.loadUrlFromIntent(intent);
        x5.loadUrlFromIntent(intent);
        assertNull(shadowOf(sys).getLastLoadedUrl());
        assertNull(shadowOf((WebView) x5.getView()).getLastLoadedUrl());
    }

    @Test
    public void postLoadCarriesEncodedParams() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("orderId", "7");
        // post_params turns the load into a POST of the encoded parameters, and encrypt_flag is
        // carried in the body as kid.
        WebViewActivity activity = start(new Intent().setData(Uri.parse("https://h5.shop.example/pay"))
                .putExtra("post_params", params).putExtra("encrypt_flag", "2.0.0"));

        PostingWebView shadow = (PostingWebView) shadowOf(page(activity));
        assertEquals("https://h5.shop.example/pay", shadow.postedUrl);
        // The asserts rely on this body layout: the text from index 6 up to the first '&' is
        // URL-encoded Base64 of a JSON envelope holding the params under body, and the body also
        // contains &kid=2.0.0& between other fields.
        String body = new String(shadow.posted);
        assertTrue(body.contains("&kid=2.0.0&"));
        String edata = URLDecoder.decode(body.substring(6, body.indexOf('&')), "utf-8");
        assertTrue(new String(Base64.decode(edata, Base64.DEFAULT)).contains("\"body\":{\"orderId\":\"7\"}"));
    }

    @Test
    public void pickImageAnswersWithPictureCompressedToMaxWidth() throws Exception {
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL)));
        WebView page = page(activity);
        // The image plugin is added after start so pickImage has a handler; the call starts the
        // picker, whose intent is kept so the test can answer it.
        activity.getCreateHelper().getJSBridge().getJSBridgeCore().addPlugin(new ChooseImagePlugin(activity));
        prompt(page, Host.bridgeCall("WDJSBridge", "pickImage", "{\"type\":0,\"maxWidth\":50}"));
        Intent picker = shadowOf(activity).getNextStartedActivity();

        // A 200×100 PNG in the cache directory plays the picked photo.
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.path = photo.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // The picker's answer, request code 1004 with the result items and isOrigin false, makes
        // the plugin write a copy scaled to maxWidth: the 200-wide picture comes out 50 wide.
        shadowOf(activity).receiveResult(picker, 1004,
                new Intent().putExtra("extra_result_items", items).putExtra("isOrigin", false));

        // The reply is a javascript: call whose single argument, between the first '(' and the
        // last ')', is JSON; result[0].uri is a file URI of the written copy.
        String js = shadowOf(page).getLastLoadedUrl();
        String uri = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')))
                .getJSONObject("param").getJSONArray("result").getJSONObject(0).getString("uri");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(uri).getPath(), bounds);
        assertEquals(50, bounds.outWidth);
    }

    @Test
    public void loadErrorShowsErrorViewAndRetryGoesBack() {
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL)));
        WebView page = page(activity);

        // The failed URL is pushed before the error, and about:blank after it because error
        // handling loads that page, as the next asserts show; the retry button then removes the
        // error view and goes back exactly once.
        shadowOf(page).pushEntryToHistory(URL);
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", URL);
        shadowOf(page).pushEntryToHistory("about:blank");
        EmptyView error = activity.findViewById(R.id.webview_empty_view);
        assertNotNull(error);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        error.getButtonView().performClick();

        assertNull(activity.findViewById(R.id.webview_empty_view));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL)));
        WebView page = page(activity);
        // With two entries, the first back click goes back and shows the close button; after that
        // goBack the shadow has no earlier entry, so the second click finishes the screen.
        shadowOf(page).pushEntryToHistory(URL);
        shadowOf(page).pushEntryToHistory("https://h5.shop.example/next");
        View back = activity.findViewById(R.id.webview_titlebar_left_layout);

        back.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_titlebar_close).getVisibility());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastsReloadAndClose() {
        // receiveClose=1 in the URL opts this screen in to the close broadcast.
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL + "&receiveClose=1")));
        WebView page = page(activity);

        // Loading another page first shows that the ad-release broadcast goes back to the screen's
        // original URL rather than reloading the current page.
        page.loadUrl("https://h5.shop.example/elsewhere");
        local(new Intent("com.android.action.release_ad.success"));
        assertEquals(URL + "&receiveClose=1", shadowOf(page).getLastLoadedUrl());
        // A login redirect with an encoded target loads the decoded target and also counts one
        // reload; without a target it only reloads, which brings the count to two.
        app.sendBroadcast(new Intent(LoginConstants.ACTION_REDIRECT).putExtra("redirect",
                Uri.encode("https://h5.shop.example/after-login")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://h5.shop.example/after-login", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        app.sendBroadcast(new Intent(LoginConstants.ACTION_REDIRECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(page).getReloadInvocations());
        local(new Intent("com.android.action.webview.close"));
        assertTrue(activity.isFinishing());

        // Without receiveClose only the pay result closes the screen.
        WebViewActivity other = start(new Intent().setData(Uri.parse(URL)));
        local(new Intent("com.android.action.webview.close"));
        assertFalse(other.isFinishing());
        local(new Intent(WebViewActivity.PAY_SUCCESS));
        assertTrue(other.isFinishing());
    }

    @Test
    public void urlFlagsShapeTheScreen() {
        // showTitle=0 hides the title bar, while disableCloseBtn=1 only tags the close button
        // "invisible" instead of changing its visibility.
        WebViewActivity activity = start(new Intent().setData(Uri.parse(URL + "&showTitle=0&disableCloseBtn=1")));

        assertEquals(View.GONE, activity.findViewById(R.id.webview_titlebar_layout).getVisibility());
        assertEquals("invisible", activity.findViewById(R.id.webview_titlebar_close).getTag());
        // Only some spellings count: "false" does not hide the title and "true" does not disable
        // the pop gesture, and only cancel_login_exit is read, not the camel-case name.
        assertTrue(WebViewUrlFlags.isTitleShown(URL + "&showTitle=false"));
        assertFalse(WebViewUrlFlags.isHeaderRefreshEnabled(URL + "&disableHeaderRefresh=1"));
        assertTrue(WebViewUrlFlags.isPopGestureEnabled(URL + "&disablePopGesture=true"));
        assertTrue(WebViewUrlFlags.shouldCancelLoginExit(URL + "&cancel_login_exit=1"));
        assertFalse(WebViewUrlFlags.shouldCancelLoginExit(URL + "&cancelLoginExit=1"));
    }

    @Test
    public void fragmentInHostActivityLoadsItsUrl() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        // The fragment takes key_URL and title like the activity's intent; with goback false,
        // goBack() returns false even though the page has two history entries.
        args.putString("key_URL", URL);
        args.putString("title", "Item");
        args.putBoolean("goback", false);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);

        // commitNow attaches the fragment synchronously, so its view and first load exist on
        // return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView page = pageIn(fragment.getView());
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        assertEquals("Item", text(fragment.getView(), R.id.webview_titlebar_title_txt));
        prompt(page, Host.bridgeCall("Share", "showOption", "{\"title\":\"T\",\"content\":\"C\"}"));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.webview_titlebar_icon_share).getVisibility());
        shadowOf(page).pushEntryToHistory(URL);
        shadowOf(page).pushEntryToHistory("https://h5.shop.example/next");
        assertFalse(fragment.goBack());
        // A login redirect without a target reloads the page.
        app.sendBroadcast(new Intent(LoginConstants.ACTION_REDIRECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void fragmentWithoutWebViewClosesHostQuietly() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(new Bundle());
        // missing is set only around the commit, so the fragment's web view creation throws; the
        // finally clears the flag even if the commit itself throws.
        PostingWebView.missing = true;
        try {
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        } finally {
            PostingWebView.missing = false;
        }
        // The fragment finishes its host instead of letting the failure propagate.
        assertTrue(host.get().isFinishing());
        host.pause().stop().destroy();
        // The login receiver left with the screen.
        app.sendBroadcast(new Intent(LoginConstants.ACTION_REDIRECT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adScreenAnswersBridgeAndHandsOutPayAndAppUrls() {
        String ad = "https://ad.example/landing";
        // The ad screen has its own layout, so pageIn digs the web view out of the view tree.
        AdWebViewActivity activity = Robolectric.buildActivity(AdWebViewActivity.class,
                new Intent(app, AdWebViewActivity.class).setData(Uri.parse(ad))).setup().get();
        WebView page = pageIn(activity.getWindow().getDecorView());
        assertEquals(ad, shadowOf(page).getLastLoadedUrl());
        // onPageStarted reads disablePopGesture from each new URL, so slide-back follows the
        // current page and not the starting intent.
        shadowOf(page).getWebViewClient().onPageStarted(page, ad + "?disablePopGesture=1", null);
        assertFalse(activity.supportSlideBack());

        // Ad pages call the screen through a JavaScript interface named WdAdJSInterface, which
        // takes one JSON string with action and callBack.
        AdWebViewActivity.JSBridgeCall bridge =
                (AdWebViewActivity.JSBridgeCall) shadowOf(page).getJavascriptInterface("WdAdJSInterface");
        // getStateHeight answers by loading javascript:onHeight({...}) with statusBarHeight once
        // the main looper has run.
        bridge.call("{\"action\":\"getStateHeight\",\"callBack\":\"onHeight\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String reply = shadowOf(page).getLastLoadedUrl();
        assertTrue(reply, reply.startsWith("javascript:onHeight({") && reply.contains("\"statusBarHeight\""));
        // A message without an action gets no reply: the last load stays the same.
        bridge.call("{\"callBack\":\"onHeight\"}");
        assertEquals(reply, shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // URLs with an app scheme are handed to the system as BROWSABLE view intents and the web
        // view skips them (true), while an https pay page stays in the web view (false).
        assertTrue(client.shouldOverrideUrlLoading(page, "alipays://platformapi/startapp?appId=1"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?appId=1", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(client.shouldOverrideUrlLoading(page,
                "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1&redirect_url=https%3A%2F%2Fad.example%2Fpaid"));
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.call("{\"action\":\"closeSelf\"}");
        assertTrue(activity.isFinishing());
    }

    /** The page in a screen's layout: the web view inside the pull-to-refresh container. */
    private static WebView pageIn(View root) {
        // The web view container is the root's last child; its first child is the X5 view, whose
        // getView is the platform page.
        ViewGroup webRoot = root.findViewById(R.id.wdb_webview_root);
        ViewGroup container = (ViewGroup) webRoot.getChildAt(webRoot.getChildCount() - 1);
        return (WebView) ((com.tencent.smtt.sdk.WebView) container.getChildAt(0)).getView();
    }
}
