/*
 * Routes the browser engine's URL-loading, page-lifecycle, error, SSL and resource-request
 * callbacks to listeners and interceptors taken from a WDWebCreator, falling back to the
 * superclass. init copies those hooks from the creator, so it runs again whenever the creator
 * changes. onPageStarted records a start time that the page-finish and error traces use to report
 * elapsed milliseconds. URL loading passes file-URL checks, then the global WDInterceptManager,
 * then the load listener. The two-argument resource-request overloads try the creator's request
 * interceptor, then the global interceptors, then the superclass.
 */
package com.qualator.lib.webview.internal;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.qualator.lib.webview.WDInterceptManager;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.external.IRequestInterceptor;
import com.qualator.lib.webview.external.IUTInterceptor;
import com.qualator.lib.webview.external.impl.CommonUTInterceptor;
import com.qualator.lib.webview.external.listener.IErrorListener;
import com.qualator.lib.webview.external.listener.IFixErrorListener;
import com.qualator.lib.webview.external.listener.ILoadListener;
import com.qualator.lib.webview.external.listener.ILoadListenerV2;
import com.qualator.lib.webview.util.ParamInfo;
import com.qualator.lib.webview.util.WDUrlCheck;

/**
 * WebViewClient默认实现类
 */

public class WDWebViewClient extends WebViewClient {

    private static final String TAG = "WDWebViewClient";

    private IErrorListener mErrorListener;
    private ILoadListener mLoadListener;
    private IRequestInterceptor mRequestInterceptor;
    private IUTInterceptor mUTInterceptor;
    private WDWebCreator mWebCreator;
    /**
     * Starts true and is cleared by the first onPageStarted; nothing here sets it back, so
     * isBlock() reports whether no page has started loading through this client yet.
     */
    private boolean isBlock = true;

    /**
     * With no creator, init only installs the default CommonUTInterceptor; the listeners and
     * request interceptor stay null until setWebCreator supplies a creator.
     */
    public WDWebViewClient() {
        init();
    }

    public WDWebViewClient(WDWebCreator webCreator) {
        mWebCreator = webCreator;
        init();
    }

    /**
     * Passing null leaves every hook as it was, because init skips the copy when there is no
     * creator; a non-null creator overwrites all four hooks, including with null values.
     */
    public void setWebCreator(WDWebCreator webCreator) {
        mWebCreator = webCreator;
        init();
    }

    /**
     * The UT fallback runs after the copy, so a creator that returns no UT interceptor still
     * leaves tracing active through CommonUTInterceptor.
     */
    private void init() {
        if (mWebCreator != null) {
            mErrorListener = mWebCreator.getErrorListener();
            mLoadListener = mWebCreator.getLoadListener();
            mRequestInterceptor = mWebCreator.getRequestInterceptor();
            mUTInterceptor = mWebCreator.getUTInterceptor();
        }
        if (mUTInterceptor == null) {
            mUTInterceptor = new CommonUTInterceptor();
        }
    }

