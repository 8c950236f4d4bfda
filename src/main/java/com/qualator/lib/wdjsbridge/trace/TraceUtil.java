/*
 * Packs an event name, a parameter string and an optional result into a map and hands it to a
 * trace processor, using a shared UtTraceProcessor when the caller passes none. UtTraceProcessor
 * parses the parameter string as a JSON object, adds the event name and the parsed result, and
 * reports it through WDUT.trackEvent under event id 3116. Any parse or reporting exception is
 * caught and printed.
 */
package com.qualator.lib.wdjsbridge.trace;

import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TraceUtil {

  private static final ITrace defaultTraceProcessor = new UtTraceProcessor();

  /*
   * ut>trace
   */
  public static void trace(ITrace trace, String identifier, String data) {
    trace(trace, identifier, data, null);
  }

  public static void trace(ITrace trace, String identifier, String data, String traceData) {
    ITrace delegate = trace;
    if (delegate == null) {
      delegate = defaultTraceProcessor;
    }
    if (delegate == null) {
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("event", identifier);
    params.put("param", data);
    // The "result" key is left out when traceData is null or empty, so processors can test for its
    // absence.
    if (!TextUtils.isEmpty(traceData)) {
      params.put("result", traceData);
    }
    delegate.trace(params);
  }

  public static class UtTraceProcessor implements ITrace {

    @Override
    public void trace(Map<String, String> params) {
      if (params == null) {
        return;
      }
      String event = params.get("event");
      String param = params.get("param");
      // A parameter string that contains "base64" and is longer than 10000 characters is replaced
      // by fixed placeholder text, both locally and in the caller's map.
      if (!TextUtils.isEmpty(param) && param.contains("base64")) {
        if (param.length() > 10000) {
          Log.e("base64_url", "too large");
          param = "a base64 url";
          params.put("param", "a base64 url");
        }
      }
      try {
        // The parameter must be JSON object text; anything else, including null, throws and is
        // caught below, so nothing is tracked.
        JSONObject paramObj = new JSONObject(param);
        paramObj.put("event", event);

        String traceData = params.get("result");
        if (!TextUtils.isEmpty(traceData)) {
          paramObj.put("result", new JSONObject(traceData));
        }

        // When the payload's "identifier" is "UNISDKPayService", an empty object is sent instead,
        // so only the event name in arg1 is reported.
        JSONObject finalObj =
            paramObj.optString("identifier", "").equals("UNISDKPayService")
                ? new JSONObject()
                : paramObj;
        WDUT.trackEvent(
            UTEventInfo.newBuilder()
                .setArg1(event)
                .setEventId(3116)
                .setArgs(finalObj)
                .build());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
