/*
 * Hosts a web page and, after each newly finished page, runs a script that is downloaded once and
 * cached on disk. On creation the activity reads the page and script URLs from the intent, builds
 * the bridge and the web view, then prepares the script. The script must be ready before the page
 * loads: loadContent, prepareScript and downloadScript call back into each other until
 * injectedScript is set, and only then is the page loaded. Touch events, the theme, the base
 * context and activity starts also pass through the plugin presenter, the swipe helper or
 * ActivityStore.
 */
package com.qualator.lib.wdfinancial.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.lib.client.core.cancellable.Cancellable;
import com.jalnelix.android.lib.protocol.download.WDDownload;
import com.jalnelix.android.lib.protocol.download.WDMultiDownloadCallback;
import com.jalnelix.swipeback.ISwipeBack;
import com.jalnelix.swipeback.util.SwipeWindowHelper;
import com.vidan.android.navtomain.ActivityStore;
import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.wdfinancial.R;
import com.qualator.lib.wdfinancial.dialog.LoadingDialog;
import com.qualator.lib.wdfinancial.plugin.FinancialPlugin;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.core.Protocol;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.external.listener.IDownloadListener;
import com.qualator.lib.webview.external.listener.IErrorListener;
import com.qualator.lib.webview.external.listener.ILoadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import webview.util.FileNameUtil;
import webview.util.UrlUtil;

/**
 * Desc: 网页容器，加载页面并注入下载的脚本
 */

public class FinancialWebviewActivity extends FragmentActivity implements ISwipeBack, ILoadListener {

	private static final Logger logger= LoggerFactory.getLogger(FinancialWebviewActivity.class);

	public static final String URL = "url";
	public static final String JS_URL = "jsUrl";
	private WDWebView webView;
	private WDWebCreator webCreator;
	private String targetUrl;
	private String scriptUrl;
	private LoadingDialog loadingDialog;
	private SwipeWindowHelper swipeHelper;
	private String lastPageKey;
	private Cancellable downloadTask;
	private JSBridge jsBridge;
	private IProtocolInterceptor protocolInterceptor;
	private ILoader loader;
	/**
	 * Null means the script is not prepared yet, and loadContent keeps preparing it while null; an
	 * empty string means the file was read but empty or unreadable, so the page still loads but
	 * nothing is injected.
	 */
	private String injectedScript;

	/**
	 * Built in the field initializer so it already exists when attachBaseContext runs, which
	 * happens before onCreate.
	 */
	PluginPresenter pluginPresenter = new PluginPresenter(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pluginPresenter.onCreate();
		super.onCreate(savedInstanceState);
		// The order matters: the bridge must exist before initView, because createWebCreator
		// passes protocolInterceptor to the web view, and loadingDialog must exist before
		// loadContent, which may show it.
		readIntentExtras();
		initBridge();
		initView();
		loadContent();
		// Created last, yet dispatchTouchEvent uses it without a null check.
		swipeHelper = new SwipeWindowHelper(this, this);
	}

	// 脚本未就绪时先准备脚本，就绪后再加载页面
	private void loadContent() {
		if(injectedScript == null){
			prepareScript(scriptUrl);
			return;
		}
		webView.loadUrl(targetUrl);
	}

	private void prepareScript(String url){
		// The cache keeps one script per file name from FileNameUtil.fromUrl, in a fixed
		// subdirectory of the app's files directory.
		File cacheDir = new File(getFilesDir()+File.separator+"newHope");
		File destFile = new File(cacheDir+File.separator+ FileNameUtil.fromUrl(url));
		if(!cacheDir.exists()){
			if(cacheDir.mkdir()){
				downloadScript(url,destFile);
			}
		}else{
			if(destFile.exists()){
				// After the file is read, injectedScript is never null, so the recursive
				// loadContent call goes on to load the page instead of coming back here.
				injectedScript=readStringFromFile(destFile);
				loadContent();
			}else{
				// The target file is missing, so any other cached files are queued with
				// deleteOnExit before the new script is downloaded.
				File[] files= cacheDir.listFiles();
				for (File file : files) {
					file.deleteOnExit();
				}
				downloadScript(url,destFile);
			}
		}

	}

