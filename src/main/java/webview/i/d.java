package webview.i;

import org.json.JSONObject;

/**
 * JSON参数读取
 */

public class d {

    public static int a(JSONObject json, String key) {
        return a(json, key, 0);
    }

    public static int a(JSONObject json, String key, int def) {
        return json == null ? def : json.optInt(key, def);
    }

    public static double a(JSONObject json, String key, double def) {
        return json == null ? def : json.optDouble(key, def);
    }
}
