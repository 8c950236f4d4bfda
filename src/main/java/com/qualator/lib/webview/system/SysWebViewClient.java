/*
 * Adapts the system android.webkit WebViewClient callbacks to a com.tencent.smtt X5 SDK
 * WebViewClient delegate, converting requests, errors, responses and SSL objects through
 * WebConvertUtils. The delegate receives null in place of the web view. Callbacks that return a
 * decision or settle a handler (URL override, request interception, SSL errors, visited history)
 * go either to the delegate or to super. Notifications (page start and finish, errors) reach the
 * delegate first and then always reach super.
 */
package com.qualator.lib.webview.system;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.qualator.lib.webview.internal.WDWebViewClient;

public class SysWebViewClient extends android.webkit.WebViewClient {

    /**
     * A null delegate makes every callback behave as the system default.
     */
    com.tencent.smtt.sdk.WebViewClient wdWebViewClient;

    public SysWebViewClient(com.tencent.smtt.sdk.WebViewClient webViewClient) {
        wdWebViewClient = webViewClient;
    }

    /**
     * Reports the delegate's block flag only when the delegate is a WDWebViewClient; any other
     * delegate, or a null one, reads as not blocked.
     */
    public boolean isBlock(){
        if (wdWebViewClient != null && wdWebViewClient instanceof WDWebViewClient){
            return ((WDWebViewClient) wdWebViewClient).isBlock();
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView sysWebView, String url) {
        if (wdWebViewClient != null) {
            // The delegate's boolean is returned as-is: true keeps the web view from loading the
            // URL itself.
            return wdWebViewClient.shouldOverrideUrlLoading(null, url);
        }
        return super.shouldOverrideUrlLoading(sysWebView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView sysWebView, WebResourceRequest request) {
        // The request is wrapped, not copied, so the delegate reads the URL, method and headers
        // from it at call time.
        if (wdWebViewClient != null) {
            return wdWebViewClient.shouldOverrideUrlLoading(null,
                    WebConvertUtils.convertWebResourceRequest(request));
        }
        return super.shouldOverrideUrlLoading(sysWebView, request);
    }

    @Override
    public void onPageStarted(android.webkit.WebView sysWebView, String url, Bitmap favicon) {
        if (wdWebViewClient != null) {
            wdWebViewClient.onPageStarted(null, url, favicon);
        }
        // super runs after the delegate in every case, so the system default still sees each page
        // start.
        super.onPageStarted(sysWebView, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView sysWebView, String url) {
        if (wdWebViewClient != null) {
            wdWebViewClient.onPageFinished(null, url);
        }
        super.onPageFinished(sysWebView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView sysWebView, String url) {
        if (wdWebViewClient != null) {
            // The delegate's X5 response is converted to a system one. A null from the delegate
            // stays null, which lets the web view load the resource normally. The status code and
            // reason phrase may be adjusted during the conversion.
            return WebConvertUtils.convertWebResourceResponse(
                    wdWebViewClient.shouldInterceptRequest(null, url));
        }
        return super.shouldInterceptRequest(sysWebView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView sysWebView, WebResourceRequest request) {
        if (wdWebViewClient != null) {
            return WebConvertUtils.convertWebResourceResponse(
                    wdWebViewClient.shouldInterceptRequest(null,
                            WebConvertUtils.convertWebResourceRequest(request))
            );
        }
        return super.shouldInterceptRequest(sysWebView, request);
    }

    @Override
    public void onReceivedError(android.webkit.WebView sysWebView, int errorCode, String description, String failingUrl) {
        if (wdWebViewClient != null) {
            wdWebViewClient.onReceivedError(null, errorCode, description, failingUrl);
        }
        super.onReceivedError(sysWebView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(android.webkit.WebView sysWebView, WebResourceRequest request, WebResourceError error) {
        if (wdWebViewClient != null) {
            wdWebViewClient.onReceivedError(null,
                    WebConvertUtils.convertWebResourceRequest(request),
                    WebConvertUtils.convertWebResourceError(error));
        }
        super.onReceivedError(sysWebView, request, error);
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView sysWebView, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (wdWebViewClient != null) {
            // The system error response is converted to the X5 type so the delegate can read its
            // status and headers.
            wdWebViewClient.onReceivedHttpError(null,
                    WebConvertUtils.convertWebResourceRequest(request),
                    WebConvertUtils.convertWebResourceResponse(errorResponse));
        }
        super.onReceivedHttpError(sysWebView, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView sysWebView, SslErrorHandler sslErrorHandler, SslError error) {
        if (wdWebViewClient != null) {
            // When a delegate is present, super is skipped. The delegate must therefore call
            // proceed or cancel on the wrapped handler, which forwards the call to the system
            // handler.
            wdWebViewClient.onReceivedSslError(null,
                    WebConvertUtils.convertSslErrorHandler(sslErrorHandler),
                    WebConvertUtils.convertSslError(error));
        } else {
            super.onReceivedSslError(sysWebView, sslErrorHandler, error);
        }
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView sysWebView, String url, boolean isReload) {
        if (wdWebViewClient != null) {
            wdWebViewClient.doUpdateVisitedHistory(null, url, isReload);
        } else {
            super.doUpdateVisitedHistory(sysWebView, url, isReload);
        }
    }

}
