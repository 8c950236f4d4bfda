/*
 * Extension contract taking a web view, URL and protocol, and answering with a boolean.
 */
package com.qualator.lib.webview.external;

import com.tencent.smtt.sdk.WebView;

public interface IProtocolInterceptor extends IExtension {
    boolean handle(WebView view, String url, String protocol);
}
