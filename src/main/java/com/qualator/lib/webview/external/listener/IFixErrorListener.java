/*
 * Extends the error listener with an HTTP-error callback that receives the WebView, the request
 * and the response, unlike the inherited callback, which takes no parameters.
 */
package com.qualator.lib.webview.external.listener;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

public interface IFixErrorListener extends IErrorListener {
    /**
     * IErrorListener.onReceivedHttpError的带参数版本，会返回请求与响应内容
     */
    void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse);

}
