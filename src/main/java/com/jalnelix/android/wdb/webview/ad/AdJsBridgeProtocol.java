/*
 * Plain holder for an ad page's bridge request, with public fields and a getter only for the
 * callback name.
 */
package com.jalnelix.android.wdb.webview.ad;

/**
 * An ad page's bridge request, the JSON passed to WdAdJSInterface.call:
 * {"action":"closeSelf"|"getStateHeight","callBack":"fnName"}.
 */
public class AdJsBridgeProtocol {

    public String action;

    public String callBack;

    public String getCallBack() {
        return callBack;
    }
}
