// Stand-in for the maker's analytics library (WDUT): events go to the log; it keeps the current
// page (name, owner, properties) and stable visitor/session ids in preferences.
package com.jalnelix.android.lib.ut;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.fenvolin.Globals;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.ut.bean.Page;
import com.jalnelix.android.lib.ut.bean.TraceInfo;

import java.util.Map;
import java.util.UUID;

public class WDUT {

    private static final String TAG = "WDUT";
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static Page currentPage;

    public static Application getApplication() {
        return Globals.getApplication();
    }

    public static boolean isDebug() {
        Context context = getApplication();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static synchronized String getCUIDSync() {
        SharedPreferences sp = getApplication().getSharedPreferences("wdut", Context.MODE_PRIVATE);
        String cuid = sp.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString();
            sp.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }

    public static String getSUIDSync() {
        return SESSION_ID;
    }

    public static void trackEvent(UTEventInfo info) {
        Log.i(TAG, info.toString());
    }

    public static void commitEvent(TraceInfo.TraceBuilder builder) {
        Log.i(TAG, builder.build().toString());
    }

    public static void trackClickEvent(String name) {
        trackClickEvent(name, null);
    }

    public static void trackClickEvent(String name, Object args) {
        Log.i(TAG, "click " + name + " " + args);
    }

    public static void commitClickEvent(String name) {
        trackClickEvent(name, null);
    }

    public static void commitClickEvent(String name, Object args) {
        trackClickEvent(name, args);
    }

    /** owner: the activity or fragment showing the page. */
    public static synchronized void updatePageName(Object owner, String pageName) {
        currentPage = new Page();
        currentPage.name = pageName;
        currentPage.instanceValue = owner.getClass().getName();
    }

    public static synchronized void updatePageProperties(Map<String, ?> properties) {
        if (currentPage != null && properties != null) currentPage.properties.putAll(properties);
    }

    public static void appendPageProperty(Object owner, Map<String, ?> properties) {
        updatePageProperties(properties);
    }

    public static void postSyncPageProperty(Object owner) {
        if (currentPage != null) Log.i(TAG, "page " + currentPage.name + " " + currentPage.properties);
    }

    public static synchronized Page getCurPageObj() {
        return currentPage;
    }

    public static Page getCurrentPageObject() {
        return getCurPageObj();
    }
}
