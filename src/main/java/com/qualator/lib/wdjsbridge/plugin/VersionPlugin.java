/*
 * Replies to getBridgeVersion with the version part of JSBridge.userAgentField. Unlike the
 * AbsPlugin subclasses, it needs no Context.
 */
package com.qualator.lib.wdjsbridge.plugin;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge 版本, 与 User-Agent 中 KDJSBridge2/{版本号} 一致
 */
public class VersionPlugin implements IPlugin {

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getBridgeVersion");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        String field = JSBridge.userAgentField();
        JSONObject result = new JSONObject();
        try {
            // Takes everything after the first slash, so a field like KDJSBridge2/1.2.0 gives
            // 1.2.0; with no slash, indexOf is -1 and the whole field is returned.
            result.put("bridgeVersion", field.substring(field.indexOf('/') + 1));
            callback.onSuccess(result);
        } catch (JSONException e) {
            // A JSON put failure reports onFail with no message.
            callback.onFail(null);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
