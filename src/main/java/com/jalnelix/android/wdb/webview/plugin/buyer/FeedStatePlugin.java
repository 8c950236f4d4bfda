/*
 * Forwards a feed id from the page to native listeners: handle reads "feedId" and posts it on
 * WDMessager under "follow_ad_state". Every action name reaches handle the same way. Errors are
 * printed or shown rather than reported, so the callback is never called.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.messager.WDMessager;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class FeedStatePlugin extends AbsPlugin {

    public FeedStatePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifier = new ArrayList<>();
        identifier.add("updateFeedState");
        return identifier;
    }

    @Override
    public void handle(String action, JSONObject data, ICallback callback) {
        try {
            // getString throws when feedId is absent, which lands in the catch. An empty value is
            // caught below and shows a toast only when BPluginDebugUtil reports debug.
            String feedId = data.getString("feedId");
            if (TextUtils.isEmpty(feedId)) {
                if (BPluginDebugUtil.isDebug()) {
                    ToastManager.appDefaultToast(getContext(), "FollowFansTopModule error");
                }
                return;
            }
            WDMessager.getInstance().post("follow_ad_state", feedId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
