/*
 * Immutable code and reason pair carried in bridgeParam.status, with four predefined values for
 * codes 0 to 3.
 */
package com.qualator.lib.wdjsbridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桥接层处理状态, 写在 bridgeParam.status 中: {"code":0,"reason":"ok"}
 */
public class Status {

    public static final Status OK = new Status(0, "ok");
    public static final Status ACTION_UNKNOWN = new Status(1, "action unknown");
    public static final Status PARAM_MISSING = new Status(2, "param missing");
    public static final Status UNSUPPORTED_FEATURE = new Status(3, "unsupported feature");

    private final int code;
    private final String reason;

    public Status(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int code() {
        return code;
    }

    public String reason() {
        return reason;
    }

    /**
     * These conversions are package-private, so only BridgeParam and other classes in this package
     * use them.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("reason", reason);
    }

    static Status fromJson(JSONObject json) {
        // A missing code reads as 0, and every call builds a new instance, so compare code() with
        // OK's code instead of comparing identity.
        return json == null ? null : new Status(json.optInt("code"), json.optString("reason", null));
    }
}
