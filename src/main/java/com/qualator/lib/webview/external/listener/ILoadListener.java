/*
 * Groups the page-load callbacks of a WebView: progress and title updates, the URL override
 * decision, page start and finish, geolocation prompts and history updates.
 */
package com.qualator.lib.webview.external.listener;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebView;

/**
 * Implementers must supply every callback, since none of them has a default body.
 */
public interface ILoadListener {

	/**
	 * 进度回调
	 */
	void onProgressChanged(WebView view, int newProgress);


	/**
	 * 标题回调
	 */
	void onReceivedTitle(WebView view, String title);

	/**
	 * 返回true会阻止WebView跳转到该URL，否则会继续正常跳转
	 * 注意返回true时无需（也不建议）手动跳转到该URL，否则可能造成重定向死循环
	 */
	boolean shouldOverrideUrlLoading(WebView view, String url);

	/**
	 * 页面开始加载时的回调
	 */
	void onPageStarted(WebView webView, String url, Bitmap bitmap);

	/**
	 * 页面结束加载时的回调
	 */
	void onPageFinished(WebView webView, String url);

	/**
	 * 获取地理位置
	 */
	void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback);


	/**
	 * WebHistoryItem  存入History时的回调
	 */
	void doUpdateVisitedHistory();
}