	private void downloadScript(String url, File destFile){
		// The dialog is shown before the asynchronous download starts, and both the success and
		// failure callbacks dismiss it on the UI thread.
		loadingDialog.show();
		downloadTask = WDDownload.getInstance().multiDownloadAsync(url, destFile, new WDMultiDownloadCallback() {
			@Override
			public void onPartDownloadProgress(int part_index, long progress, long total, float speedKbSeconds, long speedBytesSeconds) {
			}

			@Override
			public void onDownloadProgress(int completeCount, int count, float speedKbSeconds, long speedBytesSeconds) {

			}

			@Override
			public void onSuccess(File targetFile, long contentLength) {
				logger.i("destFile:"+targetFile);
				logger.i("fileLength:"+contentLength+"");
				FinancialWebviewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						// Calls loadContent again, which goes through prepareScript, finds the
						// file now present, reads it and loads the page. The downloaded content
						// itself is not used here.
						loadContent();
					}
				});
			}

			@Override
			public void onFail(Throwable error) {
				logger.i("=============onFailure===============");
				FinancialWebviewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure only the dialog is dismissed, so targetUrl is never loaded in
						// this activity.
						loadingDialog.dismiss();
					}
				});
			}

			@Override
			public void onPartFail(int part_index, Throwable e) {

			}

			@Override
			public void onPartSuccess(int part_index, File targetFile, long targetStartPos, long targetEndPos) {

			}
		});
	}

	private String readStringFromFile(File file){
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br=new BufferedReader(fr);
			StringBuilder stringBuilder = new StringBuilder();
			String line =  br.readLine();
			while(line != null){
				// Every line, including the last, ends with '\n': a file holding "a", newline, "b"
				// comes back as "a\nb\n".
				stringBuilder.append(line).append('\n');
				line=br.readLine();
			}
			return stringBuilder.toString();
		} catch (Exception e) {
			logger.e("readStringFromFile",e);
		}finally {
			try {
				if(br!=null){
					br.close();
				}
				if(fr!=null){
					fr.close();
				}
			} catch (Exception e) {
				logger.e("readStringFromFile",e);
			}
		}
		// Reached only after an exception. The empty result still counts as ready for loadContent,
		// while onPageFinished skips injection for it.
		return "";
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		targetUrl = intent.getStringExtra(URL);
		if (!targetUrl.startsWith("http")) {
			targetUrl = "https://" + targetUrl;
		}
		logger.i("mLoadUrl " + targetUrl);
		scriptUrl = intent.getStringExtra(JS_URL);
	}

	public void initView() {

		setContentView(R.layout.activity_financial);
		webView =  findViewById(R.id.webview);
		webCreator = createWebCreator();
		loadingDialog = LoadingDialog.create(this);
	}

	private void initBridge() {
		jsBridge = JSBridge.create(this);
		jsBridge.addPlugin(new FinancialPlugin(this));
		// Gives the bridge a way to send results back into the page. The check protects against a
		// call arriving when no view is set.
		loader = new ILoader() {
			@Override
			public void loadUrl(String url) {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		};
		protocolInterceptor = new IProtocolInterceptor() {
			@Override
			public boolean handle(WebView webView, String fromUrl, String bridgeUrl) {
				// Returning false leaves URLs that are not bridge URLs to normal loading. The same
				// two string arguments go to both the check and jsBridge.handle, so they must be
				// changed together.
				if (!Protocol.isBridgeUrl(bridgeUrl, "kdbridge", "kdweidian")) {
					return false;
				}
				jsBridge.handle(fromUrl, bridgeUrl, loader, "kdbridge", "kdweidian");
				return true;
			}

			@Override
			public void extensionConfig(WDWebCreator wdWebCreator) {

			}
		};
	}

	private WDWebCreator createWebCreator() {

		return WDWebCreator.with(webView)
				.setLoadListener(this)
				.setErrorListener(new IErrorListener() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

					}

					@Override
					public void onReceivedHttpError() {

					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {

					}
				})
				.setProtocolInterceptor(protocolInterceptor) //自定义url拦截
				.setDownloadListener(new IDownloadListener() {

					// File downloads are not handled inside the page. The URL goes to any app that
					// can view it, and a failure such as having no such app is caught and printed.
					@Override
					public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})    //长按事件处理
				.setLongClickCallback(null)
				.createWDWeb();

	}

	@Override
	public void doUpdateVisitedHistory() {

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		logger.d("onPageStarted:" + url);
		// Paired with the dismiss in onPageFinished, so the dialog covers each page load.
		loadingDialog.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		logger.d("onPageFinished:" + url);
		String pageKey= UrlUtil.pageKey(url);
		// Injects only when a script was read and the page key differs from the last finished
		// page. If two finish events in a row give the same key, the second one skips injection.
		if(!TextUtils.isEmpty(injectedScript)&&!pageKey.equals(lastPageKey)){
			// evaluateJavascript exists only above KITKAT (API 19). Older devices run the same
			// code through a javascript: URL.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
				webView.evaluateJavascript("javascript:"+injectedScript,null);
				// After the script runs, the page's STARTLOADING hook is called only if the page
				// defines it.
				webView.evaluateJavascript("javascript:if(Window.STARTLOADING){Window.STARTLOADING()}",null);
			}else{
				webView.loadUrl("javascript:"+injectedScript);
				webView.loadUrl("javascript:if(Window.STARTLOADING){Window.STARTLOADING()}");
			}

		}
		// Updated even when nothing was injected, so the comparison always uses the most recent
		// finished page.
		lastPageKey=pageKey;
		loadingDialog.dismiss();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {

	}

	@Override
	public void onReceivedTitle(WebView view, String title) {

	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webCreator != null) {
			webCreator.getWebLifeCycle().onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webCreator != null) {
			webCreator.getWebLifeCycle().onPause();
		}
		pluginPresenter.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (webCreator != null) {
			webCreator.getWebLifeCycle().onStop();
		}
	}

	@Override
	public void onDestroy() {
		swipeHelper.destroy();
		super.onDestroy();
		// Cancels a script download that is still running, so its callbacks do not reach a
		// destroyed activity.
		if(downloadTask!=null){
			downloadTask.cancel();
		}
		if (webCreator != null) {
			webCreator.getWebLifeCycle().onDestroy();
		}
		pluginPresenter.onDestroy();
	}

	public boolean goBack() {
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
		// Always returns true, so onKeyDown consumes every back press: the web history goes back
		// one step, or the activity finishes when there is no history.
		return true;
	}

	@Override
	public boolean supportSlideBack() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goBack()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		jsBridge.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The plugin presenter supplies the base context before any resources or views are used.
		super.attachBaseContext(pluginPresenter.createContext(newBase));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The swipe helper sees every touch first; only events it does not consume reach normal
		// dispatch.
		return swipeHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	public void superEventDispatch(MotionEvent ev) {
		// Lets the swipe helper send events to the framework's dispatch without going through the
		// override above, which would route them back into the helper.
		super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityStore.detectAppTask(this);
	}

	@Override
	public void setTheme(int resid) {

		int curTheme = pluginPresenter.getTheme(resid);
		// A result of 0 from the presenter means it has no theme to use instead, so the requested
		// theme is kept.
		if (curTheme == 0) {
			curTheme = resid;
		}
		super.setTheme(curTheme);

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {

		// Only the two-argument overload below also records the start with ActivityStore.
		pluginPresenter.startActivityForResult(intent);
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		pluginPresenter.startActivityForResult(intent);
		super.startActivityForResult(intent, requestCode);
		ActivityStore.recordStartNext(this);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {

		ActivityStore.recordStartNext(this);
		return super.startActivityIfNeeded(intent, requestCode, options);
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options) {

		super.startActivities(intents, options);
		ActivityStore.recordStartNext(this);
	}
}
