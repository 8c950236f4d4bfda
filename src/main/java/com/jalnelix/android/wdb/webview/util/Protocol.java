/*
 * Host names for the web view code. HOST is read once from a string resource when the class loads,
 * and PAY_HOST depends on Builder.isDebug().
 */
package com.jalnelix.android.wdb.webview.util;

import com.fenvolin.Globals;
import com.fenvolin.qualator.buyer.util.Builder;
import com.jalnelix.android.wdb.webview.R;

/**
 * Protocol工具
 */
public class Protocol {

    public static final String HOST = getConfigHost();

    public static final String PAY_HOST = (Builder.isDebug() ? "pay-test.example" : "pay.example");

    public static String getConfigHost() {
        return Globals.getApplication().getString(R.string.wdb_webview_buyer_url);
    }

}
