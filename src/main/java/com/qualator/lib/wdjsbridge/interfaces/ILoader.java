/*
 * Its one method matches WebView.loadUrl, so a web view wrapper can implement it.
 */
package com.qualator.lib.wdjsbridge.interfaces;

/*
 * 加载器: 把 javascript: 回调交给 WebView 执行
 */
public interface ILoader {

    void loadUrl(String url);
}
