// Stand-in for the buyer app's JSON helper: a map as a JSON object (a null map gives {}).
package com.jalnelix.android.wdb.business.tool;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    public static JSONObject parseMap2JsonObject(Map<String, ?> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
