/*
 * Shows a toast with the page's content text under the WDJSBridge module, then reports success at
 * once.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 给前端提供 Toast 提示, duration 为 1 时显示较长时间
 */
public class ToastPlugin extends AbsPlugin {

    public ToastPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("showToast");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        // Missing content yields "" from optString and is rejected.
        String content = data.optString("content");
        if (TextUtils.isEmpty(content)) {
            callback.onFail("content can not be null");
            return;
        }
        // Any duration other than 1 gives the short toast, including a missing one read as 0, or a
        // value of 2.
        int duration = data.optInt("duration") == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // The toast is shown on the plugin's context, and the success callback does not wait for
        // it.
        Toast.makeText(getContext(), content, duration).show();
        callback.onSuccess(null);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
