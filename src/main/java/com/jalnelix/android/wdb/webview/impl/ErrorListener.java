/*
 * Handles WebView error callbacks. An SSL error is either continued or cancelled depending on
 * BPluginDebugUtil.isDebug(). The load-error and HTTP-error callbacks take no action.
 */
package com.jalnelix.android.wdb.webview.impl;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.listener.IErrorListener;

@Export
public class ErrorListener implements IErrorListener {

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (BPluginDebugUtil.isDebug()){
            sslErrorHandler.proceed();
        } else {
            // Cancelling stops loading the resource that raised the SSL error.
            sslErrorHandler.cancel();
        }
    }

    /**
     * Load errors reported with a code and URL, or with request and error objects, take no action
     * here.
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

    }

    @Override
    public void onReceivedHttpError() {

    }
}
