/*
 * Builds the reply an ad page's callback receives; only success replies are built here, always
 * with code 0.
 */
package com.jalnelix.android.wdb.webview.ad;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The reply passed to the page's callBack: {"code":0,"message":"success","data":<result or "">}.
 */
public class AdJsBridgeResult {

    /** data: the result as a JSON text, or empty. */
    public static JSONObject buildSuccessJson(String data) {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "success");
        // Non-empty data is stored as a parsed JSON value, not as text; malformed text makes
        // JSON.parse throw.
        result.put("data", TextUtils.isEmpty(data) ? "" : JSON.parse(data));
        return result;
    }
}
