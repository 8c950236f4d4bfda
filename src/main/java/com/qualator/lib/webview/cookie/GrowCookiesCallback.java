/*
 * Declares a single no-argument method, loadCookieLazy, for implementers to supply.
 */
package com.qualator.lib.webview.cookie;

/**
 * 检测环境，错乱cookie实现回调
 */

public interface GrowCookiesCallback {
    void loadCookieLazy();
}
