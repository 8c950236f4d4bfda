// Stand-in for the buyer app's key-value store: values kept in SharedPreferences.
package com.fenvolin.qualator.buyer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FileUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wdb_file_util", Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String loadString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int loadInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long loadLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }
}
