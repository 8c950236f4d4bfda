/*
 * Opens the native share flow through ShareUtils for a request from web content and reports the
 * outcome. The request's callback waits in pendingCallback until the FinishListener fires, and
 * each listener path clears it so a request is answered at most once. Completion and error both
 * reach onSuccess through sendResult, with "result" "0" or "-1" plus the platform code; only
 * validation errors use onFail.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.jalnelix.android.wdb.webview.util.ShareUtils;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share native
 */
@JSBridgeInject
public class SharePlugin extends ActivityAwarePlugin {

    /**
     * Holds a single request; a second share before the first ends replaces it, and the first
     * caller is never answered.
     */
    private ICallback pendingCallback;

    public SharePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {

        List<String> methods = new ArrayList<>();
        methods.add("share");
        return methods;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, ICallback callback) {
        if ("share".equals(action)) {
            share(jsonObject, callback);
        }
    }

    private void share(JSONObject jsonObject, ICallback callback) {
        pendingCallback = callback;
        ShareUtils.getInstance().share(getActivity(), jsonObject, new ShareUtils.FinishListener() {
            @Override
            public void onComplete(int platform) {
                sendResult("0", platform);
            }

            @Override
            public void onError(int platform, String msg) {
                // A share error still answers through onSuccess, with "-1" marking it; the error
                // message is not passed on.
                sendResult("-1", platform);
            }

            @Override
            public void onValidationError(String errorMsg) {
                if (pendingCallback != null) {
                    pendingCallback.onFail(errorMsg);
                }
                pendingCallback = null;
            }
        });
    }

    /**
     * 返回分享结果
     */
    private void sendResult(String shareResult, int type) {
        if (pendingCallback != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("result", shareResult);
                result.put("type", type);
                pendingCallback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Cleared even when building the JSON fails, so later listener events for this request
            // do nothing.
            pendingCallback = null;
        }

    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
