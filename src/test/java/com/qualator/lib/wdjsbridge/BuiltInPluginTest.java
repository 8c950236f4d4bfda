/*
 * Drives the built-in WDJSBridge module plugins through a BridgePage bound to a set-up activity.
 * Each test sends one call, then checks either the reply param or the Android effect that
 * Robolectric records: dialogs, toasts, started activities, the package manager. Replies carry an
 * _errMsg object whose code is 0 on success and -1 when the plugin refuses.
 */
package com.qualator.lib.wdjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.qualator.lib.wdjsbridge.plugin.WebViewLifecyclePlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuiltInPluginTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and bridge,
     * and no state carries over.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private final BridgePage page = new BridgePage(activity);

    @Test
    public void appInfoGivesAppName() throws Exception {
        page.call("getAppName", "{}");
        assertEquals("WebView", page.param().getString("appName"));
        page.call("getAppVersion", "{}");
        assertEquals("1.0", page.param().getString("appVersion"));
    }

    @Test
    public void clipboardKeepsText() throws Exception {
        page.call("setClipboardData", "{\"data\":\"coupon-42\"}");
        page.call("getClipboardData", "{}");
        assertEquals("coupon-42", page.param().getString("data"));
    }

    @Test
    public void loadingShowsAndHidesDialog() throws Exception {
        page.call("showLoading", "{\"content\":\"Paying\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        page.call("hideLoading", "{}");
        assertFalse(dialog.isShowing());
        // param() reads the reply to hideLoading, the last call made.
        assertEquals(0, page.param().getJSONObject("_errMsg").getInt("code"));

        // A bridge of the application has no screen to show it on.
        BridgePage appPage = new BridgePage(activity.getApplication());
        // The Application is not an activity, so showLoading has no window to show a dialog in and
        // answers with code -1.
        appPage.call("showLoading", "{}");
        assertEquals(-1, appPage.param().getJSONObject("_errMsg").getInt("code"));
    }

    @Test
    public void outerLinkOpensBrowsableApp() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Adds an activity that accepts browsable https VIEW intents, so the shadow package
        // manager has an app for openOuterLink to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        page.call("openOuterLink", "{\"url\":\"https://example.org/deal\"}");
        assertEquals("https://example.org/deal", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, page.param().getJSONObject("_errMsg").getInt("code"));

        // A missing url is refused.
        page.call("openOuterLink", "{}");
        // Here the error message is itself a JSON string, hence the second parse to reach its
        // result field, "-2".
        assertEquals("-2", new JSONObject(page.param().getJSONObject("_errMsg").getString("message")).getString("result"));
    }

    @Test
    public void unimplementedMethodFailsWithCode() throws Exception {
        page.call("showModal", "{}");
        // For a known but unimplemented identifier, code 10001 sits at the top of param, beside
        // _errMsg.
        assertEquals(10001, page.param().getInt("code"));
        assertEquals("function not implemented", page.param().getJSONObject("_errMsg").getString("message"));
    }

    @Test
    public void lifecycleChangesReachSubscribedPage() throws Exception {
        page.call("webviewLifeCycleChange", "{}");
        ((WebViewLifecyclePlugin) page.bridge.findPlugin("WDJSBridge", "webviewLifeCycleChange")).onWebBackground();
        assertEquals("background", page.param().getString("type"));
    }

    @Test
    public void deviceGivesModelAndSystemVersion() throws Exception {
        page.call("getDeviceModel", "{}");
        assertEquals(Build.MODEL, page.param().getString("model"));
        page.call("getSystemVersion", "{}");
        // sdkInt comes back as a number and equals the SDK level Robolectric runs with.
        assertEquals(Build.VERSION.SDK_INT, page.param().getInt("sdkInt"));
    }

    @Test
    public void screenGivesDisplaySize() throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        page.call("getScreenInfo", "{}");
        assertEquals(metrics.widthPixels, page.param().getInt("width"));
        assertEquals(metrics.heightPixels, page.param().getInt("height"));
    }

    @Test
    public void storageKeepsAndRemovesValues() throws Exception {
        page.call("setStorageData", "{\"key\":\"cart\",\"data\":\"3\"}");
        page.call("getStorageData", "{\"key\":\"cart\"}");
        assertEquals("3", page.param().getString("data"));
        page.call("removeStorageData", "{\"key\":\"cart\"}");
        page.call("getStorageData", "{\"key\":\"cart\"}");
        // A removed key reads back as an empty string, not as a missing field.
        assertEquals("", page.param().getString("data"));
    }

    @Test
    public void toastShowsContent() throws Exception {
        page.call("showToast", "{\"content\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionMatchesUserAgent() throws Exception {
        page.call("getBridgeVersion", "{}");
        // The user-agent field ends with "/" plus the bridge version, so a page can read the
        // version from the user agent.
        assertTrue(com.qualator.lib.wdjsbridge.core.JSBridge.userAgentField()
                .endsWith("/" + page.param().getString("bridgeVersion")));
    }
}
