/*
 * Stateless static helpers used across the container. getActivityFromContext walks a context's
 * wrapper chain, and parseJSONObjToBundle flattens page parameters into string extras. The two
 * openWeChat overloads chain: the one taking an id copies it to the clipboard, then delegates to
 * the plain one.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.qualator.framework.annotation.Export;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Small helpers shared by the container: the activity behind a context, the logger, page
 * parameters as a Bundle, and opening WeChat.
 */
@Export
public class CommonUtils {

    /**
     * Unwraps ContextWrappers until an Activity is found; null when there is none.
     */
    public static Activity getActivityFromContext(Context context) {
        // The loop stops at the first context that is not a wrapper, such as the Application's
        // base context, which gives null; a theme wrapper around an Activity yields that Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Logger getLogger() {
        return LogUtil.getLogger();
    }

    /**
     * Each value is put as its string form, so {"a":1} gives a="1". A null object gives an empty
     * Bundle.
     */
    public static Bundle parseJSONObjToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        if (jsonObject == null) {
            return bundle;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString coerces every type, so nested objects and arrays arrive as their JSON text
            // and true arrives as "true".
            bundle.putString(key, jsonObject.optString(key));
        }
        return bundle;
    }

    /**
     * False when WeChat is not installed or does not open.
     */
    public static boolean openWeChat(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        // The && short-circuits, so openWXApp is tried only when WeChat is reported installed.
        return api.isWXAppInstalled() && api.openWXApp();
    }

    /**
     * Copies the WeChat id so the user can paste it into WeChat's search, then opens WeChat.
     */
    public static boolean openWeChat(Context context, String weixinId) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service the copy is skipped, but WeChat is still opened.
        if (clipboard != null) {
            PrivacyProxyCall.Proxy.setPrimaryClip(clipboard, ClipData.newPlainText(null, weixinId));
        }
        return openWeChat(context);
    }
}
