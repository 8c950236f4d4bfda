/*
 * Copies text sent from JavaScript onto the system clipboard. The "content" parameter is rejected
 * when empty; otherwise it is placed as plain text through PrivacyProxyCall's setPrimaryClip
 * wrapper and acknowledged with result "0". Unlike the other plugins here, it implements IPlugin
 * directly and reaches the clipboard service through the global Application rather than a plugin
 * context.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class ClipboardPlugin implements IPlugin {
    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<String>();
        identifiers.add("copyText");
        return identifiers;
    }

    @Override
    public void handle(String name, JSONObject params, ICallback callback) {
        // Other identifiers are ignored and get no reply.
        if ("copyText".equals(name)) {
            String value = params.optString("content", "");
            if (TextUtils.isEmpty(value)) {
                callback.onFail("内容为空");
                return;
            }
            try {
                ClipboardManager clipboard = (ClipboardManager) Globals.getApplication()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // A null ClipboardManager is reported through onFail with an empty message; the
                // clip is given no label.
                if (clipboard != null) {
                    // 设置剪切板内容
                    PrivacyProxyCall.Proxy.setPrimaryClip(clipboard, ClipData.newPlainText(null,
                            value));
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("result", "0");
                    callback.onSuccess(resultObj);
                } else {
                    callback.onFail("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail("");
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
