package com.qualator.lib.webview.external.listener;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

/**
 * Failures arrive in two forms: per resource request with a WebResourceError, or per page with an
 * error code and failing URL. The HTTP error callback has no parameters; IFixErrorListener adds a
 * version with request and response.
 */
public interface IErrorListener {

	/**
	 * WebView报告资源无法加载
	 *
	 * @param webView          The WebView that is initiating the callback.
	 * @param webResourceRequest The request.
	 * @param webResourceError The error information.
	 */
	void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError);


	/**
	 * ssl 证书异常
	 */
	void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

	/**
	 * 页面加载失败
	 *
	 * @param view        The WebView that is initiating the callback.
	 * @param errorCode   The error code corresponding to an ERROR_* value.
	 * @param description Error description.
	 * @param failingUrl  The url that failed to load.
	 */
	void onReceivedError(WebView view, int errorCode, String description, String failingUrl);


	/**
	 *  接收到HttpError的回调
	 */
	void onReceivedHttpError();

}
