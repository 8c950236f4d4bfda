package com.qualator.lib.wdjsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A page on the bridge: sends kdbridge:// requests and records the javascript: URLs loaded back. */
class BridgePage implements ILoader {

    static final String URL = "https://shop.example/page";

    final List<String> loaded = new ArrayList<>();
    final JSBridge bridge;

    BridgePage(Context context) {
        bridge = JSBridge.create(context);
    }

    @Override
    public void loadUrl(String url) {
        loaded.add(url);
    }

    /**
     * callbackID is fixed at "42". A null param drops the param key completely:
     * href("shop","pick",null,"call") encodes
     * {"module":"shop","identifier":"pick","bridgeParam":{"action":"call","callbackID":"42"}}.
     */
    static String href(String module, String identifier, String param, String action) {
        return "kdbridge://call?data=" + Uri.encode("{\"module\":\"" + module + "\",\"identifier\":\"" + identifier
                + "\"" + (param == null ? "" : ",\"param\":" + param)
                + ",\"bridgeParam\":{\"action\":\"" + action + "\",\"callbackID\":\"42\"}}");
    }

    void call(String identifier, String param) {
        bridge.handle(URL, href("WDJSBridge", identifier, param, "call"), this);
    }

    /** The argument of the last javascript: call, {"param":…,"bridgeParam":…}. */
    JSONObject reply() throws Exception {
        String js = loaded.get(loaded.size() - 1);
        // Cuts from the first '(' to the last ')', so parentheses inside the JSON don't matter.
        // When nothing has been loaded, the get on the line above throws.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject param() throws Exception {
        return reply().getJSONObject("param");
    }

    /** Waits (up to 15 s) for a reply made off the main thread. */
    JSONObject awaitParam() throws Exception {
        // Ends as soon as loaded holds anything, so an older reply already in the list makes it
        // return at once; callers clear loaded first. After 1500 × 10 ms with nothing loaded,
        // param() fails.
        for (int i = 0; i < 1500 && loaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return param();
    }
}
