/*
 * Relays web view lifecycle changes to the page: handle for "webviewLifeCycleChange" only stores
 * the callback, and the host later calls onWebForeground, onWebBackground or onWebDestroy to push
 * a {"type": ...} event through it. Events raised before handle has run are dropped.
 */
package com.qualator.lib.wdjsbridge.plugin;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewLifecyclePlugin implements IPlugin {

    /**
     * Replaced on each handle call, so only the most recent subscriber receives events;
     * getCallback exposes it to the host.
     */
    private ICallback callback;

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("webviewLifeCycleChange");
        return identifiers;
    }

    public ICallback getCallback() {
        return callback;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        this.callback = callback;
    }

    public void onWebForeground() {
        if (callback == null) {
            return;
        }
        // Sends {"type":"foreground"}; if building the JSON throws, onFail is called with null
        // instead, and the other two events follow the same pattern.
        JSONObject data = new JSONObject();
        try {
            data.put("type", "foreground");
            callback.onSuccess(data);
        } catch (JSONException e) {
            callback.onFail(null);
        }
    }

    public void onWebBackground() {
        if (callback == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "background");
            callback.onSuccess(data);
        } catch (JSONException e) {
            callback.onFail(null);
        }
    }

    public void onWebDestroy() {
        if (callback == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "destroy");
            callback.onSuccess(data);
        } catch (JSONException e) {
            callback.onFail(null);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
