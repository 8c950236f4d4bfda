/*
 * Forwards a "WT" call from a web page to WDUT.commitEvent. handle reads event_id, arg1, page and
 * an optional args object, fills a TraceInfo builder and answers the callback. jsonToMap flattens
 * args into a map of strings, with toMap and toList recursing through nested objects and arrays.
 * The finally block sends exactly one answer, success only when the event was committed.
 */
package com.jalnelix.android.wdb.webview.plugin.wt;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WTPlugin implements IPlugin {
    @Override
    public String module() {
        return "WT";
    }

    @Override
    public List<String> identifiers() {
        // Only "commit" is declared, but handle never checks identifier, so any call routed here
        // is treated as a commit.
        List<String> list = new ArrayList<>();
        list.add("commit");
        return list;
    }

    @Override
    public void handle(String identifier, JSONObject jsonObject, ICallback callback) {
        // Stays false unless the commit path finishes, so an exception thrown before that point
        // ends in onFail.
        boolean isSuccess = false;
        JSONObject retResult = new JSONObject();
        try {
            if (jsonObject != null) {

                Log.i("WT", jsonObject.toString());

                // optInt gives 0 when event_id is missing or not numeric, and the check below
                // rejects 0.
                int eventId = jsonObject.optInt("event_id");
                //必选参数
                String arg1 = jsonObject.optString("arg1");
                //必选参数，如果没有页面的统计，->默认页面名
                String page = jsonObject.optString("page");
                //可选参数，kv中explain中的信息,参数必须为object，不为object无效
                JSONObject args = jsonObject.optJSONObject("args");
                // The call is rejected when event_id is 0, or when it is 2101 and arg1 is empty.
                // Other ids are committed even with an empty arg1 or page. Example:
                // {"event_id":2101} fails, while {"event_id":5} is committed with arg1 "".
                if (eventId == 0 || (eventId == 2101 && TextUtils.isEmpty(arg1))) {
                    // onFail only receives "FAIL", so this result code never reaches the caller.
                    retResult.put("result", 1);
                    isSuccess = false;
                } else {
                    TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder();

                    traceBuilder.setArg1(arg1);
                    traceBuilder.setPage(page);
                    traceBuilder.setEventId(eventId);
                    // A missing or non-object args becomes an empty map, never null.
                    traceBuilder.setArgs(jsonToMap(args));
                    WDUT.commitEvent(traceBuilder);
                    retResult.put("result", 0);
                    isSuccess = true;
                }
            } else {
                retResult.put("result", 1);
                isSuccess = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors thrown by the callback, including an NPE from a null callback, are caught
            // here so they cannot escape handle.
            try {
                if (isSuccess)
                    callback.onSuccess(retResult);
                else
                    callback.onFail("FAIL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, String> retMap = new HashMap<>();

        if(json != null && json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Each value is stored as its fastjson text. Nested objects and arrays are first converted so
     * they serialize as JSON. Example: {"a":1,"b":"x","c":{"d":2}} gives a→"1", b→"\"x\"" and
     * c→"{\"d\":\"2\"}".
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            map.put(key, JSON.toJSONString(value));
        }
        return map;
    }

    /**
     * Primitive items are kept as they are, and nested items are converted. The whole list is
     * serialized once, by toMap.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if(item instanceof JSONArray) {
                item = toList((JSONArray) item);
            }
            else if(item instanceof JSONObject) {
                item = toMap((JSONObject) item);
            }
            list.add(item);
        }
        return list;
    }
}
