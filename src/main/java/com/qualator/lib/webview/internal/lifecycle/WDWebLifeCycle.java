/*
 * Forwards resume and pause to the web view and records the matching state. On stop it halts
 * cookie syncing. On the first destroy it hands the view to WDWebX5 for clearing. mState starts
 * null, so the first event of any kind always acts.
 */
package com.qualator.lib.webview.internal.lifecycle;

import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.cookie.WDCookieManager;

/**
 * Lifecycle adapter for a WDWebView. Once destroyed, later events are ignored.
 */
public class WDWebLifeCycle implements WebLifeCycle {

    private final WDWebView mWebView;
    /**
     * Null until the first event; once it is Destroy it never changes again.
     */
    private WebLifeCycleState mState;

    public WDWebLifeCycle(WDWebView webView) {
        mWebView = webView;
    }

    @Override
    public void onResume() {
        if (mState == WebLifeCycleState.Destroy) {
            return;
        }
        mState = WebLifeCycleState.WebForeground;
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        if (mState == WebLifeCycleState.Destroy) {
            return;
        }
        mState = WebLifeCycleState.WebBackground;
        mWebView.onPause();
    }

    @Override
    public void onStop() {
        // This step does not check the Destroy state, so cookie syncing is stopped even after
        // destroy.
        WDCookieManager.stopSync(mWebView.getContext());
    }

    @Override
    public void onDestroy() {
        onDestroy(true);
    }

    @Override
    public void onDestroy(boolean isFromActivityDestroy) {
        if (mState == WebLifeCycleState.Destroy) {
            return;
        }
        // Set before clearWebView, so any onDestroy reached while clearing runs returns at once.
        mState = WebLifeCycleState.Destroy;
        WDWebX5.getInstance().clearWebView(mWebView);
    }
}
