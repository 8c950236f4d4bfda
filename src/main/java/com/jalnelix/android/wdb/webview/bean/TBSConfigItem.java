/*
 * Serializable holder for two settings: a flag that chooses the system web view, false by default,
 * and an integer launch value, with KEY giving one fixed name string.
 */
package com.jalnelix.android.wdb.webview.bean;

import java.io.Serializable;

public class TBSConfigItem implements Serializable {

    public static final String KEY = "TBSWebViewConfig";
    private boolean useSysWebView = false;
    private int launch;

    public void setUseSysWebView(boolean useSysWebView) {
        this.useSysWebView = useSysWebView;
    }

    public boolean getUseSysWebView() {
        return useSysWebView;
    }

    public void setLaunch(int launch) {
        this.launch = launch;
    }

    public int getLaunch() {
        return launch;
    }
}
