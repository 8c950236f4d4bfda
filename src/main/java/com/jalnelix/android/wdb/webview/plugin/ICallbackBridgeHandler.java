/*
 * Receiver for data delivered under an identifier registered in DynamicPluginManager.
 */
package com.jalnelix.android.wdb.webview.plugin;

import com.qualator.framework.annotation.Export;

@Export
public interface ICallbackBridgeHandler {

    void callback(String identifier, String data);
}
