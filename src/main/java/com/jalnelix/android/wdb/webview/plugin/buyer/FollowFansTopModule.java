/*
 * Receives the updateFeedState call from web pages under the WDJSBridge module and rebroadcasts
 * its feedId on the app's message bus under the follow_ad_state route, so native listeners can
 * react to that feed. An empty feedId produces a toast in debug builds and otherwise does nothing.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.messager.WDMessager;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class FollowFansTopModule extends AbsPlugin {

    public FollowFansTopModule(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> ids = new ArrayList<>();
        ids.add("updateFeedState");
        return ids;
    }

    @Override
    public void handle(String s, JSONObject jsonObject, ICallback iCallback) {
        try {
            // getString throws when feedId is absent; the catch below then ends the call with only
            // a stack trace.
            String feedId = jsonObject.getString("feedId");
            if(TextUtils.isEmpty(feedId)) {
                if(BPluginDebugUtil.isDebug()) {
                    ToastManager.appDefaultToast(getContext(), "FollowFansTopModule error");
                }
            } else {
                WDMessager.getInstance().post("follow_ad_state", feedId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
