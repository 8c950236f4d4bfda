/*
 * Answers the web page's "getChannel" bridge call with the app's channel string, read through
 * VDAppChannel. The identifiers and module methods tell the bridge which action name and module
 * this plugin serves. handle fails the callback when the channel is empty and otherwise replies
 * {"channel": value}.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.jalnelix.channel.VDAppChannel;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class ChannelPlugin extends AbsPlugin {

    public ChannelPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifier = new ArrayList<>();
        identifier.add("getChannel");
        return identifier;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, ICallback callback) {
        // Any action other than "getChannel" gets no callback at all.
        if ("getChannel".equals(action)) {
            String channel = VDAppChannel.getChannel(getContext());
            if (TextUtils.isEmpty(channel)) {
                callback.onFail("channel is empty");
                return;
            }
            try {
                JSONObject result = new JSONObject();
                result.put("channel", channel);
                callback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
