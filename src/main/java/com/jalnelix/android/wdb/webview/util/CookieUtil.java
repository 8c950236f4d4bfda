/*
 * Copies the logged-in account's cookies into the web view cookie store. The Context overload
 * loads the saved cookie JSON from ACHelper and parses it into UserCookies with fromJson. The list
 * overload then sets a cookie for a domain only when the store has none with that name.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.jalnelix.android.lib.wdaccount.export.ACHelper;
import com.jalnelix.login.model.response.LoginResponse;
import com.qualator.lib.webview.cookie.WDCookieManager;

import java.util.List;

public class CookieUtil {

    /**
     * 检查cookie
     */
    public static void checkCookie(Context context) {
        try {
            // If parsing fails, fromJson returns null and the list overload does nothing. Any
            // other exception is caught below.
            String cookieString = ACHelper.loadLoginInfo().getCookie();
            if (!TextUtils.isEmpty(cookieString)) {
                TypeReference type = new TypeReference<List<LoginResponse.UserCookies>>() {
                };
                List<LoginResponse.UserCookies> userCookies = fromJson(cookieString, type);
                CookieUtil.checkCookie(userCookies);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void checkCookie(List<LoginResponse.UserCookies> userCookies) {
        if (userCookies == null) {
            return;
        } else {
            for (int i = 0; i < userCookies.size(); i++) {
                String tmpDomain = userCookies.get(i).domain;
                String cookie = WDCookieManager.getInstance().getCookie(tmpDomain);

                // The "; " prefix lets the first pair match the same pattern as later ones.
                // Example: "a=1; b=2" becomes "; a=1; b=2", which contains "; a=".
                if (TextUtils.isEmpty(cookie) || !("; " + cookie).contains("; " + userCookies.get(i).name + "=")) {
                    WDCookieManager.getInstance().setCookies(tmpDomain, userCookies.get(i).getCookie(false));
                }
            }
        }
    }

    /**
     * Returns the input unchanged when the target type is String. Otherwise it returns fastjson's
     * result, or null on any exception.
     */
    private static <T> T fromJson(String s, TypeReference<?> typeReference) {
        T t = null;
        try {
            if (typeReference.getType().equals(String.class)) {
                t = (T) s;
            } else {
                t = (T) JSON.parseObject(s, typeReference);
            }
        } catch (Exception e) {
            // 表明t是空值，异常捕获跳过
        }
        return t;
    }
}
