/*
 * Turns web-page load events into tracking events. trace() reports a finished page as
 * "loadSuccess" and a page error as "loadFailed", both under event id 3104 with the URL and time
 * taken from the parameter map. Errors also carry the error code, the description and the current
 * network state. Any other event name is ignored.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.IUTInterceptor;
import com.qualator.lib.webview.util.ParamInfo;

import java.util.HashMap;

/**
 * @description : ut 统计信息监听器
 */
@Export
public class DefaultUTInterceptor implements IUTInterceptor {
    private static final int URL_LOAD_EVENT_ID = 3104;
    private Context mContext;

    public DefaultUTInterceptor(Context context){
        mContext = context;
    }

    @Override
    public void trace(ParamInfo paramInfo) {
        // Names are compared by identity with the UT_NAME values.
        if(paramInfo.mParamName == ParamInfo.UT_NAME.UT_PAGE_FINISH){
            WDUT.trackEvent(UTEventInfo.newBuilder().
                    setEventId(URL_LOAD_EVENT_ID).
                    setArg1("loadSuccess").
                    setArg2(paramInfo.mParamMap.get("url")).
                    setArg3(paramInfo.mParamMap.get("time")).
                    build());
        } else if(paramInfo.mParamName == ParamInfo.UT_NAME.UT_PAGE_ERROR){
            // A key missing from mParamMap gives a null value in args.
            HashMap<String, String> args = new HashMap<>();
            args.put("code", paramInfo.mParamMap.get("errorCode"));
            args.put("error", paramInfo.mParamMap.get("description"));
            args.put("network", getNetworkDetailState());
            WDUT.trackEvent(UTEventInfo.newBuilder().
                    setEventId(URL_LOAD_EVENT_ID).
                    setArg1("loadFailed").
                    setArg2(paramInfo.mParamMap.get("failingUrl")).
                    setArg3(paramInfo.mParamMap.get("time")).
                    setArgs(args).
                    build());
        }
    }

    /**
     * Returns the enum name of the active network's detailed state, such as "CONNECTED". The
     * fallbacks are "context null" when there is no context, and "unknown" when there is no
     * connectivity service or active network, or the lookup throws.
     */
    private String getNetworkDetailState() {
        if (mContext == null)
            return "context null";
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return info.getDetailedState().name();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }
}
