/*
 * Keeps the X5 cookie store and the platform android.webkit cookie store in step behind one
 * process-wide singleton. Writes, clears and session or full removals are applied to both stores,
 * with openCookieManager called before and flush after. Reads mostly come from the X5 store alone.
 * The Context given to init is used only for syncing and flushing, so without init cookies are
 * still written but neither sync nor flush runs.
 */
package com.qualator.lib.webview.cookie;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.util.Pair;

import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.util.WDWebUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cookie 管理
 */
public class WDCookieManager {

    private static final String TAG = "WDCookieManager";

    /**
     * Set only by init. While it is null, openCookieManager and flush return at once on every API
     * level.
     */
    private Context mContext;

    private static volatile WDCookieManager mInstance;

    private WDCookieManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock makes sure only one instance is ever created.
     */
    public static WDCookieManager getInstance() {
        if (null == mInstance) {
            synchronized (WDCookieManager.class) {
                if (null == mInstance) {
                    mInstance = new WDCookieManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 清除cookie时使用的日期格式
     */
    private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * 开放初始化方法，必须初始化
     *
     * @param context
     */
    public void init(Context context) {
        if (context == null) {
            throw new NullPointerException("context should not be null");
        }
        // The singleton keeps this context for the life of the process, so an Activity passed here
        // would stay reachable after it finishes.
        if (context instanceof Activity) {
            throw new IllegalArgumentException("do not pass a activity context");
        }
        mContext = context;
    }

    /**
     * 可设置 cookie 灰度回调
     *
     * @param callback
     */
    public void setGrowCookieCallback(GrowCookiesCallback callback) {
        // Hands the callback to the WDWebX5 singleton; this class keeps no reference to it.
        WDWebX5.getInstance().setCookiesCallback(callback);
    }

    /**
     * 清除 过期的cookie
     */
    public void removeExpiredCookie() {
        // Expired entries are purged from both stores, X5 first and then the platform one.
        com.tencent.smtt.sdk.CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * 设置 cookies
     *
     * @param cookies ["key=1; Domain=webview.example","key=1; Domain=.webview.example"]
     */
    public void setCookies(String[] cookies) {
        openCookieManager();
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager sysCookieManager = CookieManager.getInstance();
        sysCookieManager.setAcceptCookie(true);
        // A null or empty array writes nothing, but flush still runs below.
        if (cookies != null && cookies.length > 0) {
            for (String cookie : cookies) {
                // An entry without a matching Domain attribute gives an empty url and is skipped.
                // Otherwise the whole string, attributes included, is stored under that domain in
                // both stores.
                String url = getUrlFromCookies(cookie);
                if (!TextUtils.isEmpty(url)) {
                    cookieManager.setCookie(url, cookie);
                    sysCookieManager.setCookie(url, cookie);
                }
            }
        }
        flush();
    }

    /**
     * url and value are passed through unchanged to both stores, with no empty check here.
     */
    public void setCookies(String url, String value) {
        openCookieManager();
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, value);
        CookieManager sysCookieManager = CookieManager.getInstance();
        sysCookieManager.setAcceptCookie(true);
        sysCookieManager.setCookie(url, value);
        flush();
    }

    public void setCookies(CookiePair cookiePair) {
        // A null pair returns before any sync is started or flush is run.
        if (cookiePair == null) {
            return;
        }
        openCookieManager();
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The pair's domain field is used as the URL key for both stores.
        cookieManager.setCookie(cookiePair.domain, cookiePair.cookie);
        CookieManager sysCookieManager = CookieManager.getInstance();
        sysCookieManager.setAcceptCookie(true);
        sysCookieManager.setCookie(cookiePair.domain, cookiePair.cookie);
        flush();
    }

    /**
     * Reads only the X5 store. Cookies written only to the platform store are not seen here.
     */
    public String getCookie(String url) {
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }

    /**
     * 设置 cookies
     *
     * @param cookies ["key=1; Domain=webview.example","key=1; Domain=.webview.example"]
     *                cookie值会经过编码，编码失败时使用原值
     */
    public void setCookiesEncode(String[] cookies) {
        openCookieManager();
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager sysCookieManager = CookieManager.getInstance();
        sysCookieManager.setAcceptCookie(true);
        if (cookies != null && cookies.length > 0) {
            for (String cookie : cookies) {
                String url = getUrlFromCookies(cookie);
                if (!TextUtils.isEmpty(url)) {
                    // If encoding gives an empty result, the raw cookie string is stored instead,
                    // so every entry with a domain is still written.
                    String encoded = WDWebUtils.encodeCookieString(cookie);
                    if (!TextUtils.isEmpty(encoded)) {
                        cookieManager.setCookie(url, encoded);
                        sysCookieManager.setCookie(url, encoded);
                    } else {
                        cookieManager.setCookie(url, cookie);
                        sysCookieManager.setCookie(url, cookie);
                    }
                }
            }
        }
        flush();
    }

    public String getCookiesDecode(String url) {
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        String cookiesStr = cookieManager.getCookie(url);
        // Reads from the X5 store. If decoding gives an empty string, the raw header is returned,
        // which may itself be null.
        String decodeStr = WDWebUtils.decodeCookieString(cookiesStr);
        if (!TextUtils.isEmpty(decodeStr)) {
            return decodeStr;
        }
        return cookiesStr;
    }

    /**
     * Example: "key=1; Domain=.webview.example" splits into "key=1" and "
     * Domain=.webview.example". The second part contains "domain", and its trimmed name equals
     * "Domain", so ".webview.example" is returned.
     */
    private static String getUrlFromCookies(String cookie) {
        if (TextUtils.isEmpty(cookie)) {
            return null;
        }
        String[] kvs = cookie.split(";");
        String url = "";
        int length = kvs.length;
        for (int i = 0; i < length; i++) {
            if (TextUtils.isEmpty(kvs[i])) {
                continue;
            }
            // A cheap lower-case filter. Parts that pass must still match "Domain" exactly after
            // trimming.
            if (!kvs[i].toLowerCase().contains("domain")) {
                continue;
            }
            String[] kv = kvs[i].split("=");
            if (kv != null && kv.length >= 2) {
                if (TextUtils.equals("Domain", kv[0].trim())) {
                    url = kv[1];
                    // The first matching Domain attribute wins.
                    break;
                }
            }
        }
        // Returns "" when no part matched and null only for empty input. Callers treat both as
        // skip.
        return url;
    }

    /**
     * 内部同步域名 cookie
     *
     * @param url
     */
    @Deprecated
    public void syncCookieInternal(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        com.tencent.smtt.sdk.CookieManager x5CookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();

        if (context == null) {
            return;
        }
        // Cookies are compared and copied per domain, not per full URL.
        String domain = WDWebUtils.getDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        String sysCookieStr = cookieManager.getCookie(domain);
        String x5CookieStr = x5CookieManager.getCookie(domain);
        // Copying is one way, from the platform store to X5. An empty platform string changes
        // nothing, and cookies found only in X5 are never copied back.
        if (!TextUtils.isEmpty(sysCookieStr)) {
            // 已存在 cookie
            if (sysCookieStr.equalsIgnoreCase(x5CookieStr)) {
                // The comparison ignores case, so headers that differ only in letter case count as
                // already synced.
                return;
            }
            openCookieManager();
            x5CookieManager.setAcceptCookie(true);
            x5CookieManager.setCookie(domain, sysCookieStr);
            flush();
        }
    }

    /**
     * 调试模式下打印域名和 url 对应的 cookie
     *
     * @param url
     */
    @Deprecated
    public void syncCookies(Context context, String url) {
        // Reads both stores by domain and by full URL. These values are only used for logging, so
        // nothing changes in either store.
        CookieManager cookieManager = CookieManager.getInstance();
        com.tencent.smtt.sdk.CookieManager x5CookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();

        String domain = WDWebUtils.getDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return;
        }

        String oldCookieStrByDomain = cookieManager.getCookie(domain);
        String oldCookieStrByUrl = cookieManager.getCookie(url);

        String x5CookieStrByDomain = x5CookieManager.getCookie(domain);
        String x5CookieStrByUrl = x5CookieManager.getCookie(url);

        // Logs only when WDWebUtils reports the app as debuggable.
        if (WDWebUtils.isDebugAble(context)) {
            Log.w(TAG, "url:" + url);
            Log.w(TAG, "domain:" + domain);
            Log.w(TAG, "old_cookie_string_by_domain:" + oldCookieStrByDomain);
            Log.w(TAG, "old_cookie_string_by_url:" + oldCookieStrByUrl);
            Log.w(TAG, "x5_cookie_string_by_domain:" + x5CookieStrByDomain);
            Log.w(TAG, "x5_cookie_string_by_url:" + x5CookieStrByUrl);
        }
    }

    /**
     * 根据 url 清除 cookie
     *
     * @param urls
     */
    public void clearCookieByUrl(String[] urls) {
        // Sync is opened and flushed once around the whole loop, not once per URL. A null
        // cookieNames set clears every cookie for each URL.
        openCookieManager();
        for (int i = 0; i < urls.length; i++) {
            nativeClearCookieByUrl(urls[i], null);
            nativeClearCookieByUrlForSys(urls[i], null);
        }
        flush();
    }

    /**
     * 根据 cookie key 和 url 清除 cookie
     *
     * @param url
     */
    public void clearCookieByUrlAndName(String url, Set<String> cookieNames) {
        openCookieManager();
        // A null or empty name set clears every cookie visible for the url.
        nativeClearCookieByUrl(url, cookieNames);
        nativeClearCookieByUrlForSys(url, cookieNames);
        flush();
    }

    /**
     * 根据 url 清除 cookie
     *
     * @param url x5内核
     */
    private static void nativeClearCookieByUrl(String url, Set<String> cookieKeys) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        String oldCookieStrByUrl = cookieManager.getCookie(url);
        // Names come from the current header, for example "a=1; b=2" gives a and b, so only
        // cookies that this store returns for the url can be cleared.
        List<String> oldCookieNamesByUrl = getCookieNamesByUrl(oldCookieStrByUrl);

        if (oldCookieNamesByUrl == null || oldCookieNamesByUrl.isEmpty()) {
            return;
        }

        int len = oldCookieNamesByUrl.size();

        DateFormat sdf = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
        // 172800000 ms is 48 hours, so the expiry date is already in the past when it is written.
        Date targetDate = new Date(System.currentTimeMillis() - 172800000L);
        final String expired = sdf.format(targetDate);

        // A null or empty key set means every name found is cleared.
        if (cookieKeys == null || cookieKeys.size() == 0) {
            for (int i = 0; i < len; i++) {
                // Each cookie is overwritten with the value 0 and the past expiry, for example
                // "sid=0; expires=<date 48h ago>", which marks it expired in the store.
                final String cookieValue = oldCookieNamesByUrl.get(i) + "=0; expires=" + expired;
                cookieManager.setCookie(url, cookieValue);
            }
        } else {
            for (int i = 0; i < len; i++) {
                // Set.contains matches names exactly and is case sensitive.
                if (cookieKeys.contains(oldCookieNamesByUrl.get(i))) {
                    final String cookieValue = oldCookieNamesByUrl.get(i) + "=0; expires=" + expired;
                    cookieManager.setCookie(url, cookieValue);

                    Log.e(TAG, "x5 webview url:" + url + "  cookie:" + oldCookieNamesByUrl.get(i));
                }
            }
        }
        // Purges the entries that were just marked expired.
        cookieManager.removeExpiredCookie();
    }

    /**
     * 根据 url 清除 cookie
     *
     * @param url 系统
     */
    private static void nativeClearCookieByUrlForSys(String url, Set<String> cookieKeys) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The same expire-then-purge steps as the X5 version, applied to the platform store.
        CookieManager cookieManager = CookieManager.getInstance();
        String oldCookieStrByUrl = cookieManager.getCookie(url);
        List<String> oldCookieNamesByUrl = getCookieNamesByUrl(oldCookieStrByUrl);

        if (oldCookieNamesByUrl == null || oldCookieNamesByUrl.isEmpty()) {
            return;
        }

        int len = oldCookieNamesByUrl.size();

        DateFormat sdf = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
        Date targetDate = new Date(System.currentTimeMillis() - 172800000L);
        final String expired = sdf.format(targetDate);

        if (cookieKeys == null || cookieKeys.size() == 0) {
            for (int i = 0; i < len; i++) {
                final String cookieValue = oldCookieNamesByUrl.get(i) + "=0; expires=" + expired;
                cookieManager.setCookie(url, cookieValue);
            }
        } else {
            for (int i = 0; i < len; i++) {
                if (cookieKeys.contains(oldCookieNamesByUrl.get(i))) {
                    final String cookieValue = oldCookieNamesByUrl.get(i) + "=0; expires=" + expired;
                    cookieManager.setCookie(url, cookieValue);
                    Log.e(TAG, "sys webview url:" + url + "  cookie:" + oldCookieNamesByUrl.get(i));
                }
            }
        }
        cookieManager.removeExpiredCookie();
    }

    /**
     * 根据cookies 字符串转换成 cookies key List
     *
     * @param cookies cookies key是不带“域名”
     */
    private static List<String> getCookieNamesByUrl(String cookies) {
        // Example: "a=1; flag; b=x=y" gives [a, b]. "flag" has no "=" and is skipped, and b is the
        // text before its first "=".
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        String[] kvs = cookies.split(";");

        int length = kvs.length;
        for (int i = 0; i < length; i++) {
            kvs[i] = kvs[i].trim();
        }

        List<String> keys = new ArrayList<String>();

        for (int i = 0; i < length; i++) {
            if (TextUtils.isEmpty(kvs[i])) {
                continue;
            }
            if (kvs[i].contains("=")) {
                String key = kvs[i].split("=")[0];
                keys.add(key);
            }
        }

        // Returns null instead of an empty list, so callers must check for null.
        if (keys.isEmpty()) {
            return null;
        }
        return keys;
    }

    /**
     * Turns "a=1; b=2" into the pairs (a,1) and (b,2). Like getCookieNamesByUrl, it returns null
     * for empty input or when no entry contains "=".
     */
    private static List<Pair<String, String>> getCookieKVByString(String cookies) {
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        String[] kvs = cookies.split(";");

        int length = kvs.length;
        for (int i = 0; i < length; i++) {
            kvs[i] = kvs[i].trim();
        }

        List<Pair<String, String>> list = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            if (TextUtils.isEmpty(kvs[i])) {
                continue;
            }
            if (kvs[i].contains("=")) {
                String[] kv = kvs[i].split("=");
                Pair<String, String> pair = new Pair<>(kv[0], kv[1]);
                list.add(pair);
            }
        }

        if (list.isEmpty()) {
            return null;
        }
        return list;
    }

