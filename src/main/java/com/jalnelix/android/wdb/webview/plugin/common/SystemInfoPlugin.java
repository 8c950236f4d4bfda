/*
 * Bridge plugin that registers a single identifier, getSystemInfo, under the WDJSBridge module.
 * The bridge matches plugins by module and identifier list, then passes each matching call, with
 * its JSON parameters and callback, to handle.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能描述: 获取系统信息
 */
public class SystemInfoPlugin extends AbsPlugin {

    public SystemInfoPlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getSystemInfo");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {

    }
}
