/*
 * Receives load errors from the Tencent WebView SDK and passes main-frame load failures on to a UI
 * callback. Only the errorCode/description overload of onReceivedError reaches the callback. The
 * request-based error overload and the no-argument HTTP error method do nothing, and the other
 * HTTP error overload only logs the URL.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.util.Log;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.listener.IFixErrorListener;

@Export
public class H5ErrorListener implements IFixErrorListener {

    /**
     * May be null, and then errors are only logged.
     */
    private UiCallback callback;

    public H5ErrorListener(UiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.e("errorListener", "onReceivedHttpError:" + request.getUrl());
    }

    @Override
    public void onReceivedHttpError() {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("errorListener", "onReceivedError:---------failingUrl" + failingUrl + "----errorCode" + errorCode + "------description" + description);
        if (callback != null) {
            // Only the failing URL is passed on; the code and description stay in the log.
            callback.errorHappened(failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (BPluginDebugUtil.isDebug()) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    @Export
    public interface UiCallback {
        /**
         * Receives the URL from each onReceivedError(view, errorCode, description, failingUrl)
         * report.
         */
        void errorHappened(String url);
    }

}
