/*
 * Checks whether the Chromium WebView is usable on the device and reports problems through
 * WebViewHookUtil. checkChromiumExist looks only at API levels 23 to 25, where an empty resource
 * path from WebViewPathHelper counts as missing; on every other level it returns true.
 * checkPackageExist reads the package identifiers assigned in the app's AssetManager by reflection
 * and searches them for the given package, returning true whenever it cannot decide.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.qualator.framework.annotation.Export;
import com.qualator.framework.hack.WebViewPathHelper;

import java.lang.reflect.Method;

/**
 * webview provider util.
 *
 */
@Export
public class WebProviderUtil {

    private static final String CHROMIUM_WEBVIEW_PACKAGE = "com.google.android.webview";

    private static final String TAG = "WebProviderUtil";

    /**
     * Check if chromium exists.
     */
    public static boolean checkChromiumExist(Context context) {
        // LOLLIPOP_MR1 is API 22 and N_MR1 is API 25, so only API 23 to 25 are checked.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            String path = WebViewPathHelper.getChromeResourcesPath();
            if (TextUtils.isEmpty(path)) {
                WebViewHookUtil.reportWebViewIssue(TAG, "exception", "Chromium Package not found");
            }
            return !TextUtils.isEmpty(path);
        }
        return true;
    }

    /**
     * Check if package is exists
     */
    private static boolean checkPackageExist(Context context, String targetPackage) {
        final long start = SystemClock.elapsedRealtime();
        // A null context or empty package name counts as present.
        if (context == null || TextUtils.isEmpty(targetPackage)) {
            return true;
        }
        try {
            AssetManager assets = context.getResources().getAssets();
            // The method is hidden and reached by reflection. If it is missing or throws, the
            // catch below reports the error and the method returns true.
            Method method = AssetManager.class.getDeclaredMethod("getAssignedPackageIdentifiers");
            method.setAccessible(true);
            SparseArray<String> packageIdentifiers = (SparseArray<String>) method.invoke(assets);

            if (packageIdentifiers == null) {
                return true;
            }

            // Scans the identifier values. A match logs the elapsed time and returns true.
            for (int i = 0; i < packageIdentifiers.size(); i++) {
                String identifyPackage = packageIdentifiers.valueAt(i);
                if (targetPackage.equals(identifyPackage)) {
                    WebViewHookUtil.reportWebViewIssue(TAG, "", "Package found: " + targetPackage);
                    Log.e(TAG, "checkPackageExist:" + (SystemClock.elapsedRealtime() - start));
                    return true;
                }
            }
            Log.e(TAG, "checkPackageExist:" + (SystemClock.elapsedRealtime() - start));
            Log.e(TAG, "Package not found: " + targetPackage);
            // No match is reported as a problem and gives false, the only path that returns false.
            WebViewHookUtil.reportWebViewIssue(TAG, "", "Package not found: " + targetPackage);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() + "");
            WebViewHookUtil.reportWebViewIssue(TAG, "exception", e.getMessage());
        }
        return true;
    }
}
