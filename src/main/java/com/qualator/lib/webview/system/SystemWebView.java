/*
 * A system WebView that counts each creation in WDWebX5 and passes its resume, pause and destroy
 * on to registered lifecycle listeners. After loading a network URL it schedules a check that
 * reports a possibly blank page when nothing has rendered. The one-argument loadUrl switches to
 * the header-taking overload when WDWebX5 asks for extra headers, so both paths end in the same
 * blank page check. destroy sets mDestroyed before dispatching, so the delayed check and any
 * repeated destroy calls see it.
 */
package com.qualator.lib.webview.system;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.internal.lifecycle.LifeCycleDispatcher;
import com.qualator.lib.webview.internal.lifecycle.WebLifeCycle;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WebViewUTUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The system web view counterpart of {@link WDWebView}, with the same lifecycle, blank page and
 * creation report members.
 */
public class SystemWebView extends WebView {

    private final LifeCycleDispatcher mLifeCycleDispatcher = new LifeCycleDispatcher();
    private WDWebView.ExceptionsMonitor mBlankPageMonitor;
    /**
     * Set once, by destroy; read by hasDestroyed and by the delayed blank page check.
     */
    private boolean mDestroyed;

    public SystemWebView(Context context) {
        super(context);
        // Every constructor marks a creation, so getCreateTimes counts every instance built,
        // whichever constructor was used.
        WDWebX5.getInstance().markCreate();
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WDWebX5.getInstance().markCreate();
    }

    public SystemWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WDWebX5.getInstance().markCreate();
    }

    public SystemWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        WDWebX5.getInstance().markCreate();
    }

    public SystemWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        WDWebX5.getInstance().markCreate();
    }

    public boolean hasDestroyed() {
        return mDestroyed;
    }

    public void setBlankPageMonitor(WDWebView.ExceptionsMonitor monitor) {
        mBlankPageMonitor = monitor;
    }

    /**
     * Reports the creation time, measured from the given start.
     */
    public void setWebViewInitStartTime(long startTime) {
        Map<String, String> params = new HashMap<>();
        params.put("tbs_webview_core", WDWebX5.WebViewType.SYSTEM.toString());
        // Elapsed time in milliseconds: a start of 1000 read at a clock of 1450 reports "450".
        params.put("webview_init_time", String.valueOf(System.currentTimeMillis() - startTime));
        // "true" only while the creation count held by WDWebX5 is exactly one.
        params.put("webview_first_create", String.valueOf(WDWebX5.getInstance().getCreateTimes() == 1));
        WebViewUTUtil.reportWebViewCreate(params);
    }

    public void addWebLifeCycle(WebLifeCycle webLifeCycle) {
        mLifeCycleDispatcher.addLifeCycle(webLifeCycle);
    }

    @Override
    public void loadUrl(String url) {
        if (WDWebX5.getInstance().needAdditionalHttpHeaders()) {
            // Delegates with an empty header map, so the overload below does both the load and the
            // check; the return keeps the check from being scheduled twice.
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
        // Only URLs that WDUrlCheck accepts as network URIs are checked, and only when a monitor
        // is set.
        if (mBlankPageMonitor == null || url == null || !WDUrlCheck.isNetworkUri(Uri.parse(url))) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Conditions are checked again after the delay, because the view may have been
                // destroyed or the monitor cleared meanwhile; a content height of zero counts as
                // blank.
                if (!mDestroyed && mBlankPageMonitor != null && getContentHeight() == 0) {
                    mBlankPageMonitor.notifyMaybeBlankPage(url);
                }
            }
        }, WDWebX5.getInstance().getBlankPageCheckDelayTime());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners hear about the resume only after the platform view has resumed.
        mLifeCycleDispatcher.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLifeCycleDispatcher.dispatchPause();
    }

    @Override
    public void destroy() {
        // Listeners hear destroy only once, but the platform destroy runs on every call.
        if (!mDestroyed) {
            mDestroyed = true;
            mLifeCycleDispatcher.dispatchDestroy();
        }
        super.destroy();
    }
}
