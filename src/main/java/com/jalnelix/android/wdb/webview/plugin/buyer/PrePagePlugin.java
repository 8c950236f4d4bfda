/*
 * Answers the bridge action getWdPrePage with the key PageTracker currently reports. The key is
 * wrapped as {"page": key} and passed to the caller's success callback.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;

import com.jalnelix.android.wdb.webview.util.PageTracker;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsBridge Plugin
 *
 */
@JSBridgeInject
public class PrePagePlugin extends AbsPlugin {

    public PrePagePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<String>();
        list.add("getWdPrePage");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        // Any other action is ignored without touching the callback, so the page gets no reply for
        // it.
        if ("getWdPrePage".equals(action)) {
            try {
                JSONObject result = new JSONObject();
                result.put("page", PageTracker.getCurrentPageKey());
                callback.onSuccess(result);
            } catch (JSONException e) {
                // If building the JSON fails, the error is only printed and the callback is never
                // invoked.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

}
