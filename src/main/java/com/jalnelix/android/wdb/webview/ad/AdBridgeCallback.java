/*
 * Callback through which the ad JavaScript bridge sends results to the page and closes its host.
 */
package com.jalnelix.android.wdb.webview.ad;

import com.qualator.lib.wdjsbridge.interfaces.ILoader;

/**
 * ad js bridge callfunction
 */

interface AdBridgeCallback extends ILoader {
    void close();
}
