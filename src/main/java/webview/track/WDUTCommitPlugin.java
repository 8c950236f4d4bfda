/*
 * Answers the bridge's commit request by building a TraceInfo from the JSON params and passing it
 * to WDUT.commitEvent. handle reads event_id, arg1, page and args and drops events by the rule in
 * the class comment. toArgsMap, jsonToMap and jsonArrayToList flatten args into a String-to-String
 * map: nested objects and arrays are converted recursively, then serialized with fastjson. The
 * callback is answered once, in the finally block, with success only when the event was committed.
 */
package webview.track;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此为上传信息给UT插件
 *
 * 参数: event_id、arg1、page、args
 * event_id 为 0，或 event_id 为 2101 且 arg1 为空时不上传
 */
@JSBridgeInject
public class WDUTCommitPlugin implements IPlugin {
    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<String>();
        identifiers.add("commit");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {

        JSONObject response = new JSONObject();
        boolean success = false;
        try {
            if (params != null ) {
                Log.i("", params.toString());
                // optInt gives 0 when event_id is missing or not numeric, so such requests fall
                // into the drop branch.
                int eventId = params.optInt("event_id");
                String arg1 = params.optString("arg1");
                String page = params.optString("page");
                JSONObject args = params.optJSONObject("args");
                // A dropped request still sets result 1, but success stays false, so the caller
                // gets onFail("FAIL") and never sees the response object.
                if (eventId == 0 || (eventId == 2101 && TextUtils.isEmpty(arg1))) {
                    response.put("result", 1);
                } else {
                    TraceInfo.TraceBuilder traceBuilder = new TraceInfo.TraceBuilder();
                    traceBuilder.setArg1(arg1);
                    traceBuilder.setPage(page);
                    traceBuilder.setEventId(eventId);
                    traceBuilder.setArgs(toArgsMap(args));
                    WDUT.commitEvent(traceBuilder);
                    response.put("result", 0);
                    success = true;
                }
            } else {
                response.put("result", 1);
            }
        } catch (Exception e) {
            // Any exception while building or committing leaves success false, so the finally
            // block still sends onFail.
            e.printStackTrace();
        } finally {
            // The callback call is wrapped so that an exception thrown by the callback itself is
            // only printed.
            try {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onFail("FAIL");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String module() {
        // The bridge turns away a request without a module, so "" was never reached: this is the
        // "WT" commit that the older WTPlugin answers.
        return "WT";
    }

    private static HashMap<String,String> toArgsMap(JSONObject json) throws JSONException {
        HashMap<String,String> map = new HashMap<>();
        // Absent or non-object args produce an empty map rather than null, so setArgs always
        // receives a map.
        if(json != null && json != JSONObject.NULL){
            map = jsonToMap(json);
        }
        return map;
    }

    private static HashMap<String,String> jsonToMap(JSONObject json)   throws JSONException {
        HashMap<String,String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()){
            String key = keys.next();
            Object value = json.get(key);
            if(value instanceof JSONArray){
                value = jsonArrayToList((JSONArray) value);
            }  else if(value instanceof JSONObject){
                value = jsonToMap((JSONObject) value);
            }
            // Non-string values become JSON text. Example: {"a":"x","b":1,"c":{"d":2}} gives a→x,
            // b→1, and c→{"d":"2"}, because the inner map was already stringified before the outer
            // serialization.
            map.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        return   map;
    }

    private static List<Object> jsonArrayToList(JSONArray array)  throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0 ; i<array.length(); i++){
            // Unlike map values, list elements keep their own types, except nested containers, so
            // [1,"x"] serializes back as [1,"x"].
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

}
