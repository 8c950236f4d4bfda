/*
 * Handles back and close actions for a web screen and keeps the title-bar close button in step
 * with navigation. A back press first gives an intercept callback keyed by the current URL one
 * chance to consume it. Otherwise the page goes back in history, or the activity finishes when
 * there is no history. Once a back navigation succeeds, the close button is shown and stays shown
 * on later activations.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.text.TextUtils;
import android.view.View;

import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.WebViewActivity;
import com.jalnelix.android.wdb.webview.cache.InterceptCallbackManager;
import com.jalnelix.android.wdb.webview.interfaces.IActionHandler;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONObject;

public class WebViewActionHandler implements IActionHandler {
    /**
     * Set to true after the first successful in-page back and never cleared in this class, so
     * later onActive calls keep showing the close button.
     */
    private boolean wentBack = false;
    private InterceptCallbackManager interceptManager;
    private WebViewActivity activity;
    private View closeButton;

    public WebViewActionHandler(InterceptCallbackManager interceptManager, WebViewActivity activity) {
        this.interceptManager = interceptManager;
        this.activity = activity;
        if (activity == null) {
            return;
        }
        // Left null when activity is null, and every method that touches the button checks for
        // that.
        closeButton = activity.findViewById(R.id.webview_titlebar_close);
    }
    
    @Override
    public void onActive() {
        if (wentBack) {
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
        if (interceptManager != null && !TextUtils.isEmpty(activity.getWebViewUrl())) {
            // remove takes the callback out before it fires, so an intercept is one-shot and the
            // next back press for the same URL navigates normally.
            ICallback callback = interceptManager.remove(activity.getWebViewUrl());
            if (callback != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "backIntercept");
                    callback.onSuccess(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns even when notifying the callback threw, so an intercepted back press
                // never navigates.
                return;
            }
        }
        // A false result from goBack means no history is left, so the screen closes instead.
        if (!activity.goBack()) {
            activity.finish();
        } else {
            showCloseButton();
            wentBack = true;
        }
    }

    @Override
    public void onCloseAction() {
        if (activity != null) {
            activity.finish();
        }
    }
    
    private void showCloseButton() {
        if (null == closeButton) {
        	return;
        }
        
        Object closeTag = closeButton.getTag();
        // A String tag of "invisible" keeps the button hidden whatever the navigation state.
        if(closeTag !=null && closeTag instanceof String){
        	if("invisible".equals(closeTag)){
        		return;
        	}
        }
        
        closeButton.setVisibility(View.VISIBLE);
    }
}
