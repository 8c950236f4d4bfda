package webview.h;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON结果构造
 */

public class a {

    private final JSONObject json = new JSONObject();

    public void a(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject a() {
        return json;
    }
}
