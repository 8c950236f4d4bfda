/*
 * Builds encrypted form bodies for POST requests and offers two small URL helpers. encryPostData
 * wraps the header and parameter maps as "header" and "body" of one JSON object and encrypts its
 * text through SafeUtil with a key id. It returns a form string carrying the URL-encoded cipher
 * text, the key id and an MD5 check value. isUrl and splitQuery only inspect strings and keep no
 * state.
 */
package com.jalnelix.android.wdb.webview.util;

import android.text.TextUtils;

import com.geili.fenvolin.util.SafeUtil;
import com.fenvolin.Globals;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.wdb.business.tool.JsonUtil;
import com.jalnelix.android.wdb.business.tool.StringUtil;
import com.qualator.framework.annotation.Export;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description: http相关的工具类
 */

@Export
public final class HttpUtil {

    private HttpUtil() {
    }

    private static final Logger logger = LogUtil.getLogger();

    /**
     * 加密post的数据
     * @param headerMap
     * @param parameterMap
     * @return
     */
    public static String encryPostData(Map<String, String> headerMap, Map<String, String> parameterMap) {
        // Uses the same key id that the three-argument form falls back to.
        return encryPostData(headerMap, parameterMap, "1.8.0");
    }

    public static String encryPostData(Map<String, String> headerMap, Map<String, ?> parameterMap, String keyId) {
        try {
            // A null or empty key id falls back to the default, so kid is never empty in the
            // result.
            if (TextUtils.isEmpty(keyId)) {
                keyId = "1.8.0";
            }

            JSONObject headerJson = JsonUtil.parseMap2JsonObject(headerMap);
            JSONObject bodyJson = JsonUtil.parseMap2JsonObject(parameterMap);

            JSONObject dataObject = new JSONObject();
            dataObject.put("header", headerJson);
            dataObject.put("body", bodyJson);

            String requestBody = dataObject.toString();

            String edata = SafeUtil.doEncryptRequestData(Globals.getApplication(), requestBody.getBytes(), keyId);
            // The result reads edata=<encoded>&kid=1.8.0&encryType=1&crc=<md5>; crc is taken over
            // the raw cipher text, not the URL-encoded one.
            return "edata=" + URLEncoder.encode(edata, "utf-8")
                    + "&kid=" + keyId + "&encryType=1" + "&crc=" + StringUtil.MD5Encode(edata);
        } catch (Exception e) {
            // Any failure is logged and becomes a null return, which callers must check.
            logger.e("encry post data error", e);
        }
        return null;
    }

    /**
     * 校验字符串是否是一个URL
     * @param urlString
     * @return
     */
    public static boolean isUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        boolean isUrl = false;
        if (urlString.toLowerCase().startsWith("http://") || urlString.toLowerCase().startsWith("https://")) {
            isUrl = true;
        }
        return isUrl;
    }

    /**
     * Expects a URL with a query in which each pair has "="; values stay URL-encoded, and a
     * repeated key keeps its last value. Splitting at the first "=" makes "a=b=c" give key "a" and
     * value "b=c".
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return query_pairs;
    }

}
