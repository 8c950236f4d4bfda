/*
 * Single check run on a URL, returning a boolean that tells the caller whether to intercept it.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;

@Export
public interface UrlCheckInterceptor {
    /**
     *
     * @param url 重要！！！注意url中是否有敏感信息，如推客信息等 安全性：此处的url是只读，禁止修改
     */
    boolean intercept(String url);
}
