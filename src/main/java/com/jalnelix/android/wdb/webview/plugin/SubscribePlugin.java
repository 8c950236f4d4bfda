/*
 * Lets a page subscribe to native data by identifier. Each call registers a handler in
 * DynamicPluginManager that forwards later deliveries to the page's callback. Because the handler
 * holds on to that callback, one subscription can answer many times, and repeated subscriptions
 * with the same identifier pile up as separate handlers.
 */
package com.jalnelix.android.wdb.webview.plugin;

import android.text.TextUtils;

import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 这个类专门用于订阅的lib外h5api交互
 */
@JSBridgeInject
public class SubscribePlugin implements IPlugin<IExtCallback> {

    @Override
    public List<String> identifiers() {
        final List<String> list = new ArrayList<>();
        list.add("subscribe");
        return list;
    }

    @Override
    public void handle(String act, JSONObject jsonObject,  IExtCallback callback) {
        final String identifier = jsonObject.optString("identifier");
        // Without an identifier nothing is registered and the callback never fires.
        if (TextUtils.isEmpty(identifier)) {
            return;
        }
        DynamicPluginManager.getInstance().addCallbackBridge(identifier, new ICallbackBridgeHandler() {
            @Override
            public void callback(String identifier, String data) {
                // Null data is dropped silently; otherwise the string is wrapped under the
                // jsonData key.
                if (callback != null && data != null) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("jsonData", data);
                        callback.onSuccess(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail("");
                    }
                }
            }
        });
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
