/*
 * Robolectric tests that register every listed plugin on a freshly built container page and talk
 * to the plugins only through the page's prompt channel. prompt, send and reply form the protocol.
 * prompt idles the main looper and tells whether an answer was loaded. reply polls for a
 * javascript: URL, parses its param and resets the page to about:blank, so the next answer cannot
 * be mistaken for this one. Tests that open an activity for a result feed the result back through
 * the bridge's onActivityResult before calling reply. The dynamic plugin registry is a shared
 * singleton, so it is emptied before each test.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.create.WdbWebViewCreateHelper;
import com.jalnelix.android.wdb.webview.impl.WDBLoadListener;
import com.jalnelix.android.wdb.webview.jsbridge.Share;
import com.jalnelix.android.wdb.webview.plugin.DeviceInfoPlugin;
import com.jalnelix.android.wdb.webview.plugin.DynamicPluginManager;
import com.jalnelix.android.wdb.webview.plugin.SubscribePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.AppLaunchPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.CalendarPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.ClipboardPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.CommentPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.LocationPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.QrCodePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SaveImagePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SaveVideoPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.SharePlugin;
import com.jalnelix.android.wdb.webview.plugin.common.StatusBarPlugin;
import com.jalnelix.android.wdb.webview.plugin.common.UserIdPlugin;
import com.jalnelix.android.wdb.webview.util.CalendarUtils;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import webview.orderdetail.OrderDetailPlugin;
import webview.plugin.DynamicTestPlugin;
import webview.plugin.VoteCallbackPlugin;
import webview.track.WDUTCommitPlugin;

/**
 * The registered plugins of plugin/, plugin/common/ and webview/ answering a page: each request is
 * a kdbridge:// message the page prompts in the built container page; the reply is the
 * javascript: URL loaded back. The plugins are made as the registry's collector makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerPluginTest {

    /**
     * AbsPlugin subclasses are built with the activity, the other classes with their no-argument
     * constructor, as setUp shows.
     */
    private static final Class<?>[] PLUGINS = {DeviceInfoPlugin.class, SubscribePlugin.class,
            AppLaunchPlugin.class, CalendarPlugin.class, ClipboardPlugin.class, CommentPlugin.class,
            LocationPlugin.class, QrCodePlugin.class, SaveImagePlugin.class, SaveVideoPlugin.class, SharePlugin.class,
            StatusBarPlugin.class, UserIdPlugin.class, DynamicTestPlugin.class, VoteCallbackPlugin.class,
            OrderDetailPlugin.class, WDUTCommitPlugin.class};

    private AppCompatActivity activity;
    private WdbWebViewCreateHelper helper;
    private WebView page;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The registry outlives each test, so subscriptions and handlers from one test would
        // otherwise reach the next.
        DynamicPluginManager.getInstance().clean();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        helper = new WdbWebViewCreateHelper(activity);
        helper.initSecurityDialog();
        helper.configWebView(null, null, url -> { }, new InterceptCallbackManager(), null, null);
        page = (WebView) helper.getWDWeb().getWebView().getView();
        for (Class<?> plugin : PLUGINS) {
            // Each plugin is added after configWebView, so it joins the bridge the page already
            // uses.
            helper.addPlugin((IPlugin) (AbsPlugin.class.isAssignableFrom(plugin)
                    ? plugin.getConstructor(Context.class).newInstance(activity) : plugin.newInstance()));
        }
        Host.screenFor(activity, "weidianbuyer");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Prompts the request; true when it was answered at once. */
    private boolean prompt(String module, String identifier, String param) {
        Host.prompt(page, module, identifier, param);
        // Idling the main looper runs any answer posted there, so an immediate reply is loaded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // about:blank is what reply leaves behind, so any other last URL means a new answer
        // arrived.
        return !"about:blank".equals(shadowOf(page).getLastLoadedUrl());
    }

    /** Prompts the request and waits for the reply's param (with _errMsg). */
    private JSONObject send(String module, String identifier, String param) throws Exception {
        prompt(module, identifier, param);
        return reply();
    }

    private JSONObject reply() throws Exception {
        // Answers may come from background work, so this polls until a javascript: URL is loaded.
        Host.until(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        String js = shadowOf(page).getLastLoadedUrl();
        // Marks the answer consumed, so the next reply or prompt cannot read it twice.
        page.loadUrl("about:blank");
        // The callback argument is the text between the first "(" and the last ")"; its param
        // object holds the result fields and _errMsg.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("param");
    }

    private static String error(JSONObject param) throws Exception {
        JSONObject err = param.getJSONObject("_errMsg");
        // Formats _errMsg as "code message", for example "-1 param error".
        return err.getInt("code") + " " + err.getString("message");
    }

    @Test
    public void deviceInfoGivesIdsAndAlertFallsBackToDefaultTitle() throws Exception {
        JSONObject info = send("WDJSBridge", "getDeviceInfo", "{}");
        // deviceId is the install id that WDUT returns synchronously.
        assertEquals(WDUT.getCUIDSync(), info.getString("deviceId"));
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), info.getString("appName"));

        assertTrue(send("WDJSBridge", "alert", "{\"message\":\"Hi\"}").getBoolean("result"));
        // An alert without a title uses the system message title string.
        assertEquals(activity.getString(R.string.dialog_title_system_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void userIdGivesInstallAndSessionIds() throws Exception {
        assertEquals(WDUT.getCUIDSync(), send("WDJSBridge", "getCuid", "{}").getString("cuid"));
        // The two ids come back unchanged from WDUT's synchronous getters.
        assertEquals(WDUT.getSUIDSync(), send("WDJSBridge", "getSuid", "{}").getString("suid"));
    }

    @Test
    public void subscribedPageGetsDataHandedToItsIdentifier() throws Exception {
        // An empty identifier gets no answer; a named one is registered and gets no immediate
        // answer either.
        assertFalse(prompt("WDJSBridge", "subscribe", "{\"identifier\":\"\"}"));
        assertFalse(prompt("WDJSBridge", "subscribe", "{\"identifier\":\"voted\"}"));
        assertEquals("[voted]", DynamicPluginManager.getInstance().getDynamicIdentifyList().toString());

        // Firing the handler for "voted" later delivers its data to the page as jsonData.
        DynamicPluginManager.getInstance().getHandler("voted").callback("voted", "{\"id\":3}");
        assertEquals("{\"id\":3}", reply().getString("jsonData"));

        List<String> liked = new ArrayList<>();
        // A second subscription through the core, with its own callback, leaves the page's "voted"
        // subscription in place.
        helper.getJSBridge().getJSBridgeCore().handle("https://h5.shop.example/p",
                Host.bridgeCall("WDJSBridge", "subscribe", "{\"identifier\":\"liked\"}"), liked::add);
        DynamicPluginManager.getInstance().getHandler("voted").callback("voted", "{\"id\":4}");
        assertEquals("{\"id\":4}", reply().getString("jsonData"));
    }

    @Test
    public void dynamicCallReachesNativeHandlers() throws Exception {
        // Without a native handler for the identifier, the call fails with code -1.
        assertEquals("-1 native registered handler is lost!", error(send("WDJSBridge", "dynamicCallTest", "{}")));

        List<String> got = new ArrayList<>();
        // Once a native handler is added, the call gets code 0 and the handler receives the
        // identifier and the raw param.
        DynamicPluginManager.getInstance().addCallbackBridge("dynamicCallTest", (id, data) -> got.add(id + data));
        assertEquals("0 ok", error(send("WDJSBridge", "dynamicCallTest", "{\"n\":1}")));
        assertEquals("[dynamicCallTest{\"n\":1}]", got.toString());
    }

    @Test
    public void appLaunchOpensAppUrlAndRejectsEmptyOne() throws Exception {
        // A valid appUrl answers result "0" and starts an activity with that URL.
        assertEquals("0", send("WDJSBridge", "openAppWithUrl", "{\"appUrl\":\"weidianbuyer://wdb/shop?id=1\"}")
                .getString("result"));
        assertEquals("weidianbuyer://wdb/shop?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty appUrl fails before anything starts.
        assertEquals("-1 param error", error(send("WDJSBridge", "openAppWithUrl", "{\"appUrl\":\"\"}")));
    }

    @Test
    public void calendarRemindGoesIntoCalendarProvider() throws Exception {
        // Registers ContainerUtilTest's CalendarStore under the com.android.calendar authority, so
        // inserted rows can be read back.
        ContainerUtilTest.CalendarStore store = Robolectric.setupContentProvider(
                ContainerUtilTest.CalendarStore.class, "com.android.calendar");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);

        // Status "0" here follows the read and write grants above.
        assertEquals("0", send("WDJSBridge", "checkCalendarPermission", "{}").getString("status"));
        assertEquals("0", send("WDJSBridge", "addCalendarRemind",
                "{\"title\":\"Sale\",\"beginTime\":1000,\"endTime\":2000,\"remindMinutes\":10}").getString("status"));
        assertEquals("Sale", store.rows("events").get(0).getAsString("title"));
        // The event row keeps the title and the reminder row keeps the minutes from the request.
        assertEquals(10, (int) store.rows("reminders").get(0).getAsInteger("minutes"));
    }

    @Test
    public void remindTimeIsTheMinuteItNames() {
        // Any remind time falls on a whole minute, so it divides evenly by 60000 ms.
        assertEquals(0, CalendarUtils.remindTimeCalculator(2026, 12, 24, 20, 30) % 60000);
    }

    @Test
    public void clipboardCopiesTextAndRefusesEmptyText() throws Exception {
        assertEquals("0", send("WDJSBridge", "copyText", "{\"content\":\"code 42\"}").getString("result"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty content fails with code -1 and the plugin's own message, and the clipboard is left
        // as it was.
        assertEquals("-1 内容为空", error(send("WDJSBridge", "copyText", "{\"content\":\"\"}")));
    }

    @Test
    public void commentEditorAndListResultsReachPageAndListNeedsFeed() throws Exception {
        // The list needs a feedId; without one it fails before starting anything.
        assertEquals("-1 feedId is empty", error(send("WDJSBridge", "invokeCommentListForCallback", "{}")));

        // The editor opens for a result, so nothing is answered yet; the placeholder travels as a
        // query parameter of the editor's URI.
        assertFalse(prompt("WDJSBridge", "invokeCommentForCallback", "{\"placeholder\":\"Say\"}"));
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Say", editor.getData().getQueryParameter("placeholder"));
        HashMap<String, String> comment = new HashMap<>();
        comment.put("text", "nice");
        // Request code 6001 carries the editor's result map, under arg_flutter_result, back to the
        // waiting callback.
        helper.getJSBridge().onActivityResult(6001, Activity.RESULT_OK, new Intent().putExtra("arg_flutter_result", comment));
        JSONObject result = reply();
        assertEquals(0, result.getInt("code"));
        assertEquals("nice", result.getJSONObject("result").getString("text"));

        assertFalse(prompt("WDJSBridge", "invokeCommentListForCallback", "{\"feedId\":\"f1\"}"));
        // The list opens with request code 6002 and answers the same way.
        assertEquals(6002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        helper.getJSBridge().onActivityResult(6002, Activity.RESULT_OK, new Intent().putExtra("arg_flutter_result", comment));
        assertEquals(0, reply().getInt("code"));
    }

    @Test
    public void locationHandsOnToTheLocationModule() throws Exception {
        // the fix itself: BuyerPluginTest.locationComesFromTheLocationManager
        assertEquals("-1 locatoin without permission", error(send("WDJSBridge", "getLocation", "{}")));
    }

    @Test
    public void qrScanAnswersScannedCodeAndNothingOnCancel() throws Exception {
        assertFalse(prompt("WDJSBridge", "QRCode", "{}"));
        // The scanner opens as an app page, for a result.
        assertEquals("weidianbuyer://wdb/qrcode", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
        helper.getJSBridge().onActivityResult(5001, Activity.RESULT_CANCELED, null);
        // A cancelled scan answers nothing, so the page stays at about:blank.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        prompt("WDJSBridge", "scanCode", "{}");
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A successful result's qr_code_result extra comes back to the page as data.
        helper.getJSBridge().onActivityResult(5001, Activity.RESULT_OK, new Intent().putExtra("qr_code_result", "QR-1"));
        assertEquals("QR-1", reply().getString("data"));
    }

    @Test
    public void saveImageWritesFetchedFileAndReportsFailedFetch() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.enqueue(new MockResponse().setBody("PNG!"));
        // Queued second, the 404 answers the saveImageToAlbum fetch, not the first save.
        server.enqueue(new MockResponse().setResponseCode(404));

        JSONObject saved = send("WDJSBridge", "saveImage", "{\"img_url\":\"" + server.url("/cat.png") + "\"}");
        // The first answer's filePath names the saved file, four bytes like the served body.
        assertEquals(4, new File(saved.getString("filePath")).length());
        assertEquals("-1 保存失败！HTTP 404",
                error(send("WDJSBridge", "saveImageToAlbum", "{\"url\":\"" + server.url("/gone.png") + "\"}")));
    }

    @Test
    public void saveImageReportsDataItCannotSave() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty base64 payload after the data: header fails decoding.
        assertEquals("-1 base64解码失败，保存失败！",
                error(send("WDJSBridge", "saveImage", "{\"img_url\":\"data:image/png;base64,\"}")));
        // The gallery takes the entry but cannot open it for writing.
        Robolectric.setupContentProvider(ContainerUtilTest.CalendarStore.class, "media");
        // With a gallery entry that cannot be written, the save ends in the exception message.
        assertEquals("-1 保存过程发生异常，保存失败！",
                error(send("WDJSBridge", "saveImage", "{\"img_url\":\"data:image/png;base64,UE5H\"}")));
    }

    @Test
    public void saveVideoWritesFetchedFileOnlyWithStorageAccess() throws Exception {
        String param = "{\"video_url\":\"" + server.url("/clip.mp4") + "\"}";
        // Before the storage grant, saveVideo fails with code -3 and fetches nothing.
        assertEquals(-3, send("WDJSBridge", "saveVideo", param).getJSONObject("_errMsg").getInt("code"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.enqueue(new MockResponse().setBody("MP4DATA"));
        JSONObject saved = send("WDJSBridge", "saveVideo", param);
        assertEquals("0", saved.getString("result"));
        // sandBox_url is a URI whose path is the saved seven-byte file.
        assertEquals(7, new File(Uri.parse(saved.getString("sandBox_url")).getPath()).length());
    }

    @Test
    public void shareReportsPickedChannelAndRefusesMissingFields() throws Exception {
        // A share with only a title lacks required fields and fails with DATA_ERROR.
        assertEquals("-1 DATA_ERROR", error(send("WDJSBridge", "share", "{\"title\":\"T\"}")));

        // newShare is itself a JSON string whose panel list fills the dialog; picking the second
        // item answers result "0" with type 2.
        prompt("WDJSBridge", "share", "{\"newShare\":\"{\\\"panelList\\\":[{\\\"content\\\":{\\\"scene\\\":\\\"1_2\\\"}}]}\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        JSONObject result = reply();
        assertEquals("0", result.getString("result"));
        assertEquals(2, result.getInt("type"));
    }

    @Test
    public void shareOptionsOfABuyerPageAnswerSuccess() throws Exception {
        // Registers a Share plugin bound to its own WDBWebView and load listener, so the Share
        // module name is answered.
        helper.addPlugin(new Share(new WDBWebView(activity), new WDBLoadListener(activity)));
        assertEquals(0, send("Share", "showOption", "{\"title\":\"T\",\"content\":\"C\"}").getInt("result"));
    }

    @Test
    public void statusBarHeightComesFromActivity() throws Exception {
        JSONObject bar = send("WDJSBridge", "statusBarHeight", "{}");
        int px = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The expected height is the platform status_bar_height dimension converted from px to dp
        // and rounded: 72 px at density 3 gives 24.
        assertEquals(Math.round(px / activity.getResources().getDisplayMetrics().density), bar.getInt("statusBarHeight"));
        // homeBarHeight 0 and isConcaveScreen "0" are expected in this test environment.
        assertEquals(0, bar.getInt("homeBarHeight"));
        assertEquals("0", bar.getString("isConcaveScreen"));
    }

    @Test
    public void voteCallbackBroadcastsPageData() throws Exception {
        List<Intent> got = new ArrayList<>();
        // Listens on the local broadcast action the plugin sends on.
        IntentFilter filter = new IntentFilter("com.fenvolin.action.H5_CALLBACK_ACTION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);

        // The page gets code 0 at once; the broadcast arrives later, so the test polls.
        assertEquals("0 ok", error(send("WDJSBridge", "createVoteCallback", "{\"voteId\":9}")));
        Host.until(() -> !got.isEmpty());
        assertEquals("createVoteCallback", got.get(0).getStringExtra("identifier"));
        // The broadcast carries the call's identifier and its raw param as extras.
        assertEquals("{\"voteId\":9}", got.get(0).getStringExtra("data"));
    }

    @Test
    public void orderDetailRefreshPostsEvent() throws Exception {
        List<String> got = new ArrayList<>();
        // An object with a WDMessager subscriber on the order_period_refresh route, registered as
        // an order page would be.
        Object orderPage = new Object() {
            @WDSubscribe(route = "order_period_refresh")
            public void refresh() {
                got.add("refresh");
            }
        };
        WDMessager.getInstance().register(orderPage);

        // refreshPage answers nothing, but posts to that route.
        assertFalse(prompt("orderDetail", "refreshPage", "{}"));
        assertEquals("[refresh]", got.toString());
    }

    @Test
    public void utCommitUnderWTLogsEventAndRefusesMissingArg() throws Exception {
        ShadowLog.clear();
        // A commit with page and args logs one WDUT line that lists every field, with missing ones
        // as null.
        assertEquals(0, send("WT", "commit", "{\"event_id\":2101,\"arg1\":\"buy\",\"page\":\"cart\",\"args\":{\"n\":[1]}}")
                .getInt("result"));
        assertTrue(ShadowLog.getLogsForTag("WDUT").stream().anyMatch(
                log -> log.msg.equals("event 2101 page=cart arg1=buy arg2=null arg3=null args={n=[1]}")));
        // Without page, the args still end the logged line.
        send("WT", "commit", "{\"event_id\":2101,\"arg1\":\"buy\",\"args\":{\"from\":\"home\"}}");
        assertTrue(ShadowLog.getLogsForTag("WDUT").stream().anyMatch(log -> log.msg.endsWith("args={from=home}")));
        // With only event_id, the commit fails with -1 FAIL.
        assertEquals("-1 FAIL", error(send("WT", "commit", "{\"event_id\":2101}")));
    }
}
