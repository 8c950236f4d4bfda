/*
 * Callback that receives trace parameter maps for SDK, cookie-hook and WebView events.
 */
package com.qualator.lib.webview;

import java.util.Map;

public interface ITbsTraceCallback {
  void traceSDK(Map<String, String> params);

  void traceCookieHook(Map<String, String> params);

  void traceWebView(Map<String, String> params);
}
