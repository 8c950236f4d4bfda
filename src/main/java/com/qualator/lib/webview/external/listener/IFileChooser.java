package com.qualator.lib.webview.external.listener;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * WDWebChromeClient routes the single-file callbacks to openFileChooser and the multi-file one to
 * onShowFileChooser. Only a BaseFileChooser also receives the accept type and capture values.
 */
public interface IFileChooser {

	/**
	 * 选择文件、录制视频、录音
	 *
	 * @param uploadMsg       指定接收选择文件的回调
	 *                        页面可通过指定input标签的accept属性及capture属性约束上传文件类型、录音功能
	 *                        如: <input  type="file" capture="camcorder" accept="video/*">
	 */
	void openFileChooser(ValueCallback<Uri> uploadMsg);


	/**
	 * 选择文件、录制视频、录音
	 *
	 * @param webView         The WebView that is initiating the callback.
	 * @param valueCallback   指定接收选择文件的回调（参考openFileChooser(ValueCallback<Uri> uploadMsg)）
	 * @param fileChooserParams See {@link WebChromeClient.FileChooserParams}.
	 * @return true if the host application handled the request, false if the default dialog should be used.
	 */
	boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
