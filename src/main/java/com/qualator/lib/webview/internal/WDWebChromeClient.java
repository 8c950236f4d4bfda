/*
 * Adapts the X5 WebChromeClient callbacks to hooks taken from a WDWebCreator: a file chooser, a
 * load listener and a protocol interceptor. init copies those three from the creator, so the
 * creator must be supplied, through the constructor or setWebCreator, before the callbacks can use
 * them. Each callback forwards to its hook when one is set and otherwise falls back to the
 * superclass. Some callbacks first adjust data before forwarding: page titles that contain the URL
 * are blanked, console messages are reported along with the page URL, and media permission
 * requests are granted only for URLs that WDUrlCheck accepts. The main-thread Handler makes sure
 * permission grants happen on the UI thread.
 */
package com.qualator.lib.webview.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.external.BaseFileChooser;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.external.listener.IConsoleLoadListener;
import com.qualator.lib.webview.external.listener.IFileChooser;
import com.qualator.lib.webview.external.listener.ILoadListener;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WebViewUTUtil;

public class WDWebChromeClient extends WebChromeClient {

    private static final String TAG = "WDWebView";

    private IFileChooser mFileChooser;

    private ILoadListener mLoadListener;

    private IProtocolInterceptor mProtocolInterceptor;

    /**
     * Package-private, and read again in several callbacks to reach the system or X5 WebView when
     * the callback's own view is null.
     */
    WDWebCreator mWebCreator;

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread whichever thread
     * posts them.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * With no creator, init copies nothing and all three hooks stay null, so every callback takes
     * its superclass or no-op branch.
     */
    public WDWebChromeClient() {
        init();
    }

    public WDWebChromeClient(WDWebCreator wdWebCreator) {
        this.mWebCreator = wdWebCreator;
        init();
    }

    /**
     * Passing null keeps the hooks copied from the previous creator, because init assigns them
     * only when mWebCreator is non-null.
     */
    public void setWebCreator(WDWebCreator wdWebCreator) {
        this.mWebCreator = wdWebCreator;
        init();
    }

    private void init() {
        if (mWebCreator != null) {
            mFileChooser = mWebCreator.getFileChooser();
            mLoadListener = mWebCreator.getLoadListener();
            mProtocolInterceptor = mWebCreator.getProtocolInterceptor();
        }

    }

    //获取H5端发的jsPrompt通知，进行自定义协议解析
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        // The raw prompt message is the channel for the custom bridge protocol. Without an
        // interceptor, the message is dropped.
        if (mProtocolInterceptor != null) {
            mProtocolInterceptor.handle(view, url, message);
            Log.d(TAG, "use jsPrompt to handle protocol data");
        }
        // Always cancels and returns true, even with no interceptor, so no native prompt dialog is
        // ever shown and the page's prompt call gets a cancelled result.
        jsPromptResult.cancel();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mLoadListener != null) {
            mLoadListener.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    //获取页面的 title
    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The URL is taken from the callback's view first and from the creator's system WebView
        // only when view is null.
        String url = "";
        if (view != null) {
            url = view.getUrl();
        } else if (mWebCreator != null && mWebCreator.getSystemWebView() != null) {
            url = mWebCreator.getSystemWebView().getUrl();
        }
        if (title != null && !TextUtils.isEmpty(url) && title.contains(url)) {
            title = "";
        }
        if (mLoadListener != null) {
            mLoadListener.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    //为文件上传提供支持
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Neither this overload nor the next is an override. acceptType is ignored here, and
        // without a chooser the upload callback is never invoked.
        Log.e(TAG, "openFileChooser 1");
        if (mFileChooser != null) {
            mFileChooser.openFileChooser(uploadMsg);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        Log.e(TAG, "openFileChooser 2");
        if (mFileChooser != null) {
            mFileChooser.openFileChooser(uploadMsg);
        }

    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        Log.e(TAG, "openFileChooser 3");
        if (mFileChooser != null) {
            // Only a BaseFileChooser receives acceptType and capture. Any other chooser gets just
            // the callback.
            if (mFileChooser instanceof BaseFileChooser) {
                ((BaseFileChooser) mFileChooser).openFileChooser(valueCallback, acceptType, capture);
            } else {
                mFileChooser.openFileChooser(valueCallback);
            }
        } else {
            super.openFileChooser(valueCallback, acceptType, capture);
        }
    }


    //支持多张图片上传
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.e(TAG, "openFileChooser 4");
        if (mFileChooser != null) {
            return mFileChooser.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        } else {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
        if (mLoadListener != null) {
            mLoadListener.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }


    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // No new window is opened. Instead, the URL under the last hit test (for a link, its
        // target) is loaded in the same view. When getExtra is null or empty, nothing is loaded.
        String url = "";
        if (webView != null) {
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            if (hitTestResult != null) {
                url = hitTestResult.getExtra();
            }
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        } else if (mWebCreator != null && mWebCreator.getSystemWebView() != null) {
            android.webkit.WebView.HitTestResult hitTestResult = mWebCreator.getSystemWebView().getHitTestResult();
            if (hitTestResult != null) {
                url = hitTestResult.getExtra();
            }
            if (!TextUtils.isEmpty(url)) {
                mWebCreator.getSystemWebView().loadUrl(url);
            }
        }
        // Returning false reports that no window was created, so resultMsg is never sent.
        return false;
    }

    //没有默认视频封面时返回一张空白图
    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bitmap = super.getDefaultVideoPoster();
        if (bitmap == null) {
            // The bitmap from createBitmap starts zero-filled, which with ARGB_8888 makes a fully
            // transparent 50 by 50 poster.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        super.onPermissionRequest(permissionRequest);
        //只授权给白名单内的页面
        if (!WDUrlCheck.isTrustUrl(String.valueOf(permissionRequest.getOrigin()))) {
            permissionRequest.deny();
            return;
        }

        // grant is called on the main thread: directly when already on it, otherwise through the
        // main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            permissionRequest.grant(permissionRequest.getResources());
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    permissionRequest.grant(permissionRequest.getResources());
                }
            });
        }

    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        super.onPermissionRequestCanceled(permissionRequest);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The reported URL comes from the creator's WebView rather than the message, and stays ""
        // when the creator or its WebView is missing.
        if (consoleMessage != null) {
            String url = "";
            if (mWebCreator != null && mWebCreator.getWebView() != null) {
                WebView webView = mWebCreator.getWebView();
                if (webView != null) {
                    url = webView.getUrl();
                }
            }
            WebViewUTUtil.reportWebViewConsoleMsg(url, consoleMessage);
        }
        // The instanceof test already fails for null, so the null check adds nothing. Only an
        // IConsoleLoadListener decides the return value.
        if (mLoadListener != null && mLoadListener instanceof IConsoleLoadListener) {
            return ((IConsoleLoadListener) mLoadListener).onConsoleMessage(consoleMessage);
        } else {
            return super.onConsoleMessage(consoleMessage);
        }
    }

}
