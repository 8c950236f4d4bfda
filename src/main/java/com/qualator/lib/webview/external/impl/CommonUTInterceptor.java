/*
 * Turns page-load trace records into analytics events under one event id, with success and failure
 * carrying different arguments. trace checks the record's name. A page-finish record becomes a
 * loadSuccess event with the url and time. A page-error record becomes a loadFailed event with the
 * failing url, time, error code, description and the current network state. Records with any other
 * name are ignored.
 */
package com.qualator.lib.webview.external.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.qualator.lib.webview.external.IUTInterceptor;
import com.qualator.lib.webview.util.ParamInfo;

import java.util.HashMap;
import java.util.Map;

public class CommonUTInterceptor implements IUTInterceptor{
    /**
     * Shared by both success and failure events; the first argument tells them apart.
     */
    private static final int URL_LOAD_EVENT_ID = 3104;

    @Override
    public void trace(ParamInfo info) {
        if (info.mParamName == ParamInfo.UT_NAME.UT_PAGE_FINISH) {
            // Copies the whole parameter map, so every original entry also travels as extra args.
            Map<String, String> map = new HashMap<>(info.mParamMap);
            WDUT.trackEvent(UTEventInfo.newBuilder()
                            .setEventId(URL_LOAD_EVENT_ID)
                            .setArg1("loadSuccess")
                            .setArg2(info.mParamMap.get("url"))
                            .setArg3(info.mParamMap.get("time"))
                            .setArgs(map)
                            .build()
            );
        } else if (info.mParamName == ParamInfo.UT_NAME.UT_PAGE_ERROR) {
            Map<String, String> map = new HashMap<>(info.mParamMap);
            // Adds the keys code and error next to the original errorCode and description keys; a
            // missing source key puts a null value under the new key.
            map.put("code", info.mParamMap.get("errorCode"));
            map.put("error", info.mParamMap.get("description"));
            map.put("network", getNetworkDetailState());
            WDUT.trackEvent(UTEventInfo.newBuilder()
                            .setEventId(URL_LOAD_EVENT_ID)
                            .setArg1("loadFailed")
                            .setArg2(info.mParamMap.get("failingUrl"))
                            .setArg3(info.mParamMap.get("time"))
                            .setArgs(map)
                            .build()
            );
        }
    }
    /**
     * Returns the active network's detailed state name, such as CONNECTED. It returns "context
     * null" when there is no application, and "unknown" when there is no manager, no active
     * network, or the lookup throws.
     */
    private String getNetworkDetailState() {
        Context context = WDUT.getApplication();
        if (context == null) {
            return "context null";
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                    return state.name();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }
}
