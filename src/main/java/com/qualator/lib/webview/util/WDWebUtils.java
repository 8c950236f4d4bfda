/*
 * Static helpers that parse a URL with android.net.Uri into its host, its origin or a form without
 * query and fragment. They also percent-encode only the value of a cookie's first pair, and decode
 * whole cookie header strings. Each returns early on empty input.
 */
package com.qualator.lib.webview.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * URL and cookie string helpers of the web view library.
 */
public class WDWebUtils {

    public static boolean isDebugAble(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; a null context gives false.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The host of the URL, or null when it has none.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url).getHost();
    }

    /**
     * "scheme://host[:port]" of the URL, or "" when it has no host.
     */
    public static String getUrlWithoutPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getHost())) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    /**
     * The URL without its query and fragment.
     */
    public static String getPureUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            // Null or empty input is returned as it came.
            return url;
        }
        return Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
    }

    /**
     * Percent-encodes the value of the cookie's leading "name=value" pair and keeps its attributes:
     * "k=a b; Domain=d" gives "k=a%20b; Domain=d". Returns "" for a string without "=".
     */
    public static String encodeCookieString(String cookie) {
        if (TextUtils.isEmpty(cookie) || cookie.indexOf('=') < 0) {
            return "";
        }
        // The value runs from just after the first "=" to the next ";" or to the end: in "k=v"
        // start is 2 and end is 3, so only "v" is encoded.
        int start = cookie.indexOf('=') + 1;
        int end = cookie.indexOf(';', start);
        if (end < 0) {
            end = cookie.length();
        }
        return cookie.substring(0, start) + Uri.encode(cookie.substring(start, end)) + cookie.substring(end);
    }

    /**
     * Percent-decodes a cookie header string such as "k=a%20b; n=1".
     */
    public static String decodeCookieString(String cookies) {
        if (TextUtils.isEmpty(cookies)) {
            return cookies;
        }
        // Decodes the whole string, names and separators included, not just the values.
        return Uri.decode(cookies);
    }
}
