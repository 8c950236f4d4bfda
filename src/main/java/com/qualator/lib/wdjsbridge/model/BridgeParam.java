/*
 * Bridge-level part of a message, converted to and from org.json. It holds the action, the id that
 * pairs a reply with its request, and an optional status.
 */
package com.qualator.lib.wdjsbridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桥接参数: {"action":"call","callbackID":"...","status":{"code":0,"reason":"ok"}}
 */
public class BridgeParam {

    public String action;

    public String callbackID;

    public Status status;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", action);
        json.put("callbackID", callbackID);
        // A null status is left out entirely; a null callbackID above also drops its key, because
        // org.json's put removes a key given a null value.
        if (status != null) {
            json.put("status", status.toJson());
        }
        return json;
    }

    public static BridgeParam fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BridgeParam bridgeParam = new BridgeParam();
        bridgeParam.action = json.optString("action", null);
        bridgeParam.callbackID = json.optString("callbackID", null);
        bridgeParam.status = Status.fromJson(json.optJSONObject("status"));
        return bridgeParam;
    }
}
