/*
 * Keeps a reuse pool of WDWebView instances, each built on a MutableContextWrapper so one view can
 * be lent to an Activity and later rebound to the application context. Callers set the size and
 * application context, then call createPool to prefill mAvailable. getWebView moves a pooled or
 * freshly built view into mInUse, and resetWebView either puts it back in mAvailable or destroys
 * it, depending on pool size and whether it was attached to a parent.
 */
package com.qualator.lib.webview.internal;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.QbSdk;
import com.qualator.lib.webview.WDWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 该pool，只做复用WebView用而不做内存回收控制。
 */
public class WebViewPool {
    private static WebViewPool sInstance = null;
    private List<WDWebView> mAvailable; // 可供使用的 webview
    private List<WDWebView> mInUse; // 正在使用的 webview
    private Context mAppContext; // 应用上下文
    /**
     * Upper bound for mAvailable when views are returned; defaults to 1, and getWebView can still
     * create views beyond it when the pool is empty.
     */
    private int mPoolSize;

    private WebViewPool() {
        mPoolSize = 1;
        mAvailable = new ArrayList<WDWebView>();
        mInUse = new ArrayList<WDWebView>();
    }

    /**
     * 获取 WebViewPool 实例
     *
     * @return WebViewPool 实例
     */
    public static WebViewPool getInstance() {
        if (sInstance == null) {
            synchronized (WebViewPool.class) {
                if (sInstance == null) {
                    sInstance = new WebViewPool();
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置 WebViewPool 的内存池容量，调用 createPool 之前设置
     *
     * @param maxSize 最大容量
     */
    public void setMaxSize(int maxSize) {
        mPoolSize = maxSize;
    }

    /**
     * 初始化 WebViewPool 内存池上下文
     *
     * @param appContext 应用上下文
     */
    public void initWebViewPool(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * 创建 WebView 内存池<br/>
     * 调用 getInstance、setMaxSize、init 之后,再可调用本方法
     */
    public void createPool() {
        // Prefills only if the X5 core is already initialized; otherwise the pool stays empty and
        // getWebView builds views on demand. Relies on initWebViewPool having set mAppContext
        // first, since each wrapper is built on it.
        if (QbSdk.isTbsCoreInited()) {
            for (int i = 0; i < mPoolSize; i++) {
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                WDWebView cacheView = new WDWebView(new MutableContextWrapper(
                        mAppContext));
                cacheView.setLayoutParams(params);
                mAvailable.add(cacheView);
            }
        }
    }

    /**
     * 获取一个可供使用的 WebView
     *
     * @return WebView
     */
    public synchronized WDWebView getWebView(Activity activity) {
        WDWebView cacheWebView = null;
        // Takes from the front of the list, so views are handed out in the order they were added.
        if (mAvailable.size() > 0) {
            // 如果存在可供使用的 WebView
            cacheWebView = mAvailable.get(0);
            mAvailable.remove(0);
        } else {
            // 如果不存在，新建一个
            cacheWebView = new WDWebView(new MutableContextWrapper(mAppContext));
        }
        // 无论如何，都要更新 WebView 的上下文为传入的上下文
        MutableContextWrapper ctxWrapper = (MutableContextWrapper) cacheWebView.getContext();
        // The cast holds because every view made here is constructed on a MutableContextWrapper;
        // swapping its base lets the lent view use the Activity as its context.
        ctxWrapper.setBaseContext(activity);
        // 将该 WebView 加入正在使用的 List 中
        mInUse.add(cacheWebView);
        return cacheWebView;
    }

    /**
     * 重置该 WebView，内存池未满时放回可用列表，否则销毁
     *
     * @param webView 要重置的 WebView
     */
    public synchronized void resetWebView(WDWebView webView) {
        webView.resetConfig();
        ViewParent parent = webView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup webParent = (ViewGroup) parent;
            webParent.removeView(webView);
            ((MutableContextWrapper) webView.getContext()).setBaseContext(mAppContext);
            mInUse.remove(webView);
            // Example: with mPoolSize 1 and one view already available, a second returned view is
            // destroyed rather than pooled.
            if (mAvailable.size() < mPoolSize) {
                // 小于内存池容量，将该 WebView 放回内存池
                mAvailable.add(webView);
            } else {
                // 不必放回内存池的内存
                webView.destroy();
            }
        } else {
            // A view with no ViewGroup parent is destroyed even when the pool has room.
            mInUse.remove(webView);
            webView.destroy();
        }
    }

    /**
     * 重置整个 WebView 内存池
     */
    public void resetPool() {
        // Only empties both lists; the views they held are not destroyed here.
        mAvailable.clear();
        mInUse.clear();
    }

}
