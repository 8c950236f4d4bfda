/*
 * X5 web view subclass that adds bookkeeping around loading and lifecycle. Every constructor calls
 * onCreated, which records the creation in the WDWebX5 singleton. Each load can schedule a delayed
 * blank-page check, and resume, pause and destroy are forwarded to lifecycle listeners.
 * resetConfig clears page-level state so the view can be reused.
 */
package com.qualator.lib.webview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;
import com.qualator.lib.webview.internal.lifecycle.LifeCycleDispatcher;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WebViewUTUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The X5 web view of the library. Without a loaded X5 core it runs on the system core; each
 * creation is counted and sets the current web view type in {@link WDWebX5}.
 */
public class WDWebView extends WebView {

    /**
     * Told with the URL when a page still shows no content after
     * {@link WDWebX5#getBlankPageCheckDelayTime()}.
     */
    public interface ExceptionsMonitor {
        void notifyMaybeBlankPage(String url);
    }

    /**
     * Sends lifecycle events to the listeners added through addWebLifeCycle; resetConfig does not
     * clear it.
     */
    private final LifeCycleDispatcher mLifeCycleDispatcher = new LifeCycleDispatcher();
    private ExceptionsMonitor mBlankPageMonitor;
    /**
     * Set by the first destroy and never reset, so later destroy calls do not notify listeners
     * again.
     */
    private boolean mDestroyed;

    public WDWebView(Context context) {
        super(context);
        onCreated();
    }

    public WDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreated();
    }

    public WDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreated();
    }

    public WDWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        onCreated();
    }

    public WDWebView(Context context, AttributeSet attrs, int defStyleAttr,
                     Map<String, Object> javascriptInterfaces, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, javascriptInterfaces, privateBrowsing);
        onCreated();
    }

    private void onCreated() {
        WDWebX5.getInstance().markCreate();
        // Each new view overwrites the shared type, so it reflects the most recently created view.
        WDWebX5.getInstance().setCurrentWebViewType(
                isSystemCore() ? WDWebX5.WebViewType.SYSTEM : WDWebX5.WebViewType.TBS_X5);
    }

    /**
     * True while the view runs on the system core rather than a loaded X5 core.
     */
    public boolean isSystemCore() {
        return !getIsX5Core();
    }

    public boolean hasDestroyed() {
        return mDestroyed;
    }

    public void setBlankPageMonitor(ExceptionsMonitor monitor) {
        mBlankPageMonitor = monitor;
    }

    /**
     * Reports the creation time, measured from the given start, with the core type.
     */
    public void setWebViewInitStartTime(long startTime) {
        // startTime must come from System.currentTimeMillis; a start of 1000 with the clock at
        // 1250 reports webview_init_time 250.
        Map<String, String> params = new HashMap<>();
        params.put("tbs_webview_core", WDWebX5.getInstance().getCurrentWebViewType().toString());
        params.put("webview_init_time", String.valueOf(System.currentTimeMillis() - startTime));
        // True only when the shared creation count reads 1 at this moment.
        params.put("webview_first_create", String.valueOf(WDWebX5.getInstance().getCreateTimes() == 1));
        WebViewUTUtil.reportWebViewCreate(params);
    }

    public void addWebLifeCycle(WebLifeCycle webLifeCycle) {
        mLifeCycleDispatcher.addLifeCycle(webLifeCycle);
    }

    @Override
    public void loadUrl(String url) {
        if (WDWebX5.getInstance().needAdditionalHttpHeaders()) {
            // The two-argument overload runs the blank-page check itself, so returning here keeps
            // the check from being scheduled twice.
            loadUrl(url, new HashMap<String, String>());
            return;
        }
        super.loadUrl(url);
        checkBlankPage(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        checkBlankPage(url);
    }

    private void checkBlankPage(final String url) {
        // Nothing is scheduled without a monitor, for a null URL, or for a URL that WDUrlCheck
        // does not treat as a network one.
        if (mBlankPageMonitor == null || url == null || !WDUrlCheck.isNetworkUri(Uri.parse(url))) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // State is checked again at run time, because a destroy or a resetConfig may have
                // happened during the delay.
                if (!mDestroyed && mBlankPageMonitor != null && getContentHeight() == 0) {
                    // The report carries the URL of the load that scheduled it, even if a later
                    // load has replaced that page.
                    mBlankPageMonitor.notifyMaybeBlankPage(url);
                }
            }
        }, WDWebX5.getInstance().getBlankPageCheckDelayTime());
    }

    @Override
    public void onResume() {
        super.onResume();
        mLifeCycleDispatcher.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLifeCycleDispatcher.dispatchPause();
    }

    @Override
    public void destroy() {
        // Listeners hear destroy once, while the underlying destroy runs on every call.
        if (!mDestroyed) {
            mDestroyed = true;
            mLifeCycleDispatcher.dispatchDestroy();
        }
        super.destroy();
    }

    /**
     * Clears what a page set on this view so a pool can hand it out again.
     */
    public void resetConfig() {
        stopLoading();
        clearHistory();
        // Also drops both clients and the blank-page monitor; settings, lifecycle listeners and
        // the destroyed flag are left as they are.
        removeJavascriptInterface("WDJSInterface");
        setWebViewClient(null);
        setWebChromeClient(null);
        mBlankPageMonitor = null;
    }
}
