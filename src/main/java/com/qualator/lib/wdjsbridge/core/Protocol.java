/*
 * Static helpers for the kdbridge message format. parseData reads an incoming call from a body or
 * from the URL's data parameter. generateData writes an outgoing call for a JS string, and the
 * predicates classify URLs, identifiers and actions.
 */
package com.qualator.lib.wdjsbridge.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qualator.lib.wdjsbridge.model.BridgeParam;
import com.qualator.lib.wdjsbridge.model.ParamData;

import org.json.JSONObject;

/**
 * 通信协议
 * <p>
 * H5 -> 原生: kdbridge://call?data=encodeURIComponent(JSON), JSON 为
 * {"module":"...","identifier":"...","param":{...},"callback":"...","bridgeParam":{"action":"call","callbackID":"..."}};
 * 给出数据正文(bodyContents)时, 正文即 JSON。
 * H5 回复原生调用时 identifier 为 "callback", bridgeParam 带原 callbackID 与 status。
 */
public class Protocol {

    public static final String SCHEME = "kdbridge";

    public static final String ACTION_CALL = "call";

    public static final String RESULT_IDENTIFIER = "callback";

    public static ParamData parseData(String href, String... bodyContents) {
        String json = null;
        // A body wins over the URL only when it looks like a JSON object after trimming; any other
        // body falls back to the href.
        if (bodyContents != null && bodyContents.length > 0) {
            String body = TextUtils.join("", bodyContents);
            if (body.trim().startsWith("{")) {
                json = body;
            }
        }
        try {
            // getQueryParameter decodes the value, so %7B%7D arrives as {}; an href without "://"
            // is not parsed at all.
            if (json == null && href != null && href.contains("://")) {
                json = Uri.parse(href).getQueryParameter("data");
            }
            // Empty or missing data gives null, and malformed JSON also gives null through the
            // catch below.
            return TextUtils.isEmpty(json) ? null : ParamData.fromJson(new JSONObject(json));
        } catch (Exception e) {
            Log.w(JSBridge.TAG, "parse bridge data failed", e);
            return null;
        }
    }

    public static boolean isResultData(String identifier) {
        return RESULT_IDENTIFIER.equals(identifier);
    }

    public static boolean isCallAction(String action) {
        return ACTION_CALL.equals(action);
    }

    /**
     * 原生 -> H5 的请求数据, 可直接放进 JS 单引号字符串
     */
    public static String generateData(String module, String identifier, JSONObject param, String callbackId) {
        ParamData data = new ParamData();
        data.module = module;
        data.identifier = identifier;
        data.param = param != null ? param : new JSONObject();
        data.bridgeParam = new BridgeParam();
        data.bridgeParam.action = ACTION_CALL;
        data.bridgeParam.callbackID = callbackId;
        // Backslashes must be doubled before quotes are escaped; in the other order, a quote would
        // become \' and then \\', which ends the JS string early.
        return data.toString().replace("\\", "\\\\").replace("'", "\\'");
    }

    public static boolean isBridgeUrl(String url, String... schemes) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (schemes == null || schemes.length == 0) {
            schemes = new String[]{SCHEME};
        }
        for (String scheme : schemes) {
            if (url.startsWith(scheme + "://")) {
                return true;
            }
        }
        return false;
    }
}
