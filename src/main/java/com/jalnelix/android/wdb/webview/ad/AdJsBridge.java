/*
 * Turns JSON messages from the ad page's JavaScript bridge into native actions and answers them by
 * evaluating JavaScript in the page. dispatch parses the message, picks a handler by its action
 * name, and each handler reports back through callJs on the AdBridgeCallback given with the
 * message. That callback is both the way back into the page (loadUrl) and the way to close the
 * host (close). The class keeps no state, so every message is handled on its own.
 */
package com.jalnelix.android.wdb.webview.ad;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.android.wdb.webview.plugin.common.StatusBarPlugin;

import org.json.JSONException;

/**
 * js bridge
 */

public class AdJsBridge {

    /**
     * Bad JSON, a missing action or an unknown action is dropped with no reply, and each handler
     * is wrapped so that its exceptions are printed instead of reaching the caller.
     */
    public static void dispatch(String data, AdBridgeCallback callback) {
        AdJsBridgeProtocol jsBridgeRequest = null;
        try {
            jsBridgeRequest = JSONObject.parseObject(data, AdJsBridgeProtocol.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsBridgeRequest == null || jsBridgeRequest.action == null) {
            return;
        }

        String action = jsBridgeRequest.action;
        switch (action) {
            case "closeSelf":
                try {
                    handleCloseSelf(jsBridgeRequest, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "getStateHeight":
                try {
                    handleGetStateHeight(jsBridgeRequest, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private static void handleGetStateHeight(AdJsBridgeProtocol jsBridgeRequest, AdBridgeCallback callback) {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            // Both heights are measured in pixels and sent in dip; the concave-screen flag is sent
            // as the string "1" or "0", not as a boolean.
            jsonObject.put("statusBarHeight", AppUtil.DensityUtil.px2dip(AppUtil.getAppContext(), WDBStatusBarUtils.getStatusBarHeight(AppUtil.getAppContext())));
            jsonObject.put("homeBarHeight", AppUtil.DensityUtil.px2dip(AppUtil.getAppContext(), StatusBarPlugin.getBottomStatusHeight(AppUtil.getAppContext())));
            jsonObject.put("isConcaveScreen", StatusBarPlugin.isConcaveScreen(AppUtil.getAppContext()) ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A reply is sent only when the page named a callback function; without one the lookup
        // still runs but its result is discarded.
        if (!TextUtils.isEmpty(jsBridgeRequest.getCallBack())) {
            callJs(callback, jsBridgeRequest.getCallBack(), AdJsBridgeResult.buildSuccessJson(jsonObject.toString()).toString());
        }
    }

    private static void handleCloseSelf(AdJsBridgeProtocol jsBridgeRequest, AdBridgeCallback callback) {
        if (!TextUtils.isEmpty(jsBridgeRequest.getCallBack())) {
            callJs(callback, jsBridgeRequest.getCallBack(), AdJsBridgeResult.buildSuccessJson("").toString());
        }
        // The success reply is queued before close, so the page is told before the host finishes;
        // closing happens even when no callback was named.
        callback.close();
    }

    private static boolean callJs(AdBridgeCallback callback, String callBack, String jsBridgeResultJson) {
        // For callback "cb" this yields "javascript:cb({...});", with the result JSON passed
        // straight in as the argument; the method always returns true.
        String jsBridgeResultStr = String.format("javascript:%s(%s);", callBack, jsBridgeResultJson);
        callback.loadUrl(jsBridgeResultStr);
        return true;
    }
}
