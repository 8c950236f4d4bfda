/*
 * Builds and configures a web view on one of two engines: a WDWebView built on the
 * com.tencent.smtt.sdk classes, or an android.webkit-based SystemWebView. WebBuilder collects the
 * parent layout, listeners, interceptors and video-fullscreen views, and createWDWeb hands them to
 * the constructor. The constructor uses the builder's SystemWebView if it has one; otherwise it
 * uses the supplied WDWebView or gets one from WebViewProvider, and it wraps the chosen view in a
 * matching lifecycle. Unless preloading is requested, initWebViewConfig then attaches the view,
 * installs clients, settings, long-click and download handlers, and passes this creator to the
 * interceptors. The clients are built with this creator, whose getters and url-to-request map they
 * can reach.
 */
package com.qualator.lib.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebViewClient;
import com.qualator.lib.webview.external.IProtocolInterceptor;
import com.qualator.lib.webview.external.IRequestInterceptor;
import com.qualator.lib.webview.external.IUTInterceptor;
import com.qualator.lib.webview.external.IWebSettingsCallback;
import com.qualator.lib.webview.external.listener.IDownloadListener;
import com.qualator.lib.webview.external.listener.IErrorListener;
import com.qualator.lib.webview.external.listener.IFileChooser;
import com.qualator.lib.webview.external.listener.ILoadListener;
import com.qualator.lib.webview.external.listener.ILongClickListener;
import com.qualator.lib.webview.internal.WDJSInterface;
import com.qualator.lib.webview.internal.WDSessionClient;
import com.qualator.lib.webview.internal.WDWebChromeClient;
import com.qualator.lib.webview.internal.WDWebChromeClientVideoCompat;
import com.qualator.lib.webview.internal.WDWebViewClient;
import com.qualator.lib.webview.internal.WebViewProvider;
import com.qualator.lib.webview.internal.lifecycle.WDWebLifeCycle;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;
import com.qualator.lib.webview.system.SysWebChromeClient;
import com.qualator.lib.webview.system.SysWebLifeCycle;
import com.qualator.lib.webview.system.SysWebViewClient;
import com.qualator.lib.webview.system.SystemWebView;

import java.util.HashMap;
import java.util.Map;

public class WDWebCreator {

    /**
     * Log tag used for the user agent and JavaScript bridge debug messages.
     */
    private static final String TAG = "WDWebView";
    /**
     * Copied once from the WebBuilder in the constructor; each of these may be null when the
     * matching builder setter was never called.
     */
    protected ViewGroup mParentLayout;
    protected ViewGroup.LayoutParams mLayoutParams;
    protected ILoadListener mLoadListener;
    protected IErrorListener mErrorListener;
    protected IFileChooser mFileChooser;
    protected ILongClickListener mLongClickCallback;
    protected IDownloadListener mDownloadListener;
    protected IWebSettingsCallback mWebSettingsCallback;
    protected IProtocolInterceptor mProtocolInterceptor;
    protected IRequestInterceptor mRequestInterceptor;
    protected IUTInterceptor mUTInterceptor;
    protected VideoFullscreenCompat mVideoFullscreenCompat;
    protected WDWebView.ExceptionsMonitor mExceptionsMonitor;

    /**
     * Chosen in the constructor to match the engine in use, and never replaced afterwards.
     */
    private final WebLifeCycle mCoreWebLifeCycle;
    /**
     * Written by append and read by getRequestDetail; holds one entry per url, so a repeated url
     * replaces the earlier request.
     */
    private Map<String, WebResourceRequest> requestPairMap = new HashMap<>();
    /**
     * Set only by initWebViewConfig on the WDWebView path, so it stays null for a SystemWebView or
     * until a preloaded creator is configured.
     */
    private WebSettings mWebSettings;
    private SystemWebView systemWebView;
    /**
     * Set only by initSystemWebView, so it is null on the WDWebView path.
     */
    private android.webkit.WebSettings systemWebSettings;
    private WDWebView mWebView;

    public static WebBuilder with(WDWebView webView) {
        return new WebBuilder(webView);
    }

    public static WebBuilder with(SystemWebView webView) {
        return new WebBuilder(webView);
    }

