/*
 * Passes data from the page's JavaScript bridge to a protocol interceptor. Each constructor binds
 * the client to one kind of view: a WDWebView or a SystemWebView. handleBridge forwards the view's
 * current URL and the data only while that view exists and is not destroyed; otherwise it just
 * logs.
 */
package com.qualator.lib.webview.internal;

import android.util.Log;

import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.system.SystemWebView;

/**
 * 负责JS与Java之间的通信
 */

public class WDSessionClient {

    private IProtocolInterceptor mInterceptor;
    private WDWebView mWebView;
    private SystemWebView systemWebView;

    public WDSessionClient(IProtocolInterceptor interceptor, WDWebView webView) {
        mInterceptor = interceptor;
        mWebView = webView;
    }

    public WDSessionClient(IProtocolInterceptor interceptor, SystemWebView systemWebView) {
        mInterceptor = interceptor;
        this.systemWebView = systemWebView;
    }

    public void handleBridge(String data) {
        // The WDWebView branch is checked first. Each constructor leaves the other view field
        // null, so only one branch can apply.
        if (mWebView != null && !mWebView.hasDestroyed() && mInterceptor != null) {
            Log.d("WDWebView", "JavaScriptInterface channel handle protocol data");
            mInterceptor.handle(mWebView, mWebView.getUrl(), data);
        } else if (systemWebView != null && !systemWebView.hasDestroyed() && mInterceptor != null) {
            Log.d("WDWebView", "JavaScriptInterface channel handle protocol data");
            // For the system view the interceptor receives null as its view, and gets only the URL
            // and the data.
            mInterceptor.handle(null, systemWebView.getUrl(), data);
        } else {
            Log.d("WDWebView", "WebView is null or WebView has destroyed");
        }
    }
}
