/*
 * Application entry that runs the base class's setup first, then passes itself to
 * WebViewInitializer.init.
 */
package com.jalnelix.android.wdb.webview;

import com.fenvolin.compat.KDApplication;

/**
 * The container's Application: sets up the web view core, cookies, URL routing and the bridge.
 */
public class WDBApplication extends KDApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        WebViewInitializer.init(this);
    }
}
