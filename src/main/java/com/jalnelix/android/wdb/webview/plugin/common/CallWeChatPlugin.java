/*
 * Handles the page's callWeChat call under module "WDJSBridge" by passing the bridge's
 * getWeixinIdString value to CommonUtils.openWeChat.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;
import android.text.TextUtils;

import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallWeChatPlugin extends AbsPlugin {

    private WDBJSBridge mJSBridge;

    public CallWeChatPlugin(Context context, WDBJSBridge jsBridge) {
        super(context);
        this.mJSBridge = jsBridge;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("callWeChat");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        // Does nothing when no bridge was supplied or its id string is empty; the id is read from
        // the bridge twice, once for this check and once for the call.
        if (mJSBridge != null && !TextUtils.isEmpty(mJSBridge.getWeixinIdString())) {
            CommonUtils.openWeChat(getContext(),mJSBridge.getWeixinIdString());
        }
    }
}
