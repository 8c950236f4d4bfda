/*
 * Reports the device model or the OS version to H5 under the WDJSBridge module, synchronously
 * through the callback.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.os.Build;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息: 型号与系统版本
 */
public class DevicePlugin extends AbsPlugin {

    public DevicePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getDeviceModel");
        identifiers.add("getSystemVersion");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        JSONObject result = new JSONObject();
        try {
            // Only getDeviceModel is matched by name; any other identifier, registered or not,
            // gets the version reply.
            if ("getDeviceModel".equals(identifier)) {
                result.put("brand", Build.BRAND);
                result.put("model", Build.MODEL);
            } else {
                result.put("systemVersion", Build.VERSION.RELEASE);
                // On Android 13 this gives systemVersion "13" and sdkInt 33.
                result.put("sdkInt", Build.VERSION.SDK_INT);
            }
            callback.onSuccess(result);
        } catch (JSONException e) {
            // A JSON put failure reports onFail with no message.
            callback.onFail(null);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
