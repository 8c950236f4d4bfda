/*
 * Collects pairs into one JSON object. A put that JSONObject rejects is logged and skipped. build
 * returns the live object, not a copy.
 */
package webview.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON结果构造
 */

public class JsonResultBuilder {

    private final JSONObject json = new JSONObject();

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject build() {
        return json;
    }
}
