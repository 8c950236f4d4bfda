/*
 * Holds the buyer base URL read from app resources and a host name chosen by Builder.isDebug().
 */
package com.jalnelix.android.wdb.webview.util;

import com.fenvolin.Globals;
import com.fenvolin.qualator.buyer.util.Builder;
import com.jalnelix.android.wdb.webview.R;

public class BuyerUrlConfig {

    /**
     * Read once when the class loads, so the application from Globals must already exist by then.
     */
    public static final String buyerUrl = getBuyerUrl();

    public static final String host = Builder.isDebug() ? "testenv-01.example" : "buyer.example";

    public static String getBuyerUrl() {
        return Globals.getApplication().getString(R.string.wdb_webview_buyer_url);
    }
}
