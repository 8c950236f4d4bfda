/*
 * Returns user identifiers read synchronously from WDUT: getSuid answers with {"suid": ...} and
 * getCuid with {"cuid": ...}. Each value is read fresh on every call and is never cached. When a
 * value is empty or null, nothing is sent, so the page gets neither success nor failure.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.text.TextUtils;

import com.jalnelix.android.lib.ut.WDUT;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class UserIdPlugin implements IPlugin {
    @Override
    public List<String> identifiers() {
        List<String> methods = new ArrayList<>();
        methods.add("getSuid");
        methods.add("getCuid");
        return methods;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, ICallback callback) {
        if ("getSuid".equals(action)) {
            sendSuid(callback);
        } else if ("getCuid".equals(action)) {
            sendCuid(callback);
        }
    }

    private void sendSuid(ICallback callback) {
        String suid = fetchSuid();
        JSONObject result = new JSONObject();
        // An empty or null identifier skips the callback entirely instead of calling onFail.
        if (!TextUtils.isEmpty(suid)) {
            try {
                result.put("suid", suid);
                callback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void sendCuid(ICallback callback) {
        String cuid = fetchCuid();
        JSONObject result = new JSONObject();
        // Same rule as sendSuid: an empty cuid leaves the request unanswered.
        if (!TextUtils.isEmpty(cuid)) {
            try {
                result.put("cuid", cuid);
                callback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private String fetchCuid() {
        return WDUT.getCUIDSync();
    }

    private String fetchSuid() {
        return WDUT.getSUIDSync();
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
