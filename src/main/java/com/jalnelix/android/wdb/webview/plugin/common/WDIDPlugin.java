/*
 * Returns the device identifiers suid and cuid to web pages under the WDJSBridge module. handle
 * sends getSuid or getCuid to its handler and ignores any other identifier. Each handler reads the
 * value from the KDEntity that KDEntityHelper gives for the global application. It then replies
 * with a one-key object such as {"suid": value}.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.lib.statistics.KDEntity;
import com.fenvolin.lib.statistics.KDEntityHelper;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 获取SUID、CUID
 */

public class WDIDPlugin implements IPlugin {

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("getSuid");
        list.add("getCuid");
        return list;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        if ("getSuid".equals(identifier)) {
            handleSuid(callback);
        } else if ("getCuid".equals(identifier)) {
            handleCuid(callback);
        }
    }

    private void handleSuid(ICallback callback) {
        String suid = getSUID(Globals.getApplication());
        JSONObject object = new JSONObject();
        // An empty id produces no callback at all, neither success nor failure, so the page hears
        // back only when a value exists.
        if (!TextUtils.isEmpty(suid)) {
            try {
                object.put("suid", suid);
                callback.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleCuid(ICallback callback) {
        String cuid = getCUID(Globals.getApplication());
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(cuid)) {
            try {
                object.put("cuid", cuid);
                callback.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A Throwable from the helper, a null entity and a null field all collapse to an empty string,
     * which the handlers treat as no value.
     */
    private String getCUID(Context context) {
        try {
            KDEntity kdEntity = KDEntityHelper.getKDEntity(context);
            return kdEntity == null ? "" : kdEntity.cuid == null ? "" : kdEntity.cuid;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getSUID(Context context) {
        try {
            KDEntity kdEntity = KDEntityHelper.getKDEntity(context);
            return kdEntity == null ? "" : kdEntity.suid == null ? "" : kdEntity.suid;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

}