    public static WebBuilder with(Activity activity) {
        return new WebBuilder(activity);
    }

    /**
     * Fragment.getActivity returns null for a detached fragment, and the WebBuilder(Activity)
     * constructor then throws IllegalArgumentException.
     */
    public static WebBuilder with(Fragment fragment) {
        return new WebBuilder(fragment.getActivity());
    }

    public WDWebCreator(WebBuilder builder) {
        this(builder, false);
    }

    /**
     * The constructor sets only one of systemWebView and mWebView. The Activity cast is reached
     * only when the builder holds neither view, which only the WebBuilder(Activity) constructor
     * produces, so context is then that activity.
     */
    public WDWebCreator(WebBuilder builder, boolean enabledUsePreloadWebView) {
        if (builder.systemWebView != null) {
            systemWebView = builder.systemWebView;
            mCoreWebLifeCycle = new SysWebLifeCycle(systemWebView);
        } else {
            this.mWebView = builder.webView != null ? builder.webView
                    : WebViewProvider.getInstance().getWebView((Activity) builder.context);
            mCoreWebLifeCycle = new WDWebLifeCycle(mWebView);
        }
        this.mParentLayout = builder.viewGroup;
        this.mLayoutParams = builder.layoutParams;
        this.mLoadListener = builder.loadListener;
        this.mFileChooser = builder.fileChooser;
        this.mErrorListener = builder.errorListener;
        this.mLongClickCallback = builder.longClickCallback;
        this.mDownloadListener = builder.downloadListener;
        this.mWebSettingsCallback = builder.webSettings;
        this.mProtocolInterceptor = builder.protocolInterceptor;
        this.mRequestInterceptor = builder.requestInterceptor;
        this.mUTInterceptor = builder.utInterceptor;
        this.mVideoFullscreenCompat = builder.videoFullscreenCompat;
        this.mExceptionsMonitor = builder.exceptionsMonitor;

        // With preloading enabled, the view is not attached, has no clients and mWebSettings stays
        // null until the caller runs initWebViewConfig.
        if (!enabledUsePreloadWebView) {
            initWebViewConfig();
        }
    }

