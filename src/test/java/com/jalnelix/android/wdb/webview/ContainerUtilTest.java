/*
 * Robolectric tests that call URL rules, cookie helpers and page helpers the way the container
 * calls them. Each test gets a fresh activity and its own MockWebServer, and setUp writes a config
 * that points thorBaseUrl at that server and trusts any host under shop.example. Server-bound code
 * therefore talks only to the mock, which answers enqueued responses in order, so tests that queue
 * several responses or read takeRequest depend on that order. CalendarStore and PackageIds are
 * small doubles for a content provider and for the web view delegate method that the hook
 * intercepts.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.webview.impl.CloseConfirmHandler;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.jalnelix.android.wdb.webview.util.CookieUtil;
import com.jalnelix.android.wdb.webview.util.GpsManager;
import com.jalnelix.android.wdb.webview.util.PageTracker;
import com.jalnelix.android.wdb.webview.util.RecommendStateManager;
import com.jalnelix.android.wdb.webview.util.UrlUtils;
import com.jalnelix.android.wdb.webview.util.WDBUrlCheckUtils;
import com.jalnelix.android.wdb.webview.util.WebViewHookUtil;
import com.jalnelix.login.constants.LoginConstants;
import com.jalnelix.login.model.response.LoginResponse;
import com.qualator.lib.webview.cookie.WDCookieManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** URL rules, cookies and the page helpers of util/ and impl/, called as the container calls them. */
@RunWith(RobolectricTestRunner.class)
public class ContainerUtilTest {

    private AppCompatActivity activity;
    /**
     * JUnit makes a new instance per test, so each test has its own server: it is started in setUp
     * and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host.config(activity, "{\"thorBaseUrl\":\"" + server.url("/thor") + "\",\"kWDNewWebViewAppConfig\":"
                + "{\"webViewWhiteListPattern538\":\"^https?://([^/?#]+\\\\.)*shop\\\\.example([?#/:].*)?$\"}}");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void urlUtilsReadShopsAndParams() {
        // A "/s/<id>" path counts as a shop link, and so does a userid query on the bare host, but
        // a userid on an /item path does not.
        assertTrue(UrlUtils.isGotoShop("https://h5.qualator.com/s/12345"));
        assertTrue(UrlUtils.isGotoShop("https://qualator.com/?userid=9"));
        assertFalse(UrlUtils.isGotoShop("https://h5.qualator.com/item?userid=9"));
        // The expected "123" is the digits "12" and "3" from the path joined together, with the
        // "/" and the letter dropped.
        assertEquals("123", UrlUtils.getShopId("/s/12/a3"));
        // "&amp;" has to act as a separator, or "b" would never be a key; "c" has no "=" and is
        // dropped, which leaves two entries.
        Map<String, String> params = UrlUtils.parseParamsFromUrl("https://x.example/p?a=1&amp;b=2&c");
        assertEquals(2, params.size());
        assertEquals("2", params.get("b"));
    }

    @Test
    public void urlCheckSendsUntrustedApksOutside() throws Exception {
        String apk = "application/vnd.android.package-archive";
        // The APK on a whitelisted host is handled inside; the other host returns false and the
        // URL is opened by starting a VIEW activity instead.
        assertTrue(WDBUrlCheckUtils.shouldHandleDownloadInternal(activity, "https://cdn.shop.example/a.apk", apk));
        assertFalse(WDBUrlCheckUtils.shouldHandleDownloadInternal(activity, "https://other.example/a.apk", apk));
        assertEquals("https://other.example/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // Only the server URL is fetched; its response carries just the APK content type, which
        // sends it to processExternal.
        server.enqueue(new MockResponse().setHeader("content-type", apk));
        // The callbacks may run off the test thread, so results go into a synchronized list and
        // the latch waits for both.
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(2);
        WDBUrlCheckUtils.IResponseCallback callback = new WDBUrlCheckUtils.IResponseCallback() {
            @Override
            public void processInternal(String url) {
                seen.add("internal " + url);
                done.countDown();
            }

            @Override
            public void processExternal(String url) {
                seen.add("external " + url);
                done.countDown();
            }
        };
        WDBUrlCheckUtils.processCheck(activity, "weidianbuyer://wdb/home", callback);
        WDBUrlCheckUtils.processCheck(activity, server.url("/get").toString(), callback);

        assertTrue(done.await(15, TimeUnit.SECONDS));
        // The assertion also fixes the order: the custom-scheme result must come before the server
        // URL's.
        assertEquals(Arrays.asList("internal weidianbuyer://wdb/home", "external " + server.url("/get")), seen);
    }

    @Test
    public void checkCookieAddsOnlyMissingLoginCookies() {
        // An "a" cookie already exists, so the login cookie with the same name must not replace
        // it.
        WDCookieManager.getInstance().setCookies("https://h5.shop.example", "a=old");

        CookieUtil.checkCookie(Arrays.asList(cookie("a", "new"), cookie("b", "2")));

        String cookies = WDCookieManager.getInstance().getCookie("https://h5.shop.example");
        assertTrue(cookies, cookies.contains("a=old") && cookies.contains("b=2") && !cookies.contains("a=new"));
    }

    /**
     * Builds a cookie for the whitelisted host, path "/", that is valid for one hour (3600
     * seconds).
     */
    private static LoginResponse.UserCookies cookie(String name, String value) {
        LoginResponse.UserCookies cookie = new LoginResponse.UserCookies();
        cookie.name = name;
        cookie.value = value;
        cookie.domain = "https://h5.shop.example";
        cookie.path = "/";
        cookie.maxAge = 3600;
        return cookie;
    }

