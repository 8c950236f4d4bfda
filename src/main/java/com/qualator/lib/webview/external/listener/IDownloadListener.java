package com.qualator.lib.webview.external.listener;

/**
 * Receives the details of a download that the page starts; the WebView only reports them.
 */
public interface IDownloadListener {

	/**
	 * 下载监听器
	 * 
	 * @param url				文件下载的URL
	 * @param userAgent			WebView的User-Agent，需要设置到Download的Header里
	 * @param contentDisposition	文件Content-Disposition字段
	 * @param mimetype			文件类型
	 * @param contentLength		文件大小
	 */
	void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

}
