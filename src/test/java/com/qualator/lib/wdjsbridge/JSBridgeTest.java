/*
 * Tests JSBridge's own routing. It covers a custom plugin added with addPlugin and requests sent
 * as a kdbridge URL or as a body string. It also checks that activity results reach the plugin
 * still waiting, that bad requests fail with numbered statuses, and that the page URL is checked
 * against a white list. Native calls into the page go through callH5. Replies come back as
 * javascript: URLs carrying param and bridgeParam, whose callbackID and status.code let the page
 * match and judge each one.
 */
package com.qualator.lib.wdjsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    private final BridgePage page = new BridgePage(RuntimeEnvironment.getApplication());

    /**
     * Keeps the callback of the latest pick request so onActivityResult can answer it later. It
     * stays null until handle has run.
     */
    private ICallback cb;

    private class ShopPlugin implements IActivityPlugin {
        @Override
        public String module() {
            return "shop";
        }

        @Override
        public List<String> identifiers() {
            return Collections.singletonList("pick");
        }

        @Override
        public void handle(String identifier, JSONObject param, ICallback callback) {
            cb = callback;
            // Answers at once only when param has "n". Otherwise the request stays open until
            // onActivityResult fails it through cb.
            if (param.has("n")) {
                callback.onSuccess(param);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Fails with the result code in the message, so "result 5" proves resultCode 5 arrived
            // here.
            cb.onFail("result " + resultCode);
        }
    }

    @Test
    public void requestReachesPluginAndReplyReachesPageCallback() throws Exception {
        page.bridge.addPlugin(new ShopPlugin());
        // The request names "page.done" as its callback, so the reply calls that function, as the
        // next assertion checks.
        page.bridge.handle(BridgePage.URL, "kdbridge://call?data=" + Uri.encode("{\"module\":\"shop\","
                + "\"identifier\":\"pick\",\"param\":{\"n\":1},\"callback\":\"page.done\","
                + "\"bridgeParam\":{\"action\":\"call\",\"callbackID\":\"9\"}}"), page);

        assertTrue(page.loaded.get(0).startsWith("javascript:page.done({"));
        assertEquals(1, page.param().getInt("n"));
        assertEquals(0, page.param().getJSONObject("_errMsg").getInt("code"));
        assertEquals("9", page.reply().getJSONObject("bridgeParam").getString("callbackID"));
        assertEquals(0, page.reply().getJSONObject("bridgeParam").getJSONObject("status").getInt("code"));

        // The same request as body contents; the reply goes to the default function.
        page.bridge.handle(BridgePage.URL, "", page, "{\"module\":\"shop\",\"identifier\":\"pick\","
                + "\"param\":{\"n\":2},\"bridgeParam\":{\"action\":\"call\",\"callbackID\":\"10\"}}");
        assertTrue(page.loaded.get(1).startsWith("javascript:KDJSBridge2.onComplete({"));
        assertEquals(2, page.param().getInt("n"));
    }

    @Test
    public void activityResultReachesWaitingPlugin() throws Exception {
        page.bridge.addPlugin(new ShopPlugin());
        page.bridge.handle(BridgePage.URL, BridgePage.href("shop", "pick", "{}", "call"), page);
        // Request code 1, result code 5, no data. The open pick request from the line above is the
        // one that answers.
        page.bridge.onActivityResult(1, 5, null);

        assertEquals("result 5", page.param().getJSONObject("_errMsg").getString("message"));
    }

    @Test
    public void isMethodExist() throws Exception {
        // Asked by identifier, showToast exists (1). The next query, naming noSuchMethod under
        // "method", gets 0.
        page.call("isMethodExist", "{\"module\":\"WDJSBridge\",\"identifier\":\"showToast\"}");
        assertEquals(1, page.param().getInt("exist"));
        page.call("isMethodExist", "{\"module\":\"WDJSBridge\",\"method\":\"noSuchMethod\"}");
        assertEquals(0, page.param().getInt("exist"));
        // A bridge made with logging off has the same plugins.
        assertNotNull(JSBridge.create(RuntimeEnvironment.getApplication(), false).findPlugin("WDJSBridge", "showToast"));
    }

    @Test
    public void badRequestsFailWithTheirStatus() throws Exception {
        // Three ways to fail, in order: action "open" instead of "call", no param, an unknown
        // identifier.
        String[] hrefs = {
                BridgePage.href("WDJSBridge", "showToast", "{}", "open"),
                BridgePage.href("WDJSBridge", "showToast", null, "call"),
                BridgePage.href("WDJSBridge", "noSuchMethod", "{}", "call")};
        for (int i = 0; i < hrefs.length; i++) {
            page.bridge.handle(BridgePage.URL, hrefs[i], page);
            assertEquals(-1, page.param().getJSONObject("_errMsg").getInt("code"));
            // Each reply has _errMsg code -1, and status codes follow the array order, so index i
            // expects i + 1: 1, 2, 3.
            assertEquals(i + 1, page.reply().getJSONObject("bridgeParam").getJSONObject("status").getInt("code"));
        }
        // After the loop, param() holds the reply to the unknown identifier.
        assertEquals("not found plugin", page.param().getJSONObject("_errMsg").getString("message"));
    }

    @Test
    public void pageOutsideWhiteListGetsNoAnswer() {
        // The check returns the pair (enabled, pattern). BridgePage.URL does not match the
        // pattern, so the bridge loads nothing back, not even an error.
        page.bridge.setSecurityCheck(() -> new Pair<>(true, "^https://trusted\\.example/"));
        page.bridge.handle(BridgePage.URL, BridgePage.href("WDJSBridge", "getBridgeVersion", "{}", "call"), page);
        assertTrue(page.loaded.isEmpty());

        // The same request from a page matching the pattern gets exactly one reply.
        page.bridge.handle("https://trusted.example/a", BridgePage.href("WDJSBridge", "getBridgeVersion", "{}", "call"), page);
        assertEquals(1, page.loaded.size());
    }

    @Test
    public void callH5AndPageReplyReachNativeCallback() throws Exception {
        final JSONObject[] result = new JSONObject[1];
        // The apostrophe in "it's" tests escaping inside the single-quoted JavaScript string the
        // bridge writes.
        page.bridge.callH5("getTitle", new JSONObject().put("k", "it's"), page, new ICallback() {
            @Override
            public void onSuccess(JSONObject r) {
                result[0] = r;
            }

            @Override
            public void onFail(String errMsg) {
            }

            @Override
            public void onCancel() {
            }
        });
        String js = page.loaded.get(0);
        assertTrue(js.startsWith("javascript:KDJSBridge2.FN_handleRequest('"));
        String literal = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        // Undoing \' and \\ recovers the JSON, which shows the bridge escapes quotes and
        // backslashes in the literal. The literal lies between the first and last single quote.
        JSONObject request = new JSONObject(literal.replace("\\'", "'").replace("\\\\", "\\"));
        assertEquals("getTitle", request.getString("identifier"));
        assertEquals("it's", request.getJSONObject("param").getString("k"));

        String id = request.getJSONObject("bridgeParam").getString("callbackID");
        // The page answers with module "h5", identifier "callback", the same callbackID and status
        // 0. The bridge hands the param to the native ICallback's onSuccess.
        page.bridge.handle(BridgePage.URL, "kdbridge://call?data=" + Uri.encode("{\"module\":\"h5\","
                + "\"identifier\":\"callback\",\"param\":{\"title\":\"Shop\"},"
                + "\"bridgeParam\":{\"callbackID\":\"" + id + "\",\"status\":{\"code\":0}}}"), page);
        assertEquals("Shop", result[0].getString("title"));

        // Calls made at once get ids of their own, so no call takes over another's callback.
        for (int i = 0; i < 20; i++) {
            // A null param and a null callback are accepted.
            page.bridge.callH5("getTitle", null, page, null);
        }
        // One earlier URL plus 20 new ones, all distinct. The identifier and param are the same
        // each time, so only a fresh callbackID can tell them apart.
        assertEquals(21, new HashSet<>(page.loaded).size());
    }
}
