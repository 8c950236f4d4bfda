/*
 * Answers the "getLocation" bridge call by creating a new LocationModule with the plugin's context
 * on each call and passing it the identifier, parameters and callback unchanged, so all location
 * logic and replies come from LocationModule.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.jalnelix.android.wdb.webview.plugin.buyer.LocationModule;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
@JSBridgeInject
public class LocationPlugin extends AbsPlugin {

    public LocationPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getLocation");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject jsonObject, ICallback callback) {
        // No module instance is kept between calls.
        new LocationModule(getContext()).handle(identifier, jsonObject, callback);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
