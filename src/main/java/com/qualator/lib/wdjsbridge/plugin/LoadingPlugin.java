/*
 * Shows and hides a single loading dialog for the page. The dialog is built lazily on the first
 * showLoading, once getActivity returns an Activity. It is then kept in a field and reused, so
 * later showLoading calls change the same dialog's flags and message.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.app.Activity;
import android.content.Context;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import webview.dialog.LoadingDialog;

/**
 * @Description:
 * 给前端提供Loading框
 */
public class LoadingPlugin extends AbsPlugin {

    private LoadingDialog loadingDialog;

    public LoadingPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("showLoading");
        identifiers.add("hideLoading");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        if ("showLoading".equals(identifier)) {
            if (loadingDialog == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    loadingDialog = new LoadingDialog(activity);
                }
            }
            if (loadingDialog == null) {
                callback.onFail("showLoading error");
                return;
            }
            String content = data.optString("content");
            // optInt gives 0 for a missing key, so by default the dialog can be cancelled neither
            // by back nor by a touch outside. Any non-zero value turns on the matching option.
            int cancelable = data.optInt("cancelable");
            int touchOutsideCancelable = data.optInt("touchOutsideCancelable");
            if (cancelable == 0) {//不可手动取消
                loadingDialog.setCancelable(false);
            } else {
                loadingDialog.setCancelable(true);
            }
            if (touchOutsideCancelable == 0) {//不可点击外部取消
                loadingDialog.setCanceledOnTouchOutside(false);
            } else {
                loadingDialog.setCanceledOnTouchOutside(true);
            }
            try {
                loadingDialog.showMessage(content);
            } catch (Exception e) {
                callback.onFail("showLoading error");
                return;
            }
        } else {
            // Any identifier other than showLoading hides the dialog. If no dialog was ever
            // created, this returns without calling the callback.
            if (loadingDialog == null) return;
            loadingDialog.dismiss();
        }
        callback.onSuccess(null);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
