/*
 * Singleton that stores a context and builds WDWebView instances, logging how long each
 * construction takes. initWebView must run before createPool, which wraps the stored context in a
 * MutableContextWrapper and keeps one view in mWebView. Neither getWebView method returns that
 * kept view; each call constructs a new one.
 */
package com.qualator.lib.webview.internal;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;

import com.qualator.lib.webview.WDWebView;

public class WebViewProvider {

    private Context mAppContext;

    private static WebViewProvider sInstance;

    private WDWebView mWebView;

    private WebViewProvider() {
    }

    public static WebViewProvider getInstance() {
        if (sInstance == null) {
            synchronized (WebViewProvider.class) {
                if (sInstance == null) {
                    sInstance = new WebViewProvider();
                }
            }
        }
        return sInstance;
    }

    public void initWebView(Context context) {
        mAppContext = context;
        createPool();
    }

    public void createPool() {
        long start = System.currentTimeMillis();
        // Wrapping the stored context in a MutableContextWrapper lets its base context be replaced
        // later through setBaseContext.
        mWebView = new WDWebView(new MutableContextWrapper(mAppContext));


        Log.e("WDWebView_init_time:", (System.currentTimeMillis() - start) + "");

    }

    public synchronized WDWebView getWebView(Activity context) {
        long start = System.currentTimeMillis();
        WDWebView wv = new WDWebView(context);
        Log.e("WDWebView_create_time:", (System.currentTimeMillis() - start) + "");
        return wv;
    }

    public synchronized WDWebView getWebView(MutableContextWrapper mcw) {
        return new WDWebView(mcw);
    }
}