    @Test
    public void closeConfirmAsksServerBeforeLeaving() throws Exception {
        final List<String> actions = new ArrayList<>();
        // The proxy records each method name called on the delegate; the Boolean returned for void
        // methods is ignored.
        IActionHandler delegate = (IActionHandler) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActionHandler.class}, (proxy, method, args) -> actions.add(method.getName()));
        CloseConfirmHandler handler = new CloseConfirmHandler(delegate, new View(activity));
        // Responses are used in order: data true makes the first close show a dialog, and data
        // false makes the second close go straight to the delegate.
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{\"data\":true}}"));
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{\"data\":false}}"));

        handler.onCloseAction();
        // The request and the dialog finish asynchronously, so the main looper is run until the
        // dialog appears.
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        handler.onCloseAction();
        Host.until(() -> !actions.isEmpty());

        assertEquals(Collections.singletonList("onBackAction"), actions);
        // A result without data is queued for a third close, and the test expects exactly one more
        // delegate call.
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{}}"));
        handler.onCloseAction();
        Host.until(() -> actions.size() == 2);
        assertEquals(2, actions.size());
        // Only the first of the three requests is inspected, and its path must match exactly,
        // including the doubled slash after "/thor".
        assertEquals("/thor//InnerApi.getDialogStatus/1.0", server.takeRequest().getPath());
        assertTrue(CloseConfirmHandler.isKefUrl("https://support.example/chat"));
        assertFalse(CloseConfirmHandler.isKefUrl("https://h5.shop.example/chat"));
    }

    /** The calendar provider of the device: rows kept per table, queried by one "column=?". */
    public static class CalendarStore extends ContentProvider {
        /**
         * Rows are kept per table, keyed by the URI's first path segment.
         */
        private final Map<String, List<ContentValues>> tables = new HashMap<>();

        List<ContentValues> rows(String table) {
            // computeIfAbsent gives an unknown table an empty list, so querying it returns no rows
            // and inserting into it starts the table.
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = rows(uri.getPathSegments().get(0));
            ContentValues row = new ContentValues(values);
            // Ids are one-based list positions; since delete removes nothing, an id is never
            // reused.
            row.put("_id", rows.size() + 1);
            rows.add(row);
            // The query string is removed before the id is appended, so the third insert into
            // "events" returns ".../events/3".
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The selection must have the form "column=?"; the column is the text before the first
            // "=", and only args[0] is compared.
            String column = selection.substring(0, selection.indexOf('='));
            // The same five columns are returned whatever projection is asked for.
            String[] columns = {"_id", "title", "description", "calendar_id", "dtstart"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows(uri.getPathSegments().get(0))) {
                // getAsString lets a number stored in the row match the string argument.
                if (args[0].equals(row.getAsString(column))) {
                    cursor.addRow(new Object[]{row.get("_id"), row.get("title"), row.get("description"),
                            row.get("calendar_id"), row.get("dtstart")});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete and update report zero rows, so stored rows stay as they are.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void h5ReportSendsSpiderEventAndClearsItsCookie() throws Exception {
        String url = "https://h5.shop.example/item?itemId=5&spider_token=t1";
        // The cookie name is "__spider__token_" followed by the URL's spider_token value, and its
        // value is URL-encoded JSON.
        WDCookieManager.getInstance().setCookies(url, "__spider__token_t1="
                + Uri.encode("{\"prev_action_name\":\"buy\",\"prev_action_args\":{\"a\":{\"b\":1}}}"));
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0}}"));

        new H5Report(activity, "https://h5.shop.example/list", url).run();

        // The report may be sent from another thread, so takeRequest waits up to 15 seconds for
        // it.
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        assertEquals("/thor/h5collector/web/collectnative/3.0", request.getPath());
        String body = request.getBody().readUtf8();
        // prev_action_name has to come back as cur_action_name, and the nested args object as a
        // JSON string, so {"a":{"b":1}} becomes "a":"{\"b\":1}".
        assertTrue(body, body.contains("\"cur_action_name\":\"buy\"") && body.contains("\"a\":\"{\\\"b\\\":1}\"")
                && body.contains("\"document_url\":\"" + url + "\""));
        String cookies = WDCookieManager.getInstance().getCookie(url);
        // The token cookie is overwritten expired, so the event is not reported twice.
        assertFalse(cookies.contains("prev_action_name"));
    }

    @Test
    public void pageTrackerFollowsPagesAndTopTab() {
        // The page name and properties are set before pushPage, which reads them from the
        // activity.
        WDUT.updatePageName(activity, "shop_home");
        WDUT.updatePageProperties(Collections.singletonMap("topTabId", "7"));

        PageTracker.pushPage(activity);

        assertEquals("shop_home", PageTracker.getCurrentPageKey());
        assertTrue(PageTracker.hasTopTab());
        // The top tab id "7" is added as the vc_special_tab_id query parameter.
        assertEquals("https://h5.shop.example/p?vc_special_tab_id=7",
                PageTracker.appendTopTabId("https://h5.shop.example/p"));
        PageTracker.popPage(activity);
        // Popping the page also drops its top tab.
        assertFalse(PageTracker.hasTopTab());
    }

    @Test
    public void recommendStateWatchesLoginBroadcast() {
        // The manager registers with the application it is first made in; an earlier test's is gone.
        ReflectionHelpers.setStaticField(RecommendStateManager.class, "instance", null);
        // Calling getInstance again builds a new manager, which registers its receiver with this
        // test's application.
        RecommendStateManager.getInstance();

        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(LoginConstants.ACTION_LOGIN_OR_REGISTER)));
    }

    @Test
    public void gpsManagerAnswersTheInstanceThatAsked() {
        // Fine location is granted on the application, so the request is made with the permission
        // present.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> got = new ArrayList<>();
        GpsManager first = new GpsManager(activity, locationCallback("first", got));
        // A second manager is created but never asks for a location, and it must get no callback.
        new GpsManager(activity, locationCallback("second", got));

        first.requestLocation(0, 0);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // The location update is delivered through the main looper, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("first onLocationSuccess"), got);
    }

    /**
     * The proxy records "<name> <method>" for every callback method called.
     */
    private GpsManager.LocationCallback locationCallback(String name, List<String> got) {
        return (GpsManager.LocationCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GpsManager.LocationCallback.class}, (proxy, method, args) -> got.add(name + " " + method.getName()));
    }

    /** The part of the system's web view delegate that the hook rewrites. */
    public interface PackageIds {
        /**
         * The proxy's handler receives this call and passes it on to the delegate.
         */
        int getPackageId(Resources resources, String packageName);
    }

    @Test
    public void webViewHookHandsPackageIdLookupsToTheDelegate() {
        List<String> asked = new ArrayList<>();
        // The delegate lambda records the package name and returns 7, because ArrayList.add always
        // returns true.
        PackageIds ids = (PackageIds) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PackageIds.class},
                new WebViewHookUtil.InterceptionHandler<PackageIds>((resources, name) -> asked.add(name) ? 7 : 0));

        // No web view package, then one whose archive cannot be read.
        assertEquals(7, ids.getPackageId(null, "com.android.webview"));
        PackageInfo webView = new PackageInfo();
        webView.applicationInfo = new ApplicationInfo();
        // Nothing is written to this path, so the archive named here cannot be read.
        webView.applicationInfo.sourceDir = new File(activity.getCacheDir(), "webview.apk").getPath();
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals(7, ids.getPackageId(null, "com.android.webview"));

        // Both lookups reached the delegate once each, with the package name unchanged.
        assertEquals(Arrays.asList("com.android.webview", "com.android.webview"), asked);
    }
}
