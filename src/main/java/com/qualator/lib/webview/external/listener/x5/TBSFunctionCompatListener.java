package com.qualator.lib.webview.external.listener.x5;

/**
 * 接入X5,与TBS函数事件兼容
 */

public interface TBSFunctionCompatListener {
    /**
     * 检测到"白屏"
     */
    void onDetectedBlankScreen(String url, int status);

}
