/*
 * Matches URLs against domain regexes and uses the result to switch WebView file-URL access on or
 * off. isTrustUrl and isQualatorUrl normalise a URL the same way: they trim it, add an https
 * scheme when none parses, cut it down with WDWebUtils.getUrlWithoutPath, and then run a
 * full-string regex match. File-URL settings change only for http or https page URLs, and the same
 * logic covers both the X5 and the system WebSettings types. isDangerFileUrl flags file URLs that
 * contain the app's package name and match a danger pattern.
 */
package com.qualator.lib.webview.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.WebSettings;
import com.qualator.lib.webview.WDWebX5;

import java.util.regex.Pattern;

/**
 * url校验(白名单)
 */
public class WDUrlCheck {

    /**
     * 默认白名单域名正则
     */
    private static String whiteDomain =
            "^(http|https)://([^/\\?#]+\\.)*((vdian|weidian|koudai|youshop|geilicdn|ruyu)\\.com)([\\?|#|/|:].*)?$";

    /**
     * Used by isDangerFileUrl when WDWebX5 supplies no pattern; it matches file URLs that mention
     * any of three storage directory names.
     */
    private static String dangerDirs = "^(file)://.*(databases|app_webview|shared_prefs).*?$";

    /**
     * Fixed regex used by isQualatorUrl; unlike whiteDomain it has no configurable override, and
     * it accepts several more top-level suffixes.
     */
    private static String loginDomain =
            "^(http|https)://([^/\\?#]+\\.)*((vdian|weidian|koudai|youshop|91ruyu|fangxin|bibikan|youshop01|youshop02|youshop03|youshop04|youshop05|youshop06|youshop07|youshop08|youshop09|youshop10|kou6ai)\\.(com|net|com.cn|cn))([\\?|#|/|:].*)?$";


    /**
     * 是否信任的url
     *
     * @param url 待检验的url
     * @return true theTrustUrl  false not theTrustUrl
     */
    public static boolean isTrustUrl(String url) {
        //未开启白名单默认返回true
        if (!WDWebX5.getInstance().isWhiteDomainListEnable()) {
            // With the whitelist switched off, every URL passes, including empty or null ones.
            return true;
        }

        boolean isInWhiteList = false;
        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            Uri uri = Uri.parse(url);
            if (getSchemeOrNull(uri) == null) {
                url = "https://" + url;
            }
            url = WDWebUtils.getUrlWithoutPath(url);
            String pattern = WDWebX5.getInstance().getWhiteDomain();
            // An empty configured pattern falls back to the built-in whiteDomain regex.
            if (TextUtils.isEmpty(pattern)) {
                pattern = whiteDomain;
            }
            // Pattern.matches needs the whole string to match, not just a part of it.
            isInWhiteList = Pattern.matches(pattern, url);
            Log.w("WDUrlCheck", "url:" + url + " isInWhiteList:" + isInWhiteList);
            return isInWhiteList;
        }

        // Reached only for empty or null input, which is reported as not whitelisted.
        return isInWhiteList;
    }


    /**
     * 是否属于登录域名的url
     */
    static boolean isQualatorUrl(String url) {
        boolean isInWhiteList = false;
        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            Uri uri = Uri.parse(url);
            if (getSchemeOrNull(uri) == null) {
                url = "https://" + url;
            }
            url = WDWebUtils.getUrlWithoutPath(url);
            isInWhiteList = Pattern.matches(loginDomain, url);
            Log.w("QualatorUrlCheck", "url:" + url + " isInWhiteList:" + isInWhiteList);
            return isInWhiteList;
        }

        return isInWhiteList;
    }

    /**
     * Settings are left untouched for empty or non-http(s) URLs, so a file or custom-scheme load
     * keeps whatever access was set earlier.
     */
    public static void checkAllowFileAccessFromFileURLs(WebSettings webSettings, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!isNetworkUri(uri)) {
            return;
        }
        if (isTrustUrl(url)) {
            setFileAccessFromFileUri(webSettings, true);
        } else {
            setFileAccessFromFileUri(webSettings, false);
        }

    }

    public static void checkAllowFileAccessFromFileURLs(android.webkit.WebSettings webSettings, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (!isNetworkUri(uri)) {
            return;
        }
        if (isTrustUrl(url)) {
            setFileAccessFromFileUri(webSettings, true);
        } else {
            setFileAccessFromFileUri(webSettings, false);
        }

    }

    private static void setFileAccessFromFileUri(WebSettings webSettings, boolean allow) {
        // Both setters are called only from Jelly Bean on; older devices keep their existing
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(allow);
            webSettings.setAllowUniversalAccessFromFileURLs(allow);
        }
    }

    private static void setFileAccessFromFileUri(android.webkit.WebSettings webSettings, boolean allow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(allow);
            webSettings.setAllowUniversalAccessFromFileURLs(allow);
        }
    }

    public static boolean isDangerFileUrl(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return false;
        Uri uri = Uri.parse(url);
        if (!isLocalFileUri(uri)) {
            return false;
        }
        // Only file URLs whose text contains the app's package name are tested against the
        // pattern.
        if (!url.contains(context.getPackageName())) {
            return false;
        }
        String pattern = WDWebX5.getInstance().getFileUriPattern();
        if (TextUtils.isEmpty(pattern)) {
            pattern = dangerDirs;
        }
        boolean isDanger = Pattern.matches(pattern, url);
        Log.e("DangerFileUrlCheck", "url:" + url + " isDanger:" + isDanger);
        return isDanger;
    }

    public static boolean isNetworkUri(Uri uri) {
        String uriScheme = getSchemeOrNull(uri);
        return "https".equals(uriScheme)
                || "http".equals(uriScheme);
    }

    public static boolean isLocalFileUri(Uri uri) {
        return "file".equals(getSchemeOrNull(uri));
    }

    /**
     * Returns null for a null Uri, and also when a parsed string has no scheme.
     */
    private static String getSchemeOrNull(Uri uri) {
        return uri == null ? null : uri.getScheme();
    }
}
