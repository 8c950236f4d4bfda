/*
 * Extends the bridge loader with a back-history query, back navigation and current URL lookup.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;

@Export
public interface IWebLoader extends ILoader {
    boolean canGoBack();

    String getUrl();

    void goBack();
}
