/*
 * Passes the page's integer "type" and "force" flag, with the hosting activity, to
 * PermissionUtil.checkPermission. The reply is {"status": "0"} when that returns true and "1"
 * otherwise. Any action name is handled the same way.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.app.Activity;
import android.content.Context;

import com.jalnelix.android.wdb.business.common.util.PermissionUtil;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 触发权限弹窗的插件
 */
@JSBridgeInject
public class PermissionCheckPlugin extends AbsPlugin {

    public PermissionCheckPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifier = new ArrayList<>();
        identifier.add("checkPermission");
        return identifier;
    }

    @Override
    public void handle(String s, JSONObject jsonObject, ICallback callback) {
        // Without an activity, handle throws instead of replying, so the exception reaches the
        // caller of handle.
        if (getActivity() == null || !(getActivity() instanceof Activity)) {
            throw new IllegalArgumentException("context need Activity instance");
        }
        // Missing keys read as 0 through optInt. force is true only for exactly 1, and an absent
        // type is passed as 0.
        boolean force = jsonObject.optInt("force") == 1;
        int type = jsonObject.optInt("type");
        boolean pass = PermissionUtil.checkPermission(getActivity(), type, force);
        JSONObject result = new JSONObject();
        try {
            result.put("status", pass ? "0" : "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onSuccess(result);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
