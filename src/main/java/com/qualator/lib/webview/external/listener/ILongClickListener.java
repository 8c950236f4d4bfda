/*
 * Callback for a long press on the WebView, returning a boolean result.
 */
package com.qualator.lib.webview.external.listener;

import android.view.View;

public interface ILongClickListener {
    /**
     * 页面长按回调
     */
    boolean onWebViewLongClicked(View view);
}
