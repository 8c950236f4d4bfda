/*
 * Claims the showModal identifier under module "WDJSBridge"; handle has an empty body, so a
 * showModal call has no effect here.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.jalnelix.android.wdb.webview.plugin.WDBasePlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ModalPlugin extends WDBasePlugin {

    public ModalPlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("showModal");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
    }

}
