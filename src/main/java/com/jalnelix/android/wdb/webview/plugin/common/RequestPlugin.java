/*
 * Claims the request and thorRequest identifiers under module "WDJSBridge"; handle has an empty
 * body, so calls to either have no effect here. Extends AbsPlugin directly, without WDBasePlugin's
 * activity fallback.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RequestPlugin extends AbsPlugin {

    public RequestPlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("request");
        identifiers.add("thorRequest");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
    }
}
