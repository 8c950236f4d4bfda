/*
 * Hook that receives the web view's settings and returns the settings to use.
 */
package com.qualator.lib.webview.external;

import com.tencent.smtt.sdk.WebSettings;

public interface IWebSettingsCallback {

    WebSettings updateSettings(WebSettings settings);
}
