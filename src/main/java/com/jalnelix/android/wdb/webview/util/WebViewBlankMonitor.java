/*
 * Builds a tracking event describing a WebView request and pairs it with the most recently
 * recorded request held in the shared singleton. Callers record a URL through setLastRequestUrl,
 * which also stamps the current time. Later, log reads both stored fields and writes a debug line
 * when logging is enabled. It then commits a trace event carrying the request and the last
 * recorded one.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerConfig;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.qualator.framework.annotation.Export;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@Export
public final class WebViewBlankMonitor{
    public static final String ABOUT_BLANK = "about:blank";
    /**
     * Created eagerly, so every caller of getInstance reads and writes the same two last-request
     * fields.
     */
    private static WebViewBlankMonitor sInstance = new WebViewBlankMonitor();
    private static Logger logger = LogUtil.getLogger();

    private WebViewBlankMonitor() {}

    public static WebViewBlankMonitor getInstance() {
        return sInstance;
    }

    private String mLastRequestUrl;
    /**
     * Stays 0 until setLastRequestUrl first runs, and log formats it anyway.
     */
    private long mLastRequestTime;

    public void setLastRequestUrl(String lastRequestUrl) {
        this.mLastRequestUrl = lastRequestUrl;
        this.mLastRequestTime = System.currentTimeMillis();
    }

    public void log(Context context, String requestUrl, String params, long requestTime) {
        try {
            // A fresh formatter per call avoids sharing SimpleDateFormat, which is not
            // thread-safe, across callers.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("request-time", String.valueOf(requestTime));
            eventMap.put("request-time-format", dateFormat.format(requestTime));
            // Milliseconds elapsed since the request started; a request stamped 1500 ms ago yields
            // "1500".
            eventMap.put("request-timeout", String.valueOf(System.currentTimeMillis() - requestTime));
            eventMap.put("request-url", requestUrl);
            eventMap.put("request-params", params);
            eventMap.put("last-request-url", mLastRequestUrl);
            eventMap.put("last-request-time", String.valueOf(mLastRequestTime));
            eventMap.put("last-request-time-format", dateFormat.format(mLastRequestTime));
            if (LoggerConfig.isEnable()) {
                logger.d("log WebViewBlankEvent," + eventMap.toString());
            }

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder()
                    .setArg1(requestUrl)
                    .setArg2(params)
                    .setEventId(3013)
                    .setArg3(String.valueOf(requestTime));

            // Capacity 2 matches the two last-request entries attached as extra args.
            HashMap<String, String> map = new HashMap<>(2);
            map.put("lastUrl", mLastRequestUrl);
            map.put("lastTime", String.valueOf(mLastRequestTime));
            builder.setArgs(map);

            WDUT.commitEvent(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
