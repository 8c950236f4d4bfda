/*
 * Static helpers for reading web URLs. isGotoShop decides whether a link points at a shop home
 * page, getShopId takes a shop id from a "/s/<digits>" path, and parseParamsFromUrl splits a query
 * string into a map. isGotoShop calls getShopId, so a shop path matches even without a "userid"
 * query parameter.
 */
package com.jalnelix.android.wdb.webview.util;

import android.net.Uri;
import android.text.TextUtils;

import com.qualator.framework.annotation.Export;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Export
public class UrlUtils {
    /**
     * 检测是否跳到店铺首页
     *
     * @param url 链接
     * @return
     */
    public static boolean isGotoShop(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The host must be exactly one of these two; any other host, including other subdomains,
        // returns false.
        boolean isSchemaCorrect = "qualator.com".equals(host) ||
                TextUtils.equals("h5.qualator.com", host);

        if (!isSchemaCorrect) {
            return false;
        }

        String path = uri.getPath();
        // An empty path, "/" or the index page passes here; any other path passes only if it
        // yields a shop id.
        boolean isPathCorrect = TextUtils.isEmpty(path) || "/".equals(path)
                || "/m/fxbuyer/index.html".equals(path);
        String userid = getShopId(path);
        if (!TextUtils.isEmpty(userid)) {
            isPathCorrect = true;
        }
        if (!isPathCorrect) {
            return false;
        }

        try {
            if (TextUtils.isEmpty(userid)) {
                userid = uri.getQueryParameter("userid");
            }
            if (TextUtils.isEmpty(userid)) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * 检测URL是否包含有店铺ID
     * @param path
     * @return
     */
    public static String getShopId(String path) {
        String shopId = "";
        if (TextUtils.isEmpty(path)) {
            return shopId;
        }
        // find with a leading ^ requires the path to start with "/s/" followed by at least one
        // digit.
        Pattern pattern = Pattern.compile("^/s/[0-9]+");
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            // Every non-digit in the whole path is removed, so digits after the id are joined on:
            // "/s/123/item/45" gives "12345".
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(path);
            shopId = m.replaceAll("").trim();
        }

        return shopId;
    }

    public static Map<String, String> parseParamsFromUrl(String url) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(url)) {
            return params;
        }

        try {
            String paramStr = url;
            // Only the text after the first "?" is parsed. Without a "?" the whole string is
            // treated as the query, and a "#fragment" stays attached to the last value.
            if (url.contains("?")) {
                int index = url.indexOf("?");
                paramStr = url.substring(index + 1);
            }
            // Removing "amp;" turns "&amp;" separators into "&". "a=b=c" keeps "b". "a" and "a="
            // are skipped. For a repeated key, the last value wins.
            paramStr = paramStr.replace("amp;", "");
            String[] paramArray = paramStr.split("&");
            for (int i = 0; i < paramArray.length; i++) {
                String tempString = paramArray[i];
                String[] kv = tempString.split("=");
                if (kv == null || kv.length <= 1) {
                    continue;
                }
                params.put(kv[0], kv[1]);
            }
        } catch (Exception e) {

        }
        return params;
    }
}
