/*
 * Answers getScreenInfo for the WDJSBridge module with the display metrics of the plugin's
 * context.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.util.DisplayMetrics;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏幕信息: 宽高(像素)与密度
 */
public class ScreenPlugin extends AbsPlugin {

    public ScreenPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getScreenInfo");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        // For metrics of 1080 by 2340 pixels at 440 dpi, the reply is width 1080, height 2340 and
        // density 2.75.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The identifier is not checked, so every call gets the screen reply.
        JSONObject result = new JSONObject();
        try {
            result.put("width", metrics.widthPixels);
            result.put("height", metrics.heightPixels);
            result.put("density", metrics.density);
            callback.onSuccess(result);
        } catch (JSONException e) {
            // A JSON put failure, such as a non-finite density, reports onFail with no message.
            callback.onFail(null);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
