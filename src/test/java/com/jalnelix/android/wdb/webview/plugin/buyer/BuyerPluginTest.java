/*
 * Drives each buyer bridge plugin end to end through a real container page under Robolectric.
 * setUp builds a WdbWebViewCreateHelper on a fresh activity, configures its web view and registers
 * the plugins. Each test then sends a request as the page's prompt() and reads the plugin's answer
 * from the last javascript: URL loaded into the page. Android services are faked by Robolectric
 * shadows, by a content provider registered for the contacts authority and by a MockWebServer for
 * downloads and HTTP requests. Activity results, broadcasts and bus events that the plugins wait
 * for are fed back by hand through the bridge or the shadows.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.webview.Host;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.create.WdbWebViewCreateHelper;
import com.jalnelix.android.wdb.webview.dialog.ShopActivityShareWrapActivity;
import com.jalnelix.android.wdb.webview.plugin.buyer.pay.PayPlugin;
import com.jalnelix.android.wdb.webview.util.PageTracker;
import com.jalnelix.android.wdb.webview.video.WebViewVideoPlayer;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The registered buyer plugins on a container page (WdbWebViewCreateHelper), added as the registry
 * adds them; each request enters as a page's prompt() and the javascript: reply is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyerPluginTest {

    private AppCompatActivity activity;
    private WdbWebViewCreateHelper helper;
    /**
     * The plugins answer by loading javascript: URLs into this view, so the last loaded URL on its
     * shadow is where every reply is read.
     */
    private WebView page;
    /**
     * Started in setUp and shut down in tearDown; tests enqueue responses in order, and each
     * incoming request takes the next one.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects feed ids posted on the message bus, but only after a test registers this instance
     * as a subscriber.
     */
    public final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        helper = new WdbWebViewCreateHelper(activity);
        helper.initSecurityDialog();
        helper.configWebView(null, null, url -> { }, new InterceptCallbackManager(), null, null);
        // The page is the view behind the helper's configured WDWeb, so prompts and replies go
        // through the same bridge the plugins were added to.
        page = (WebView) helper.getWDWeb().getWebView().getView();
        // Every test gets the same plugin set, and requests reach a plugin by module and
        // identifier, so a test can call any of them without further wiring.
        for (IPlugin plugin : new IPlugin[]{new ChannelPlugin(activity), new ContactPlugin(activity),
                new FeedStatePlugin(activity), new FileDownloadPlugin(activity), new ImageSharePlugin(activity),
                new LocalPushPlugin(activity), new LocationModule(activity), new LocationPermissionPlugin(activity),
                new PermissionCheckPlugin(activity), new PrePagePlugin(activity), new PreviewImagesPlugin(activity),
                new RecommendStatePlugin(activity), new ScreenshotPlugin(activity), new ShopActivitySharePlugin(activity),
                new ShopGoodsDetailPlugin(activity), new PayPlugin(activity),
                new ThorRequestPlugin(), new VideoPlayPlugin(activity)}) {
            helper.addPlugin(plugin);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void call(String module, String identifier, String param) {
        // The request enters as if the page's own script had called prompt(); any answer arrives
        // later as a javascript: load.
        Host.prompt(page, module, identifier, param);
    }

    /** The param of the javascript: reply, with _errMsg (code 0 ok, -1 fail). */
    private JSONObject reply() throws Exception {
        // Waits for a javascript: load, then parses the text between the first '(' and the last
        // ')' of that URL as JSON and returns its param object.
        Host.until(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        String js = shadowOf(page).getLastLoadedUrl();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("param");
    }

    private JSONObject send(String identifier, String param) throws Exception {
        // Most plugins answer under the WDJSBridge module; tests for plugins under other module
        // names use call() and reply() directly.
        call("WDJSBridge", identifier, param);
        return reply();
    }

    private static String failure(JSONObject reply) throws Exception {
        // The failure code is checked first, so a success reply fails here instead of failing
        // later on a missing message.
        assertEquals(-1, reply.getJSONObject("_errMsg").getInt("code"));
        return reply.getJSONObject("_errMsg").getString("message");
    }

    private void grant(String permission) {
        // Granting on the shadow application makes the permission visible to the activity as well.
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    @Test
    public void channelComesFromTheSettings() throws Exception {
        // With no channel in the settings the plugin answers this failure; Host.config then
        // supplies one, which comes back unchanged.
        assertEquals("channel is empty", failure(send("getChannel", "{}")));

        Host.config(activity, "{\"channel\":\"store_a\"}");
        assertEquals("store_a", send("getChannel", "{}").getString("channel"));
    }

    /** Stands for the system contacts provider: display_name and data1 (the number) per row. */
    public static class Contacts extends ContentProvider {
        /**
         * The numbers carry dashes and spaces so the tests can check that they are stripped: Ann
         * becomes 13800138000, Bob 13900000000 and Cat 1380111.
         */
        static final String[][] ROWS = {{"Ann", "138-0013-8000"}, {"Bob", "139 0000 0000"}, {"Cat", "1380 111"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
            // A numeric last segment selects the single row at that index, so a data URI ending in
            // /1 gives Bob; any other URI returns all three rows.
            String last = uri.getLastPathSegment();
            for (int i = 0; i < ROWS.length; i++) {
                if (!last.matches("\\d+") || Integer.parseInt(last) == i) {
                    cursor.addRow(ROWS[i]);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreMatchedAndPickedFromTheProvider() throws Exception {
        // Registers the fake provider under the contacts authority, so the plugin's queries land
        // in Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.READ_CONTACTS);

        // Once separators are removed, only Ann's 13800138000 and Cat's 1380111 contain 1380;
        // Bob's 13900000000 does not, and a count of 5 does not cut two matches.
        JSONObject matched = send("matchContact", "{\"phone\":\"1380\",\"count\":5}");
        assertEquals("[{\"phone\":\"13800138000\",\"name\":\"Ann\"},{\"phone\":\"1380111\",\"name\":\"Cat\"}]",
                matched.getJSONArray("data").toString());
        // A three-digit query is expected to come back with code -3 instead of a match list.
        assertEquals("-3", send("matchContact", "{\"phone\":\"138\"}").getString("code"));

        call("WDJSBridge", "contactList", "{}");
        // contactList starts the system picker for a result; the test plays the picker by handing
        // a contact data URI back through the bridge's onActivityResult.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        helper.getJSBridge().onActivityResult(0x9001, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        JSONObject picked = reply();
        assertEquals("Bob", picked.getString("name"));
        assertEquals("13900000000", picked.getString("phone"));
        // A picker answer without a contact URI has nothing to read.
        call("WDJSBridge", "contactList", "{}");
        helper.getJSBridge().onActivityResult(0x9001, Activity.RESULT_OK, new Intent());
        assertTrue(reply().isNull("phone"));
    }

    /**
     * The bus delivers follow_ad_state posts here, and each feed id is appended to events.
     */
    @WDSubscribe(route = "follow_ad_state")
    public void followAdState(String feedId) {
        events.add(feedId);
    }

    @Test
    public void feedStateIsPostedOnTheEventBus() {
        // Registering this test instance routes the plugin's follow_ad_state posts to
        // followAdState.
        WDMessager.getInstance().register(this);

        // An empty feedId is expected to post nothing, so only f1 reaches the list.
        call("WDJSBridge", "updateFeedState", "{\"feedId\":\"\"}");
        call("WDJSBridge", "updateFeedState", "{\"feedId\":\"f1\"}");

        assertEquals("[f1]", events.toString());
    }

    @Test
    public void filesAreDownloadedInTurnAndAFailedListDoesNotSpoilTheNext() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Responses are served in order: the first call takes 200 and 200, the second 200 and then
        // 404, and the third the last 200.
        for (int code : new int[]{200, 200, 200, 404, 200}) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody("file"));
        }
        String a = server.url("/a.pdf").toString();
        String b = server.url("/b.pdf").toString();

        assertEquals("0", send("fileDownload", "{\"files\":[\"" + a + "\",\"" + b + "\"]}").getString("result"));
        assertEquals(2, server.getRequestCount());
        // Here b gets the 404, so the whole list reports -1 even though a was downloaded.
        assertEquals("-1", send("fileDownload", "{\"files\":[\"" + a + "\",\"" + b + "\"]}").getString("result"));
        // The failed list leaves nothing behind, so a single-file list succeeds again.
        assertEquals("0", send("fileDownload", "{\"files\":[\"" + a + "\"]}").getString("result"));
        // takeRequest hands requests back in arrival order, so this is the first call's fetch of
        // a.pdf.
        assertEquals("/a.pdf", server.takeRequest().getPath());
    }

    @Test
    public void imageShareReportsThePickedChannelOrCancel() throws Exception {
        call("ImageShare", "shareImage", "{\"imgUrl\":\"https://img.example/p.png\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        JSONObject shared = reply();
        assertEquals("0", shared.getString("result"));
        assertEquals(7, shared.getInt("type"));

        call("ImageShare", "shareImage", "{}");
        // Cancelling the chooser without a pick answers result -1, here for a request that has no
        // image URL.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("-1", reply().getString("result"));
    }

    @Test
    public void localPushIsScheduledShownAndChecked() throws Exception {
        // One hour ahead, so the alarm lies in the future; the timeStamp of 1 in the first request
        // is long past.
        long at = System.currentTimeMillis() + 3_600_000L;
        String push = "{\"timeStamp\":" + at + ",\"title\":\"Sale\",\"content\":\"Now\",\"link\":\"weidianbuyer://wdb/sale\"}";
        JSONObject late = send("localPush", "{\"identifier\":\"sale\",\"pushDOList\":[{\"timeStamp\":1,"
                + "\"title\":\"Sale\",\"content\":\"Now\",\"link\":\"weidianbuyer://wdb/sale\"}]}");
        // A push whose time has already passed is answered with error_type 4.
        assertEquals(4, late.getInt("error_type"));

        assertEquals(0, send("localPush", "{\"identifier\":\"sale\",\"pushDOList\":[" + push + "]}").getInt("result"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at the push's own timeStamp, taken as epoch milliseconds.
        assertEquals(at, alarm.triggerAtTime);
        // While the alarm is pending, checkLocalPush answers 1 for the identifier; after it fires
        // and the notification is shown, the answer is 0.
        assertEquals(1, send("checkLocalPush", "{\"identifier\":\"sale\"}").getInt("result"));

        alarms.fireAlarm(alarm);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Host.until polls until the fired alarm has produced a notification, and only then is its
        // title read.
        Host.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Sale", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, send("checkLocalPush", "{\"identifier\":\"sale\"}").getInt("result"));
    }

    @Test
    public void locationComesFromTheLocationManager() throws Exception {
        call("LocationModule", "getLocation", "{}");
        assertEquals("locatoin without permission", failure(reply()));

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission the request waits for a fix, and the simulated GPS location is what
        // lets reply() see an answer.
        call("LocationModule", "getLocation", "{}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.5);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        JSONObject location = reply();
        // A delta of 0 checks that the coordinates pass through exactly.
        assertEquals(30.25, location.getDouble("lat"), 0);
        assertEquals(120.5, location.getDouble("lng"), 0);
    }

    @Test
    public void locationPermissionRemembersADenialUntilForced() throws Exception {
        // No permission is granted yet, so the answer is 1.
        assertEquals("1", send("requestLocationPermission", "{}").getString("result"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);

        // Even after the grant, a request without force still answers 1 because the earlier denial
        // is remembered; showFloat does not change that.
        assertEquals("1", send("requestLocationPermission", "{\"showFloat\":1}").getString("result"));
        // force skips the remembered denial and reads the now-granted permission, so the answer is
        // 0.
        assertEquals("0", send("requestLocationPermission", "{\"force\":1}").getString("result"));
    }

    @Test
    public void permissionCheckAsksForAMissingPermissionWhenForced() throws Exception {
        // type 2 is checked against the camera permission; with force set and the permission
        // missing, the plugin asks for it and answers status 1.
        assertEquals("1", send("checkPermission", "{\"type\":2,\"force\":1}").getString("status"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.CAMERA);
        assertEquals("0", send("checkPermission", "{\"type\":2}").getString("status"));
        // An unknown type answers 1 even though the camera permission is granted.
        assertEquals("1", send("checkPermission", "{\"type\":99}").getString("status"));
    }

    @Test
    public void payAnswersUnpaidUnlessTheCashierReportsPaid() throws Exception {
        call("PayModule", "pay", "{\"token\":\"t1\",\"ct\":\"c1\"}");
        // Before Host.screenFor registers the scheme, pay answers resultCode -1 at once.
        assertEquals(-1, reply().getInt("resultCode"));

        Host.screenFor(activity, "weidianbuyer");
        call("PayModule", "pay", "{\"token\":\"t2\",\"ct\":\"c2\"}");
        Intent cashier = shadowOf(activity).getNextStartedActivity();
        assertEquals("weidianbuyer://wdb/pay", cashier.getDataString());
        assertEquals("t2", cashier.getStringExtra("token"));
        // The plugin waits for this local broadcast, and its resultCode reaches the page
        // unchanged.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_sdk_pay_result")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("resultCode", 10000));
        assertEquals(10000, reply().getInt("resultCode"));
    }

    @Test
    public void prePageIsTheTrackedPage() throws Exception {
        WDUT.updatePageName(activity, "shop_home");
        // pushPage records the current page name set just above, and getWdPrePage reports it back.
        PageTracker.pushPage(activity);

        assertEquals("shop_home", send("getWdPrePage", "{}").getString("page"));
        // Popped again so the pushed page does not carry into other tests.
        PageTracker.popPage(activity);
    }

    @Test
    public void previewOpensTheImageScreenWithFrames() throws Exception {
        // An empty image list fails before any screen is started.
        assertEquals("images is empty", failure(send("scanImage", "{\"images\":[]}")));

        Host.screenFor(activity, "weidianbuyer");
        call("WDJSBridge", "scanImage", "{\"images\":[\"https://img.example/1.png\",\"https://img.example/2.png\"],"
                + "\"index\":1,\"imageFrames\":[\"{10.5,20,100,50}\",\"{1, 2, 3, 4}\"]}");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals("/dynamic/max_image_preview", preview.getData().getPath());
        assertEquals(1, preview.getIntExtra("index", 0));
        // Each frame is x, y, width and height, sent back as left, top, right and bottom with x
        // cut to a whole number, so {10.5,20,100,50} gives 10 20 110 70 and {1, 2, 3, 4} gives 1 2
        // 4 6.
        assertEquals("[10 20 110 70, 1 2 4 6]", preview.getStringArrayListExtra("rects").toString());
        assertEquals(2, preview.getStringArrayListExtra("listUrl").size());
    }

    @Test
    public void recommendStateIsWrittenAndRead() throws Exception {
        send("writeRecommendState", "{\"status\":2}");

        // The status written by the first call is read back unchanged by the second.
        assertEquals(2, send("readRecommendState", "{}").getInt("status"));
    }

    @Test
    public void screenshotIsReportedWhenTheEventArrives() throws Exception {
        assertEquals("no permission!", failure(send("screenshotCapture", "{}")));

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        call("WDJSBridge", "screenshotCapture", "{}");
        // With the permission the request is held and nothing has been loaded into the page yet;
        // the answer comes only after the screenshot event is posted.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        WDMessager.getInstance().post("event_screenshot_happened");
        assertEquals(0, reply().getJSONObject("_errMsg").getInt("code"));
    }

    @Test
    public void shopActivityShareOpensTheShareScreenWithTheShop() {
        call("ShopActivityShare", "callActivityShare", "{\"bgImgUrl\":\"https://img.example/bg.png\","
                + "\"shopLogo\":\"https://img.example/logo.png\",\"shopName\":\"Corner\",\"shopUrl\":\"https://shop.example/s/42\"}");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivityShareWrapActivity.class.getName(), started.getComponent().getClassName());
        // The share screen is built from the started intent to check that it shows its QR dialog
        // and stays open.
        ShopActivityShareWrapActivity screen = Robolectric.buildActivity(ShopActivityShareWrapActivity.class, started)
                .setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("QRShareDialog") != null && !screen.isFinishing());
    }

    @Test
    public void shopAndGoodsPagesAreOpened() throws Exception {
        Host.screenFor(activity, "http");
        call("GLBridge", "callGoodDetailPage", "{}");
        // A param without itemId fails with this message.
        assertEquals("cann't get itemId", failure(reply()));

        call("GLBridge", "callShopDetailPage", "{\"shopId\":\"9\"}");
        assertEquals(0, reply().getJSONObject("_errMsg").getInt("code"));
        // The shop page URL is the registered scheme followed by the shop route, with shopId as a
        // query parameter.
        assertEquals("http://wdb/shop_detail?shopId=9", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void thorRequestIsPostedToTheServer() throws Exception {
        // The base URL comes from the settings, so the request path is /api followed by the url
        // param.
        Host.config(activity, "{\"thorBaseUrl\":\"" + server.url("/api") + "\"}");
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0,\"message\":\"ok\"},\"result\":{\"name\":\"A\"}}"));

        JSONObject thor = send("thorRequest", "{\"url\":\"shop/detail/1.0\",\"param\":\"{\\\"id\\\":1}\"}")
                .getJSONObject("thorResponse");
        assertEquals("A", thor.getJSONObject("result").getString("name"));
        assertEquals(0, thor.getJSONObject("status").getInt("code"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/shop/detail/1.0", request.getPath());
        // The param string is posted unchanged as the request body.
        assertEquals("{\"id\":1}", request.getBody().readUtf8());

        JSONObject malformed = send("thorRequest", "{\"url\":\"shop/detail\"}");
        assertEquals("url format is error", failure(malformed));
        // The url shop/detail is rejected with this message and a code of 20002 in the reply.
        assertEquals(20002, malformed.getInt("code"));
    }

    @Test
    public void thorRequestsInFlightAreEachAnswered() throws Exception {
        Host.config(activity, "{\"thorBaseUrl\":\"" + server.url("/api") + "\"}");
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{}}"));
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{}}"));
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();

        // The same request goes straight to the bridge core twice with separate callbacks, so both
        // are in flight together; each of the two enqueued responses must answer exactly one
        // callback.
        String request = Host.bridgeCall("WDJSBridge", "thorRequest", "{\"url\":\"shop/detail/1.0\"}");
        helper.getJSBridge().getJSBridgeCore().handle("https://h5.shop.example/p", request, first::add);
        helper.getJSBridge().getJSBridgeCore().handle("https://h5.shop.example/p", request, second::add);
        Host.until(() -> first.size() + second.size() == 2);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void videoPlayStartsThePlayerAndAnswersWhereItStopped() throws Exception {
        assertEquals("url is empty", failure(send("videoPlay", "{}")));

        // position is the start point the player is expected to hand back when it closes.
        call("WDJSBridge", "videoPlay", "{\"url\":\"https://v.example/a.mp4\",\"title\":\"A\",\"position\":1500}");
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewVideoPlayer.class.getName(), player.getComponent().getClassName());
        WebViewVideoPlayer screen = Robolectric.buildActivity(WebViewVideoPlayer.class, player).setup().get();
        // The player's VideoView is the first child of the VDVideoView.
        VideoView video = (VideoView) ((VDVideoView) screen.findViewById(R.id.player_view)).getChildAt(0);
        assertEquals("https://v.example/a.mp4", shadowOf(video).getVideoURIString());
        // onPrepared is called by hand because the shadow does not prepare media on its own.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        screen.finish();
        // The finished player's result code and intent go to the bridge as the activity result for
        // request code 8000, and the reply's currentPosition must be the 1500 given at start.
        helper.getJSBridge().onActivityResult(8000, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1500L, reply().getLong("currentPosition"));
    }
}
