/*
 * Declares a hook for WebView resource requests in two overloads: one takes the full request
 * object, the other only its URL.
 */
package com.qualator.lib.webview.external.interceptor;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

public interface WebRequestInterceptor {

    WebResourceResponse onWebViewRequest(WebView webView, WebResourceRequest request);

    WebResourceResponse onWebViewRequest(WebView webView, String url);
}
