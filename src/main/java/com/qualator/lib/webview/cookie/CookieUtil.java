/*
 * Reads the login state of an account module found at runtime by reflection and copies its stored
 * cookies into the WebView cookie store. Every lookup goes through the two class-name fields. The
 * helper class supplies static isLogin and loadLoginInfo calls, and the login-info object that
 * loadLoginInfo returns supplies the cookie JSON, the token and the uid. checkCookie parses that
 * JSON array and writes each cookie not already present for its domain to WDCookieManager, in the
 * string form built by getCookieFormat. Each public method catches every exception, prints it, and
 * falls back to false, an empty string or no action, so a missing account module does not throw.
 */
package com.qualator.lib.webview.cookie;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端附加相关cookie
 */

public class CookieUtil {

    /**
     * These names are resolved with Class.forName on every call. If a class is absent, the calling
     * method ends up in its catch block.
     */
    private static String mACHelperClazzString = "com.jalnelix.android.lib.wdaccount.export.ACHelper";
    private static String mACLoginInfoClazzString = "com.jalnelix.android.lib.wdaccount.core.model.ACLoginInfo";

    public static final String COOKIE_IS_LOGIN = "is_login";
    public static final String COOKIE_UID = "uid";
    public static final String COOKIE_LOGIN_TOKEN = "login_token";

    public static boolean isLogin(){
        try {
            Class clazz = Class.forName(mACHelperClazzString);
            Method isLoginMethod = clazz.getDeclaredMethod("isLogin");
            // Invoking with a null receiver requires isLogin to be static; otherwise invoke throws
            // and the method returns false. A null result also gives false.
            Boolean isLogin = (Boolean) isLoginMethod.invoke(null);
            if(isLogin != null && isLogin){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 检查登录cookies
     */
    public static void checkCookie(){
        try{
            Class clazz = Class.forName(mACHelperClazzString);
            Method loadLoginInfoMethod = clazz.getDeclaredMethod("loadLoginInfo");
            // The returned login info is the receiver for getCookie below, so a null login info
            // makes that invoke throw and the method stop in the catch block.
            Object loginInfo = loadLoginInfoMethod.invoke(null);

            Class loginInfoClazz = Class.forName(mACLoginInfoClazzString);
            Method getCookie = loginInfoClazz.getDeclaredMethod("getCookie");
            String cookieString = (String) getCookie.invoke(loginInfo);
            // A null or empty cookie string means there is nothing to sync.
            if(TextUtils.isEmpty(cookieString)){
                return;
            }
            // The string must be a JSON array of cookie objects. A parse failure throws
            // JSONException, which is only printed.
            JSONArray jsonArray = new JSONArray(cookieString);
            checkCookie(jsonArray);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 检查cookie是否存在，不存在添加cookies
     */
    private static synchronized void checkCookie(JSONArray cookies){
        // Static synchronized, so concurrent syncs run their check-then-set for each cookie one at
        // a time.
        if(cookies == null || cookies.length() == 0){
            return;
        }
        for(int i=0; i<cookies.length(); i++){
            JSONObject cookieObject;
            try {
                // A malformed entry is skipped and the remaining entries are still processed.
                cookieObject = cookies.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            String domain = cookieObject.optString("domain");
            String value = cookieObject.optString("value");
            // 检查登录cookie，存在跳过
            String originCookie = WDCookieManager.getInstance().getCookie(domain);
            String name  = cookieObject.optString("name");
            // An existing cookie is found by a plain substring search for the name in the domain's
            // cookie header. For example, name uid against "uid=42; a=b" is skipped. An empty name
            // is contained in any non-empty header, so it is skipped whenever the domain already
            // has cookies. Anything not skipped is written with Max-Age rather than Expires.
            if(!TextUtils.isEmpty(originCookie) && originCookie.contains(name)){
                continue;
            }
            // set cookie
            WDCookieManager.getInstance().setCookies(domain, getCookieFormat(cookieObject, false));
        }
    }

    /**
     * Missing JSON keys become empty strings, 0 or false through the opt getters. Example: name a,
     * value b, domain d, path /, maxAge 3600, secure true and version 0 give "a=b; Domain=d;
     * Path=/; Max-Age=3600; Secure; Version=0".
     */
    private static String getCookieFormat(final JSONObject object,
                                          final boolean expires) {
        String name = object.optString("name");
        String value = object.optString("value");
        String domain = object.optString("domain");
        String path = object.optString("path");
        int maxAge = object.optInt("maxAge");
        boolean secure = object.optBoolean("secure");
        boolean httpOnly = object.optBoolean("httpOnly");
        int version = object.optInt("version");
        String cookieStr = name + "=" + value + "; Domain=" + domain + "; Path=" + path;
        // With expires true the cookie gets an Expires one second in the past, which tells the
        // browser to drop it. checkCookie only uses the false branch.
        if (!expires) {
            cookieStr += "; Max-Age=" + maxAge;
        } else {
            cookieStr += "; Expires=" + getExpires(-1);
        }
        if (secure) {
            cookieStr += "; Secure";
        }
        if (httpOnly) {
            cookieStr += "; HttpOnly";
        }
        // String.valueOf of an int is never empty, so Version is always appended, including
        // Version=0.
        if (!TextUtils.isEmpty(String.valueOf(version))) {
            cookieStr += "; Version=" + version;
        }
        return cookieStr;
    }

    /**
     * Formats now plus maxAge seconds as an HTTP-date in the US locale; -1 gives the moment one
     * second ago. No time zone is set on the formatter, so the device default is used.
     */
    private static String getExpires(final int maxAge) {
        DateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        long expires = System.currentTimeMillis() + maxAge * 1000;
        return dateFormat.format(new Date(expires));
    }

    /**
     * Follows the same reflection path as checkCookie but reads getLoginToken. Any failure leaves
     * the empty string, while a successful call may still return null.
     */
    public static String getLoginToken(){
        String loginToken = "";
        try{
            Class clazz = Class.forName(mACHelperClazzString);
            Method loadLoginInfoMethod = clazz.getDeclaredMethod("loadLoginInfo");
            Object loginInfo = loadLoginInfoMethod.invoke(null);

            Class loginInfoClazz = Class.forName(mACLoginInfoClazzString);
            Method getLoginToken = loginInfoClazz.getDeclaredMethod("getLoginToken");
            loginToken = (String) getLoginToken.invoke(loginInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
        return loginToken;
    }

    /**
     * Works like getLoginToken but reads getUid, with the same empty-string default.
     */
    public static String getLoginUID(){
        String uid = "";
        try{
            Class clazz = Class.forName(mACHelperClazzString);
            Method loadLoginInfoMethod = clazz.getDeclaredMethod("loadLoginInfo");
            Object loginInfo = loadLoginInfoMethod.invoke(null);

            Class loginInfoClazz = Class.forName(mACLoginInfoClazzString);
            Method getUid = loginInfoClazz.getDeclaredMethod("getUid");
            uid = (String) getUid.invoke(loginInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
        return uid;
    }
}