    public boolean isBlock() {
        return isBlock;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The file-URL checks use the given view's settings and context, or the creator's system
        // WebView when the view is null; if both are missing the checks are skipped. Returning
        // true for a dangerous file URL consumes it so it is never loaded.
        if (null != webView) {
            WDUrlCheck.checkAllowFileAccessFromFileURLs(webView.getSettings(), url);
            if (WDUrlCheck.isDangerFileUrl(webView.getContext(), url))
                return true;
        } else {
            if (null != mWebCreator && null != mWebCreator.getSystemWebView()) {
                WDUrlCheck.checkAllowFileAccessFromFileURLs(mWebCreator.getSystemWebView().getSettings(), url);
                if (WDUrlCheck.isDangerFileUrl(mWebCreator.getSystemWebView().getContext(), url))
                    return true;
            }
        }

        // A V2 listener may rewrite the URL here, and the rewritten value is what the global
        // manager, the listener and the superclass see afterwards.
        if (null != mLoadListener && mLoadListener instanceof ILoadListenerV2) {
            url = ((ILoadListenerV2) mLoadListener).preOverrideUrlLoading(webView, url);
        }

        // 处理拦截
        if (WDInterceptManager.getInstance().handleUrlLoading(url)) {
            return true;
        }
        if (null != mLoadListener && mLoadListener.shouldOverrideUrlLoading(webView, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This overload only records the request on the creator, keyed by its URL string, and then
        // defers to the superclass without running the file checks or interceptors.
        if (null != mWebCreator) {
            mWebCreator.append(request.getUrl().toString(), request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onDetectedBlankScreen(String url, int blankScreenType) {
        super.onDetectedBlankScreen(url, blankScreenType);
    }

    /**
     * Epoch milliseconds of the latest onPageStarted; it is zero until the first start, so a trace
     * sent before any page starts reports the full current epoch time as its duration.
     */
    private long mPageStartTime;

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // The superclass is only called with a real view, but the listener is still notified when
        // the view is null.
        if (null != webView) {
            super.onPageStarted(webView, url, favicon);
        }
        isBlock = false;
        mPageStartTime = System.currentTimeMillis();
        if (null != mLoadListener) {
            mLoadListener.onPageStarted(webView, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (null != webView) {
            super.onPageFinished(webView, url);
        }

        if (null != mUTInterceptor) {
            // The time field is the elapsed load duration as a string, e.g. started at 1000 and
            // finished at 3500 gives "2500".
            ParamInfo paramInfo = new ParamInfo(ParamInfo.UT_NAME.UT_PAGE_FINISH);
            paramInfo.put("time", "" + (System.currentTimeMillis() - mPageStartTime));
            paramInfo.put("url", url);
            if (null != webView) {
                paramInfo.put("webViewClazz", webView.getClass().getName());
            }
            mUTInterceptor.trace(paramInfo);
        }
        if (null != mLoadListener) {
            mLoadListener.onPageFinished(webView, url);
        }
    }

    /**
     * Older error callback: the failure is traced first and then forwarded to the error listener
     * with the same four values.
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failUrl) {
        if (null != webView) {
            super.onReceivedError(webView, errorCode, description, failUrl);
        }

        if (null != mUTInterceptor) {
            ParamInfo paramInfo = new ParamInfo(ParamInfo.UT_NAME.UT_PAGE_ERROR);
            paramInfo.put("time", "" + (System.currentTimeMillis() - mPageStartTime));
            paramInfo.put("errorCode", "" + errorCode);
            paramInfo.put("description", description);
            paramInfo.put("failingUrl", failUrl);
            if (null != webView) {
                paramInfo.put("webViewClazz", webView.getClass().getName());
            }
            mUTInterceptor.trace(paramInfo);
        }
        if (null != mErrorListener) {
            mErrorListener.onReceivedError(webView, errorCode, description, failUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        if (null != webView) {
            super.onReceivedError(webView, request, error);
        }

        if (null != mUTInterceptor) {
            ParamInfo paramInfo = new ParamInfo(ParamInfo.UT_NAME.UT_PAGE_ERROR);
            paramInfo.put("time", "" + (System.currentTimeMillis() - mPageStartTime));
            paramInfo.put("errorCode", "" + error.getErrorCode());
            paramInfo.put("description", error.getDescription().toString());
            paramInfo.put("failingUrl", request.getUrl().toString());
            if (null != webView) {
                paramInfo.put("webViewClazz", webView.getClass().getName());
            }
            mUTInterceptor.trace(paramInfo);
        }
        if (null != mErrorListener) {
            mErrorListener.onReceivedError(webView, request, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The error listener is told first and the superclass last, the reverse of the other error
        // callbacks. An IFixErrorListener receives the full request and response, while a plain
        // IErrorListener only gets the no-argument notification.
        if (null != mErrorListener) {
            if (mErrorListener instanceof IFixErrorListener) {
                ((IFixErrorListener) mErrorListener).onReceivedHttpError(webView, request, errorResponse);
            } else {
                mErrorListener.onReceivedHttpError();
            }
        }

        if (null != mUTInterceptor) {
            ParamInfo paramInfo = new ParamInfo(ParamInfo.UT_NAME.UT_PAGE_ERROR);
            paramInfo.put("time", "" + (System.currentTimeMillis() - mPageStartTime));
            // There is no error code here; the fixed description marks the trace as an HTTP error,
            // and statusCode holds the response status instead.
            paramInfo.put("description", "onReceivedHttpError");
            paramInfo.put("failingUrl", request.getUrl().toString());
            paramInfo.put("statusCode", "" + errorResponse.getStatusCode());

            // Headers are added only when the response has a header map, as that map's string
            // form.
            if (null != errorResponse.getResponseHeaders()) {
                paramInfo.put("responseHeaders", errorResponse.getResponseHeaders().toString());
            }

            if (null != webView) {
                paramInfo.put("webViewClazz", webView.getClass().getName());
            }

            mUTInterceptor.trace(paramInfo);
        }
        if (null != webView) {
            super.onReceivedHttpError(webView, request, errorResponse);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 校验规则：证书的域名 与 webview当前加载的URL的host 相等 并且 是可信域名
        String curUrl = "";
        // The URL comes from the callback's view, or else from the creator's system WebView. A
        // null or empty URL cancels the connection before any certificate check.
        if (view != null) {
            curUrl = view.getUrl();
        } else if (mWebCreator.getSystemWebView() != null) {
            curUrl = mWebCreator.getSystemWebView().getUrl();
        }
        if (TextUtils.isEmpty(curUrl)) {
            handler.cancel();
            return;
        }
        String curHost = Uri.parse(curUrl).getHost();
        // The comparison is an exact string match against the certificate's issued-to common name.
        // For example, a page on a.example.com with a certificate CN of *.example.com does not
        // match and is cancelled.
        String sslHost = error.getCertificate().getIssuedTo().getCName();
        if (!sslHost.equals(curHost) || !WDUrlCheck.isTrustUrl(sslHost)) {
            handler.cancel();
            return;
        }
        // Only a certificate that passes both checks reaches the error listener and then the
        // superclass, which makes the final proceed-or-cancel decision.
        if (null != mErrorListener) {
            mErrorListener.onReceivedSslError(view, handler, error);
        }
        if (null != view) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
        // 劫持请求，实现本地webResource替换
        if (null != mRequestInterceptor) {
            WebResourceResponse webResourceResponse = mRequestInterceptor.request(view, url);
            if (null != webResourceResponse) {
                return webResourceResponse;
            }
        }
        // 拦截器
        if (WDInterceptManager.getInstance().hasGlobalRequestInterceptors()) {
            WebResourceResponse webResourceResponse = WDInterceptManager.getInstance().handleRequestLoading(view, url);
            if (null != webResourceResponse) {
                return webResourceResponse;
            }
        }
        // Returning null lets the engine load the resource over the network as usual.
        if (null != view) {
            return super.shouldInterceptRequest(view, url);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Same ordering as the URL-string overload, but the interceptors receive the full request
        // object.
        if (null != mRequestInterceptor) {
            WebResourceResponse webResourceResponse = mRequestInterceptor.request(view, request);
            if (null != webResourceResponse) {
                return webResourceResponse;
            }
        }
        if (WDInterceptManager.getInstance().hasGlobalRequestInterceptors()) {
            WebResourceResponse webResourceResponse = WDInterceptManager.getInstance().handleRequestLoading(view, request);
            if (null != webResourceResponse) {
                return webResourceResponse;
            }
        }
        if (null != view) {
            return super.shouldInterceptRequest(view, request);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle extraData) {
        // When a request interceptor exists its answer is returned as-is, even if null. Neither
        // the global interceptors nor the superclass are consulted in that case.
        if (null != mRequestInterceptor) {
            return mRequestInterceptor.request(view, request);
        }
        if (null != view) {
            return super.shouldInterceptRequest(view, request, extraData);
        }
        return null;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // A load listener replaces the superclass handling rather than adding to it. Its callback
        // gets none of the URL or reload arguments.
        if (null != mLoadListener) {
            mLoadListener.doUpdateVisitedHistory();
            return;
        }
        if (null != view) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }
}
