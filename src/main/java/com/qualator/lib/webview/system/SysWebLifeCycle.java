/*
 * Implements WebLifeCycle for a SystemWebView. It forwards resume and pause to the view, stops
 * cookie sync on stop, and hands the view to WDWebX5 for cleanup on destroy.
 */
package com.qualator.lib.webview.system;

import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.cookie.WDCookieManager;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;

public class SysWebLifeCycle implements WebLifeCycle {

    private SystemWebView mWebView;

    public SysWebLifeCycle(SystemWebView systemWebView) {
        mWebView = systemWebView;
    }

    @Override
    public void onResume() {
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        mWebView.onPause();
    }

    @Override
    public void onStop() {
        WDCookieManager.stopSync(mWebView.getContext());
    }

    @Override
    public void onDestroy() {
        onDestroy(true);
    }

    /**
     * The flag is never read, so both destroy paths end in the same clearWebView call.
     */
    @Override
    public void onDestroy(boolean isFromActivityDestroy) {
        WDWebX5.getInstance().clearWebView(mWebView);
    }
}
