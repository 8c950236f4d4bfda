/*
 * Lets the page write plain text to the system clipboard and read back the text of the first clip
 * item. Both clipboard calls go through PrivacyProxyCall.Proxy. handle fails early when the
 * clipboard service is unavailable, then dispatches by identifier; other identifiers get no
 * callback.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardPlugin extends AbsPlugin {
    public ClipboardPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("setClipboardData");
        identifiers.add("getClipboardData");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            callback.onFail("get clipboard service failed");
            return;
        }

        if ("setClipboardData".equals(identifier)) {
            // optString returns "" for a missing key, and setClipboard also turns null into "". So
            // a missing data field sets the clipboard to empty text, and the call still succeeds.
            String text = data.optString("data");
            setClipboard(clipboard, text, callback);

        } else if ("getClipboardData".equals(identifier)) {
            getClipboard(clipboard, callback);
        }
    }

    private void setClipboard(ClipboardManager clipboard, String data, ICallback callback) {
        if (data == null) {
            data = "";
        }

        ClipData clipData = ClipData.newPlainText(null, data);
        PrivacyProxyCall.Proxy.setPrimaryClip(clipboard, clipData);
        callback.onSuccess(null);
    }

    private void getClipboard(ClipboardManager clipboard, ICallback callback) {
        CharSequence text = "";
        ClipData clip = PrivacyProxyCall.Proxy.getPrimaryClip(clipboard);
        // Only the first item is read, and coerceToText turns a non-text item into text. An empty
        // or absent clip gives {"data":""}.
        if(clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            text = item.coerceToText(getContext());
        }

        JSONObject result = new JSONObject();
        try {
            result.put("data", text);
            callback.onSuccess(result);
        } catch (JSONException e) {
            callback.onFail(null);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
