package com.jalnelix.android.wdb.webview.create;

import com.qualator.framework.annotation.Export;

/**
 * @desc sec点击弹窗回调监听
 */
@Export
public interface SecurityClickCallBack {

    /**
     * @param isPositive true、click打开链接
     *                   false、click取消链接
     */
    void onSecurityCallBack(String url, boolean isPositive);
}
