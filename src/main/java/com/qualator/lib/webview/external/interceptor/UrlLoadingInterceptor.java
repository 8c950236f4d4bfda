package com.qualator.lib.webview.external.interceptor;

/**
 * Implementations decide per URL; returning false leaves loading to the WebView.
 */
public interface UrlLoadingInterceptor {
    /**
     * 拦截&替换URL，WebView实现跳转
     *
     * @param url 原始URL
     * @return 返回true表示拦截
     */
    boolean shouldOverrideUrlLoading(String url);

}
