/*
 * Adds a URL preprocessing hook to the console-aware load listener; by default it returns the URL
 * unchanged.
 */
package com.qualator.lib.webview.external.listener;

import com.tencent.smtt.sdk.WebView;

public interface ILoadListenerV2 extends IConsoleLoadListener {
    /**
     * 提供开放的接口 对url 前置处理
     */
    default String preOverrideUrlLoading(WebView view, String url){
        return url;
    }
}
