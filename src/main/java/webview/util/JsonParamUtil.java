/*
 * Reads numbers from a JSON object that may be null, and gives the default (0 for the two-argument
 * optInt) when the object or the key is missing.
 */
package webview.util;

import org.json.JSONObject;

/**
 * JSON参数读取
 */

public class JsonParamUtil {

    public static int optInt(JSONObject json, String key) {
        return optInt(json, key, 0);
    }

    public static int optInt(JSONObject json, String key, int def) {
        return json == null ? def : json.optInt(key, def);
    }

    public static double optDouble(JSONObject json, String key, double def) {
        return json == null ? def : json.optDouble(key, def);
    }
}
