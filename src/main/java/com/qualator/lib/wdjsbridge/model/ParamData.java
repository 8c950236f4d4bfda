/*
 * One bridge message as plain fields, with org.json conversion in both directions. Protocol builds
 * it from incoming text and also writes it for outgoing calls.
 */
package com.qualator.lib.wdjsbridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次桥接调用的数据:
 * {"module":"...","identifier":"...","param":{...},"callback":"...","bridgeParam":{...}}
 */
public class ParamData {

    public String module;

    public String identifier;

    public JSONObject param;

    // H5 接收结果的函数名, 为空时使用 KDJSBridge2.onComplete
    public String callback;

    public BridgeParam bridgeParam;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("module", module);
        json.put("identifier", identifier);
        json.put("param", param);
        json.put("callback", callback);
        // Null fields vanish from the output, because put with a null value removes the key.
        json.put("bridgeParam", bridgeParam == null ? null : bridgeParam.toJson());
        return json;
    }

    public static ParamData fromJson(JSONObject json) {
        // Expects a non-null object. Missing fields stay null, and param is null when it is absent
        // or not an object.
        ParamData data = new ParamData();
        data.module = json.optString("module", null);
        data.identifier = json.optString("identifier", null);
        data.param = json.optJSONObject("param");
        data.callback = json.optString("callback", null);
        data.bridgeParam = BridgeParam.fromJson(json.optJSONObject("bridgeParam"));
        return data;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
