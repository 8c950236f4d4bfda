// Stand-in for the buyer app's config access: one entry (a JSON object) of the local settings file.
package com.fenvolin.qualator.buyer.appconfig;

import com.qualator.configcenter.ConfigCenter;

import org.json.JSONObject;

public class ConfigUtil {

    public static JSONObject getConfig(String key) {
        String text = ConfigCenter.getInstance().getConfigSync(key, String.class);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getConfig(String key, String name) {
        JSONObject config = getConfig(key);
        return config == null ? null : config.optString(name, null);
    }
}
