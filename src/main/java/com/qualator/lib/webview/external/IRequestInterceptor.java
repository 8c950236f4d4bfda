/*
 * Extension contract that may supply a web resource response for a request, given either as a bare
 * URL string or as a full request object.
 */
package com.qualator.lib.webview.external;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

public interface IRequestInterceptor extends IExtension {

    WebResourceResponse request(WebView view, String url);

    WebResourceResponse request(WebView view, WebResourceRequest request);
}
