/*
 * Same back-press scheme as the activity handler, for a page hosted in a WebViewFragment. A JS
 * interception callback registered for the current URL takes the press first. Otherwise the
 * fragment's web view goes back and the close button appears. Unlike the activity version, nothing
 * is finished when there is no history, and the close action does nothing.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.text.TextUtils;
import android.view.View;

import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.WebViewFragment;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONObject;

/**
 * 点击当前页关闭按钮后的处理：
 * <p>
 * 返回时若没有触发JS拦截返回方法，则网页回退并显示关闭按钮
 */
public class FragmentCloseButtonHandler implements IActionHandler {

    private InterceptCallbackManager callbackManager;
    private WebViewFragment fragment;
    private View closeButton;
    /**
     * Becomes true after the first successful web back step and is never reset; onActive reads it
     * to keep the button shown.
     */
    private boolean hasNavigatedBack = false;

    public FragmentCloseButtonHandler(InterceptCallbackManager callbackManager, WebViewFragment fragment) {
        this.callbackManager = callbackManager;
        this.fragment = fragment;

        if (fragment == null) {
            return;
        }

        // Looks the button up in the fragment's view hierarchy, so the handler has to be built
        // after that view exists.
        closeButton = fragment.getView().findViewById(R.id.webview_titlebar_close);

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
        if (fragment == null) {
            return;
        }

        if (callbackManager != null) {
            if (!TextUtils.isEmpty(fragment.getCurrentUrl())) {
                ICallback callback = callbackManager.remove(fragment.getCurrentUrl());
                if (callback != null) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("type", "backIntercept");
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After the page has been told, the web view does not also go back for this
                    // press.
                    return;
                }
            }
        }

        // When goBack() fails, the press ends here with no other effect.
        if (fragment.goBack()) {
            showCloseButton();
            hasNavigatedBack = true;
        }
    }

    @Override
    public void onCloseAction() {
    }

    private void showCloseButton() {
        if (closeButton == null) {
            return;
        }
        Object tag = closeButton.getTag();
        // A String tag of "invisible" keeps the button hidden whatever the back state.
        if (tag instanceof String && "invisible".equals(tag)) {
            return;
        }
        closeButton.setVisibility(View.VISIBLE);
    }
}
