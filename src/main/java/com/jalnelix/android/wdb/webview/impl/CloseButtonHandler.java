/*
 * Handles back and close presses for a page shown in an AdWebViewActivity. A back press first goes
 * to a JS callback registered for the current URL in InterceptCallbackManager. If there is one,
 * the callback gets "backIntercept" and nothing else happens. Otherwise the web view goes back, or
 * the activity finishes when there is no history. The hasNavigatedBack flag lets onActive keep the
 * close button shown after the first web back step.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.text.TextUtils;
import android.view.View;

import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.ad.AdWebViewActivity;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONObject;

/**
 * 点击当前页关闭按钮后的处理：
 * <p>
 * 如果按下返回键没有响应，并且没有触发JS拦截返回方法，结束当前页
 */
public class CloseButtonHandler implements IActionHandler {

    /**
     * Reads the close button only when the activity is not null. Without it onActive does nothing.
     */
    private InterceptCallbackManager callbackManager;
    private AdWebViewActivity activity;
    private View closeButton;
    /**
     * Set after the first successful web back step and never cleared.
     */
    private boolean hasNavigatedBack = false;

    public CloseButtonHandler(InterceptCallbackManager callbackManager, AdWebViewActivity activity) {
        this.callbackManager = callbackManager;
        this.activity = activity;

        if (activity == null) {
            return;
        }

        // Stays null when the activity is null, and every use of the button checks for that.
        closeButton = activity.findViewById(R.id.webview_titlebar_close);

    }

    @Override
    public void onActive() {
        if (hasNavigatedBack) {
            showCloseButton();
        } else if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackAction() {
        if (activity == null) {
            return;
        }

        if (callbackManager != null) {
            if (!TextUtils.isEmpty(activity.getWebViewUrl())) {
                ICallback callback = callbackManager.remove(activity.getWebViewUrl());
                if (callback != null) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("type", "backIntercept");
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Once the page has been told about the press, the web view does not also go
                    // back for it.
                    return;
                }
            }
        }

        // goBack() returning false means there is no history, so the page closes; back on the
        // first loaded page finishes the activity.
        if (!activity.goBack()) {
            activity.finish();
        } else {
            showCloseButton();
            hasNavigatedBack = true;
        }
    }

    @Override
    public void onCloseAction() {
        if (activity != null) {
            activity.finish();
        }
    }

    private void showCloseButton() {
        if (closeButton == null) {
            return;
        }
        Object tag = closeButton.getTag();
        // A String tag of "invisible" on the button keeps it hidden, whatever the back state.
        if (tag instanceof String && "invisible".equals(tag)) {
            return;
        }
        closeButton.setVisibility(View.VISIBLE);
    }
}
