/*
 * Checks cookie handling and URL trust rules after WDWebX5Initializer.init. init sets process-wide
 * configuration, and one test installs a white list. tearDown therefore re-runs init with the
 * default configuration so no later test inherits that list.
 */
package com.qualator.lib.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.webkit.CookieManager;

import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.qualator.lib.webview.cookie.HookCookieManagerAdapter;
import com.qualator.lib.webview.cookie.WDCookieManager;
import com.qualator.lib.webview.internal.WDWebChromeClient;
import com.qualator.lib.webview.util.WDUrlCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cookie and URL trust rules of the web view library, after the X5 set-up an app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WDWebX5Initializer.init(app, Configuration.newBuilder(app).build());
    }

    @Test
    public void cookiesAreSetReadEncodedAndCleared() {
        WDWebX5Initializer.init(app, Configuration.newBuilder(app).build());
        WDCookieManager cookies = WDCookieManager.getInstance();
        String url = "https://shop.example.com/";

        // "lost=1" has no Domain and does not show up among the url's cookies.
        cookies.setCookies(new String[]{"k=v; Domain=shop.example.com", "lost=1"});
        cookies.setCookiesEncode(new String[]{"name=a b; Domain=shop.example.com"});

        // setCookiesEncode URL-encodes the value, so the space is stored as %20. getCookiesDecode
        // turns it back into "a b".
        assertEquals("k=v; name=a%20b", cookies.getCookie(url));
        assertEquals("k=v; name=a b", cookies.getCookiesDecode(url));
        cookies.clearCookieByUrl(new String[]{url});
        // Each cookie is overwritten with 0 and an expiry in the past (Robolectric's store keeps the
        // 0 because it reads only a capitalised Expires).
        String left = String.valueOf(cookies.getCookie(url));
        assertFalse(left.contains("k=v") || left.contains("name=a"));

        // The system manager's stand-in keeps a cookie set with a callback, and answers it.
        final List<Boolean> answers = new ArrayList<>();
        // The adapter wraps the system CookieManager; its callback is answered with true exactly
        // once.
        new HookCookieManagerAdapter(CookieManager.getInstance()).setCookie(url, "cb=1", answers::add);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("cb=1"));
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void urlCheckTrustsOnlyWhiteListedHosts() {
        WDWebX5Initializer.init(app, Configuration.newBuilder(app).configCallback(new WDWebX5.ConfigCallback() {
            @Override public boolean useSysCore() { return true; }
            @Override public boolean getWhiteListEnable() { return true; }
            @Override public String getWhiteListPattern() { return "https?://([a-z0-9-]+\\.)*shop\\.example"; }
            // White list on, system core used, and an empty file-URI pattern.
            @Override public String getFileUriPattern() { return ""; }
        }).build());

        assertTrue(WDUrlCheck.isTrustUrl("https://m.shop.example/item?id=1"));
        // A host without a scheme is also trusted, so the check does not just match the raw string
        // against the pattern.
        assertTrue(WDUrlCheck.isTrustUrl("shop.example/path"));
        assertFalse(WDUrlCheck.isTrustUrl("https://shop.example.org/"));
        // The host must match: shop.example.org fails, and a white-listed URL inside the query
        // string doesn't count.
        assertFalse(WDUrlCheck.isTrustUrl("https://example.org/?to=https://shop.example"));
        // A file URL into the app's own private data directory is flagged as dangerous.
        assertTrue(WDUrlCheck.isDangerFileUrl(app, "file:///data/data/" + app.getPackageName() + "/shared_prefs/a.xml"));

        // Camera and microphone go to trusted pages only.
        final List<String> answers = new ArrayList<>();
        for (final String origin : new String[]{"https://m.shop.example/", "https://example.org/"}) {
            // Video capture is granted to the white-listed origin and denied to the other, giving
            // grant then deny in loop order.
            new WDWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("grant"); }
                @Override public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant", "deny"), answers);
    }
}
