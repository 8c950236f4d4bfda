/*
 * Callback contract for a web page host: load and post requests, progress, page start and finish,
 * scroll offsets, title-change requests and share info arrival.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;

@Export
public interface H5Listener {
	void loadUrl(String url);

	void postUrl(String url, byte[] postData);

	void onFinishRequest();

	void onLoadUrl(String url);

	void onProgress(int progress);

	void scroll(int l, int t);

	void onModifyTitleReq(String title);

	void onPageStarted();

	void shareInfoGotCallback();
}
