/*
 * Reads and writes boolean flags in one named preference file through
 * MultiProcessSharedPreferences, so every call uses the same store under PREFERENCE_NAME.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvolin.qualator.buyer.util.MultiProcessSharedPreferences;
import com.qualator.framework.annotation.Export;

/**
 * Description: 存储使用的工具类
 */

@Export
public class PreferencesUtils {

    private static final String PREFERENCE_NAME = "com.jalnelix.android.wdb.webview";
    public static final String HAS_FINISH_DEXOPT = "has_finish_dexopt";

    /**
     * 获取boolean类型存储
     * @param context
     * @param key
     * @return
     */
    public static Boolean getBooleanPreference(Context context, String key) {
        // A missing key reads as false.
        return MultiProcessSharedPreferences.with(context, PREFERENCE_NAME).getBoolean(key, false);
    }

    /**
     * 储存boolean类型
     * @param context
     * @param key
     * @param value
     */
    public static void setBooleanPreference(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = MultiProcessSharedPreferences.with(context, PREFERENCE_NAME).edit();
        // value is unboxed here, so it must not be null.
        editor.putBoolean(key, value);
        editor.apply();
    }
}
