/*
 * Bridges two JavaScript calls to app launching: handle sends one identifier to a helper in
 * CommonUtils that opens a fixed external app, and the other to openAppUrl, which opens an
 * arbitrary URL. Both reply through the bridge callback with a "result" string, where "0" means
 * opened and "1" means not opened. onFail is kept for a missing context, a bad parameter or an
 * exception. No state is kept, so calls are independent.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class AppLaunchPlugin extends AbsPlugin{

    public AppLaunchPlugin(Context context) {
        super(context);
    }

    /**
     * The bridge dispatches these names to handle; a name added here also needs a branch in
     * handle, because unmatched identifiers get no reply.
     */
    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("callWeChat");
        identifiers.add("openAppWithUrl");

        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject jsonObject, ICallback callback) {
        if ("callWeChat".equals(identifier)) {
            launchWeChat(callback);
        } else if ("openAppWithUrl".equals(identifier)) {
            openAppUrl(jsonObject, callback);
        }
    }

    private void launchWeChat(ICallback callback) {
        boolean result = CommonUtils.openWeChat(getContext());
        try {
            JSONObject jsonObject = new JSONObject();
            // The helper's boolean is turned into the string code: true gives "0" and false gives
            // "1".
            jsonObject.put("result", result ? "0" : "1");
            callback.onSuccess(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFail("error happen!");
        }
    }

    private void openAppUrl(final JSONObject jsonObject, ICallback callback) {
        Context context = getContext();
        if (context == null) {
            callback.onFail("context is null");
            return;
        }

        final String appUrl = jsonObject.optString("appUrl");
        if (TextUtils.isEmpty(appUrl)) {
            callback.onFail("param error");
            return;
        }

        JSONObject result = new JSONObject();
        try {
            // When Nav returns an intent for the URL, the URL is handed to Nav.toUri and success
            // is reported without a package-manager check.
            if (Nav.from(context).getIntent(Uri.parse(appUrl)) != null) {
                Nav.from(context).toUri(Uri.parse(appUrl));
                result.put("result", "0");
                callback.onSuccess(result);
            } else {
                // URLs starting with "market" get an ACTION_VIEW intent started through the
                // plugin's own startActivity, without the resolve check used for other schemes,
                // and then report "0".
                if (appUrl.startsWith("market")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(appUrl));
                    // MATCH_DEFAULT_ONLY limits resolution to activities that accept the default
                    // category. A null answer is sent as a normal success reply with result "1"
                    // and a description, not through onFail.
                    ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (info == null) {
                        result.put("result", "1");
                        result.put("description", "can not open app or app not install");
                        callback.onSuccess(result);
                        return;
                    } else {
                        context.startActivity(intent);
                    }
                }
                result.put("result", "0");
                callback.onSuccess(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onFail("error!");
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
