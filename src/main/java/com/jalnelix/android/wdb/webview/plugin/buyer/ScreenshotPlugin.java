/*
 * Lets a web page wait for the next screenshot. handle stores the page's callback, and
 * screenShotHappened, reached through the WDMessager route event_screenshot_happened, answers it
 * with an empty JSON object. The constructor registers each instance with WDMessager, so every
 * instance is a subscriber from creation.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.util.Log;

import com.fenvolin.compat.permission.WDPermissionChecker;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@JSBridgeInject
public class ScreenshotPlugin extends AbsPlugin {

    private ICallback callback;

    public ScreenshotPlugin(Context context) {
        super(context);
        WDMessager.getInstance().register(this);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("screenshotCapture");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        // The callback is kept whether or not the permission check passes; without the permission
        // the page also gets an immediate onFail.
        this.callback = callback;
        String [] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};
        if (!WDPermissionChecker.checkPermission(getActivity(), permissions)) {
            this.callback.onFail("no permission!");
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @WDSubscribe(route = "event_screenshot_happened")
    public void screenShotHappened(){
        Log.e("ScreenshotPlugin", "happened");
        if (callback != null) {
            callback.onSuccess(new JSONObject());
            // Clearing the field means each stored callback is answered at most once; later events
            // are dropped until handle runs again.
            callback = null;
        }
    }

}