    private void openCookieManager() {
        if (mContext == null) {
            return;
        }
        // Only below Lollipop does syncing need to be started through CookieSyncManager, for both
        // stores. From Lollipop on this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            com.tencent.smtt.sdk.CookieSyncManager.createInstance(mContext).startSync();
            CookieSyncManager.createInstance(mContext).startSync();
        }
    }

    private void flush() {
        if (mContext == null) {
            return;
        }

        // Below Lollipop changes are pushed with CookieSyncManager.sync. From Lollipop on both
        // CookieManagers are flushed to persistent storage directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            com.tencent.smtt.sdk.CookieSyncManager.createInstance(mContext).sync();
            CookieSyncManager.createInstance(mContext).sync();
        } else {
            com.tencent.smtt.sdk.CookieManager.getInstance().flush();
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Uses the given context rather than mContext, so it works without init. It has no effect from
     * Lollipop on.
     */
    public static void stopSync(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            com.tencent.smtt.sdk.CookieSyncManager.createInstance(context).stopSync();
            CookieSyncManager.createInstance(context).stopSync();
        }
    }

    public void cleanAllSessionCookie() {
        openCookieManager();
        // Session cookies are removed from both stores. Persistent cookies stay.
        com.tencent.smtt.sdk.CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeSessionCookie();
        flush();
    }

    public void cleanAllCookie() {
        openCookieManager();
        // Removes every cookie from both stores, then flushes so the removal is saved.
        com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeAllCookie();
        flush();
    }

    /**
     * 可接受后台返回的 Set cookie
     *
     * @param webView
     * @param accept
     */
    public void setAcceptThirdPartyCookies(WDWebView webView, boolean accept) {
        // WDWebView goes through the X5 manager only; the platform store's setting is not changed.
        com.tencent.smtt.sdk.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
    }

    /**
     * 可接受后台返回的 Set cookie
     *
     * @param webView
     * @param accept
     */
    public void setAcceptThirdPartyCookies(android.webkit.WebView webView, boolean accept) {
        // Platform WebView goes through the platform manager only; the X5 setting is not changed.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
    }

}
