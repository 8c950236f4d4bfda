/*
 * Carries page JavaScript calls into the session client. Each call is queued onto the main looper
 * and handed to handleBridge there, in the order the page made the calls.
 */
package com.qualator.lib.webview.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The object registered as "WDJSInterface": a page calls {@code WDJSInterface.call(data)} with the
 * same protocol string it would send through prompt().
 */
public class WDJSInterface {

    private final WDSessionClient mSessionClient;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread builds this
     * object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WDJSInterface(WDSessionClient sessionClient) {
        mSessionClient = sessionClient;
    }

    /**
     * Runs on the JavaBridge thread, so the data is handed on to the main thread, where the web
     * view may be used.
     */
    @JavascriptInterface
    public void call(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The string reaches handleBridge unchanged, so the prompt path and this path
                // share one parser.
                mSessionClient.handleBridge(data);
            }
        });
    }
}
