/*
 * Gives H5 string key-value storage under the WDJSBridge module, with set, get and remove. Every
 * instance uses the same private SharedPreferences file.
 */
package com.qualator.lib.wdjsbridge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 给前端提供键值存储(SharedPreferences), 值为字符串
 */
public class StoragePlugin extends AbsPlugin {

    private static final String PREFS = "wdjsbridge_storage";

    public StoragePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("setStorageData");
        identifiers.add("getStorageData");
        identifiers.add("removeStorageData");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, ICallback callback) {
        // optString yields "" for a missing key, so absent and empty keys fail here before any
        // storage work.
        String key = data.optString("key");
        if (TextUtils.isEmpty(key)) {
            callback.onFail("key can not be null");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ("setStorageData".equals(identifier)) {
            // A missing data field stores "". apply writes asynchronously, so success is reported
            // before the disk write finishes.
            prefs.edit().putString(key, data.optString("data")).apply();
            callback.onSuccess(null);
        } else if ("removeStorageData".equals(identifier)) {
            prefs.edit().remove(key).apply();
            callback.onSuccess(null);
        } else {
            JSONObject result = new JSONObject();
            try {
                // A key that was never set reads as "", the same as one that stores an empty
                // string.
                result.put("data", prefs.getString(key, ""));
                callback.onSuccess(result);
            } catch (JSONException e) {
                callback.onFail(null);
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