    /**
     * Sets up the system view first, which does nothing without one, then the WDWebView.
     * Interceptors are configured last, so extensionConfig runs after the view's clients and
     * settings are in place.
     */
    public void initWebViewConfig() {
        initSystemWebView();
        if (mWebView != null) {
            // The getParent check skips adding a view that already has a parent, because
            // ViewGroup.addView throws IllegalStateException for such a child.
            if (mParentLayout != null && mWebView.getParent() == null) {
                mParentLayout.addView(mWebView, mLayoutParams);
            }

            mWebView.setWebViewClient(getClient());
            mWebView.setWebChromeClient(getChromeClient());

            // setup webSettings
            if (mWebSettingsCallback != null) {
                // Whatever the callback returns becomes mWebSettings, the object later used by
                // addUserAgent and getSettings; a null return makes addUserAgent skip this engine.
                mWebSettings = mWebSettingsCallback.updateSettings(mWebView.getSettings());
            } else {
                mWebSettings = mWebView.getSettings();
            }

            // Returning false when no callback is set leaves the long press unconsumed, so the
            // view's default handling still runs.
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mLongClickCallback != null && mLongClickCallback.onWebViewLongClicked(mWebView);
                }
            });

            mWebView.setDownloadListener(getDownloadListener());
            mWebView.setBlankPageMonitor(mExceptionsMonitor);
        }

        // The interceptor first receives this creator, and then a JavaScript bridge wrapping it is
        // registered on whichever view exists.
        if (mProtocolInterceptor != null) {
            mProtocolInterceptor.extensionConfig(this);
            addJSBridgeInterface(mProtocolInterceptor);
        }

        if (mRequestInterceptor != null) {
            mRequestInterceptor.extensionConfig(this);
        }
    }

    /**
     * Wraps the same smtt-typed clients from getClient and getChromeClient in SysWebViewClient and
     * SysWebChromeClient, so overriding those factories affects both engines. The settings
     * callback is not applied here; systemWebSettings is the view's own settings object.
     */
    protected void initSystemWebView() {
        if (systemWebView == null) {
            return;
        }

        if (mParentLayout != null && systemWebView.getParent() == null) {
            mParentLayout.addView(systemWebView, mLayoutParams);
        }

        systemWebView.setWebViewClient(new SysWebViewClient(getClient()));
        systemWebView.setWebChromeClient(new SysWebChromeClient(getChromeClient()));

        systemWebSettings = systemWebView.getSettings();

        systemWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mLongClickCallback != null && mLongClickCallback.onWebViewLongClicked(systemWebView);
            }
        });

        // Forwards android.webkit download events to the same IDownloadListener as the WDWebView
        // path, checking it for null at each download.
        systemWebView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                }
            }
        });

        systemWebView.setBlankPageMonitor(mExceptionsMonitor);
    }

    /**
     * Returns the raw listener, unlike getDownloadListener, which builds a new smtt adapter on
     * each call.
     */
    public IDownloadListener getIDownloadListener() {
        return mDownloadListener;
    }

    /**
     * The adapter reads mDownloadListener when a download starts, so a null listener makes the
     * event a no-op.
     */
    protected com.tencent.smtt.sdk.DownloadListener getDownloadListener() {
        return new com.tencent.smtt.sdk.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                }
            }
        };
    }

    /**
     * Appends ua after a space unless it is already a substring. For example, "Mozilla/5.0 Mobile"
     * plus "App/1.0" becomes "Mozilla/5.0 Mobile App/1.0", and a second call with "App/1.0"
     * changes nothing. A null ua throws NullPointerException from contains. The early return also
     * skips the second block, but the constructor sets only one engine, so at most one block finds
     * non-null settings.
     */
    public void addUserAgent(String ua) {
        if (mWebSettings != null) {
            String userAgent = mWebSettings.getUserAgentString();
            if (userAgent.contains(ua)) {
                return;
            }
            String newUserAgent = userAgent + " " + ua;
            mWebSettings.setUserAgentString(newUserAgent);
            Log.d(TAG, mWebSettings.getUserAgentString());
        }

        if (systemWebSettings != null) {
            String userAgent = systemWebSettings.getUserAgentString();
            if (userAgent.contains(ua)) {
                return;
            }
            String newUserAgent = userAgent + " " + ua;
            systemWebSettings.setUserAgentString(newUserAgent);
            Log.d(TAG, systemWebSettings.getUserAgentString());
        }
    }

    /**
     * Registers the bridge under the name "WDJSInterface", so page scripts see it as
     * window.WDJSInterface. The WDWebView is checked first; with neither view present nothing is
     * registered.
     */
    protected void addJSBridgeInterface(final IProtocolInterceptor interceptor) {
        // JavaScript interfaces are only registered on API 17 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (mWebView != null) {
            WDSessionClient sessionClient = new WDSessionClient(interceptor, mWebView);
            Log.d(TAG, "enable JavaScriptInterface channel to handle protocol data");
            mWebView.addJavascriptInterface(new WDJSInterface(sessionClient), "WDJSInterface");
        } else if (systemWebView != null) {
            WDSessionClient sessionClient = new WDSessionClient(interceptor, systemWebView);
            Log.d(TAG, "enable JavaScriptInterface channel to handle protocol data");
            systemWebView.addJavascriptInterface(new WDJSInterface(sessionClient), "WDJSInterface");
        }
    }

    /**
     * Returns the lifecycle built in the constructor for the engine in use.
     */
    public WebLifeCycle getWebLifeCycle() {
        return mCoreWebLifeCycle;
    }

    /**
     * Delegates to whichever view exists, and does nothing when there is none.
     */
    public void addOtherWebLifeCycle(WebLifeCycle webLifeCycle) {
        if (mWebView != null) {
            mWebView.addWebLifeCycle(webLifeCycle);
        } else if (systemWebView != null) {
            systemWebView.addWebLifeCycle(webLifeCycle);
        }
    }

    public WDWebView getWebView() {
        return mWebView;
    }

    public SystemWebView getSystemWebView() {
        return systemWebView;
    }

    public IFileChooser getFileChooser() {
        return mFileChooser;
    }

    public ILoadListener getLoadListener() {
        return mLoadListener;
    }

    public IErrorListener getErrorListener() {
        return mErrorListener;
    }

    public IProtocolInterceptor getProtocolInterceptor() {
        return mProtocolInterceptor;
    }

    public IRequestInterceptor getRequestInterceptor() {
        return mRequestInterceptor;
    }

    public IUTInterceptor getUTInterceptor() {
        return mUTInterceptor;
    }

    /**
     * Null on the SystemWebView path, before a preloaded creator is configured, or when the
     * settings callback returned null.
     */
    public WebSettings getSettings() {
        return mWebSettings;
    }

    public android.webkit.WebSettings getSystemWebSettings() {
        return systemWebSettings;
    }

    /**
     * Returns true only when the installed chrome client is a video-compat client whose
     * onBackPressed returns true. On the system path, reading the chrome client needs the
     * GET_WEB_CHROME_CLIENT WebView feature; without it the result is false.
     */
    public boolean onBackPressed() {
        if (getWebView() != null) {
            WebChromeClient webChromeClient = getWebView().getWebChromeClient();
            return webChromeClient instanceof WDWebChromeClientVideoCompat ? ((WDWebChromeClientVideoCompat) webChromeClient).onBackPressed() : false;
        } else if (getSystemWebView() != null && WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
            android.webkit.WebChromeClient webChromeClient = WebViewCompat.getWebChromeClient(getSystemWebView());
            return webChromeClient instanceof SysWebChromeClient ? ((SysWebChromeClient) webChromeClient).onBackPressed() : false;
        }
        return false;
    }

    /**
     * Creates a new client on each call; each init path calls it once for the view it sets up.
     */
    protected WebViewClient getClient() {
        return new WDWebViewClient(this);
    }

    /**
     * The video-compat client is used only when a compat object exists and both its non-video and
     * video views are non-null; the window and loading view are not checked here.
     */
    protected WebChromeClient getChromeClient() {
        return mVideoFullscreenCompat != null
                && mVideoFullscreenCompat.activityNonVideoView != null
                && mVideoFullscreenCompat.activityVideoView != null
                ? new WDWebChromeClientVideoCompat(this, mVideoFullscreenCompat)
                : new WDWebChromeClient(this);
    }

    /**
     * Stores the request under its url, replacing any earlier request for the same url.
     */
    public void append(String url, WebResourceRequest request) {
        requestPairMap.put(url, request);
    }

    /**
     * Returns null for a null or empty url and for any url never passed to append.
     */
    public WebResourceRequest getRequestDetail(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (requestPairMap != null && requestPairMap.containsKey(url)) {
            return requestPairMap.get(url);
        }
        return null;
    }

    /**
     * The constructor used decides the engine: an Activity gives a provider WDWebView, and the
     * others keep the given view. Each setter returns this so calls can be chained, and a setter
     * called twice keeps its last value.
     */
    public static class WebBuilder {

        private Context context;
        private ViewGroup viewGroup;
        private ViewGroup.LayoutParams layoutParams;
        private IWebSettingsCallback webSettings;
        private ILoadListener loadListener;
        private IErrorListener errorListener;
        private IFileChooser fileChooser;
        private ILongClickListener longClickCallback;
        private IDownloadListener downloadListener;
        private IProtocolInterceptor protocolInterceptor;
        private IRequestInterceptor requestInterceptor;
        private IUTInterceptor utInterceptor;
        private VideoFullscreenCompat videoFullscreenCompat;
        private WDWebView.ExceptionsMonitor exceptionsMonitor;

        private WDWebView webView = null;
        private SystemWebView systemWebView = null;

        /**
         * Only this constructor leaves both views null, which is the case in which WDWebCreator
         * casts context to Activity.
         */
        public WebBuilder(Activity activity) {
            if (activity == null) throw new IllegalArgumentException("activity can not be null");
            this.context = activity;
        }

        public WebBuilder(WDWebView webView) {
            if (webView == null) throw new IllegalArgumentException("WebView can not be null");
            this.context = webView.getContext();
            this.webView = webView;
        }

        public WebBuilder(SystemWebView webView) {
            if (webView == null) throw new IllegalArgumentException("WebView can not be null");
            this.context = webView.getContext();
            this.systemWebView = webView;
        }

        /**
         * set ViewGroup and LayoutParams for webView. <br/><br/>
         * 将WebView添加到提供的ViewGroup中。<br/>
         * ViewGroup : the parent layout of webView. <br/> LayoutParams : the webView's params.
         */
        public WebBuilder setLayoutParent(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams) {
            this.viewGroup = viewGroup;
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * Advanced settings for WebViews. <br/>
         * WebView的高级设置
         */
        public WebBuilder setWebSettings(IWebSettingsCallback webSettings) {
            this.webSettings = webSettings;
            return this;
        }

        /**
         * WebView load states listener. <br/>
         * WebView状态的监听。
         */
        public WebBuilder setLoadListener(ILoadListener loadListener) {
            this.loadListener = loadListener;
            return this;
        }

        /**
         * some pages may not load properly in some cases, <br/>
         * 用于监听页面加载的异常情况。如果页面加载发生异常，请使用此回调
         */
        public WebBuilder setErrorListener(IErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * H5 upload files, such as pictures. <br/>
         * 用于H5页面上传文件，比如选择图片等。
         */
        public WebBuilder setFileChooser(IFileChooser fileChooser) {
            this.fileChooser = fileChooser;
            return this;
        }

        /**
         * H5's longClick response <br/>
         * 用于响应H5页面上的长按事件
         */
        public WebBuilder setLongClickCallback(ILongClickListener longClickCallback) {
            this.longClickCallback = longClickCallback;
            return this;
        }

        /**
         * a callback when the WebView starts a download.
         */
        public WebBuilder setDownloadListener(IDownloadListener downloadListener) {
            this.downloadListener = downloadListener;
            return this;
        }

        /**
         * Handles jsBridge protocol data, see {@link IProtocolInterceptor}
         */
        public WebBuilder setProtocolInterceptor(IProtocolInterceptor protocolInterceptor) {
            this.protocolInterceptor = protocolInterceptor;
            return this;
        }

        /**
         * 处理一些拦截的对应页面地址。
         */
        public WebBuilder setRequestInterceptor(IRequestInterceptor requestInterceptor) {
            this.requestInterceptor = requestInterceptor;
            return this;
        }

        /**
         * UT interceptor, available through {@link WDWebCreator#getUTInterceptor()}
         */
        public WebBuilder setUTInterceptor(IUTInterceptor utInterceptor) {
            this.utInterceptor = utInterceptor;
            return this;
        }

        /**
         * full-screen video playback compatibility  <br/>
         * H5视频全屏播放解决方案
         */
        public WebBuilder setVideoFullscreenCompat(VideoFullscreenCompat videoFullscreenCompat) {
            this.videoFullscreenCompat = videoFullscreenCompat;
            return this;
        }

        /**
         * Monitor passed to the WebView as its blank page monitor
         */
        public WebBuilder setExceptionMonitor(WDWebView.ExceptionsMonitor exceptionsMonitor) {
            this.exceptionsMonitor = exceptionsMonitor;
            return this;
        }

        /**
         * Uses the non-preload constructor, so the view is configured at once; a deferred setup
         * needs new WDWebCreator(builder, true).
         */
        public WDWebCreator createWDWeb() {
            return new WDWebCreator(this);
        }
    }

    /**
     * Holds the window and views used for fullscreen video. getChromeClient needs the non-video
     * and video views to be non-null; the loading view is optional and is null when the
     * three-argument constructor is used.
     */
    public static class VideoFullscreenCompat {
        private Window activityWindow;
        private View activityNonVideoView;
        private ViewGroup activityVideoView;
        private View loadingView;

        public VideoFullscreenCompat(Window activityWindow, View activityNonVideoView, ViewGroup activityVideoView) {
            this(activityWindow, activityNonVideoView, activityVideoView, null);
        }

        public VideoFullscreenCompat(Window activityWindow, View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
            this.activityWindow = activityWindow;
            this.activityNonVideoView = activityNonVideoView;
            this.activityVideoView = activityVideoView;
            this.loadingView = loadingView;
        }

        public Window getActivityWindow() {
            return activityWindow;
        }

        public View getLoadingView() {
            return loadingView;
        }

        public View getActivityNonVideoView() {
            return activityNonVideoView;
        }

        public ViewGroup getActivityVideoView() {
            return activityVideoView;
        }
    }

}
