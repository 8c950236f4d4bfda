/*
 * Reads control flags from a page URL's query parameters, as split by Urls.getEncodeParams, and
 * either returns them as booleans or applies them to an activity, fragment or receiver. Each
 * method parses the URL on its own, so callers can invoke them in any order. An empty or null URL,
 * an empty parameter map or an absent parameter leaves the default. Values are compared with exact
 * strings such as "1" or "0", so "true" or "yes" counts as neither. Methods that touch views,
 * listeners or receivers catch every exception and only print its stack trace.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.util.Urls;
import com.jalnelix.android.wdb.business.tool.MXSmartBarUtils;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.android.wdb.webview.WebViewActivity;
import com.jalnelix.android.wdb.webview.WebViewFragment;

import org.json.JSONObject;

/**
 * 根据URL的Flag标记，执行定制化的操作
 */
public class WebViewUrlFlags {

    /**
     * 头部下拉刷新开关
     */
    public static boolean isHeaderRefreshEnabled(String url) {
        // Defaults to enabled, and only disableHeaderRefresh=1 turns it off:
        // "?disableHeaderRefresh=1" gives false, while "=0" or "=yes" gives true.
        boolean enabled = true;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                if (!map.isEmpty()) {
                    String param = "disableHeaderRefresh";
                    if (map.get(param) != null) {
                        enabled = !"1".equals(map.get(param));
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * 头部标题开关
     */
    public static boolean isTitleShown(String url) {
        boolean shown = true;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                if (!map.isEmpty()) {
                    String param = "showTitle";
                    if (map.get(param) != null) {
                        // This flag has the opposite polarity to the disable flags: the title
                        // shows unless showTitle is exactly "0".
                        shown = !"0".equals(map.get(param));
                    }
                }
            }
        }
        return shown;
    }

    /**
     * 左滑返回手势开关
     */
    public static boolean isPopGestureEnabled(String url) {
        boolean enabled = true;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                if (!map.isEmpty()) {
                    String param = "disablePopGesture";
                    if (map.get(param) != null) {
                        // Same rule as the header refresh flag: only the value "1" disables the
                        // gesture.
                        enabled = !"1".equals(map.get(param));
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * 状态栏深色还是透明开关设置
     */
    public static void applyStatusBarTheme(String url, Activity activity, View titleBar) {
        String transState = getTransparentStatusBar(url);
        // Empty or "0" gives the default light theme, and "1" and "2" pick the two translucent
        // variants with 0 passed through. Any other value leaves the status bar as it is.
        if (TextUtils.isEmpty(transState) || "0".equals(transState)) { // 默认
            WDBStatusBarUtils.setLightTheme(activity);
        } else if ("1".equals(transState)) { // 深色
            WDBStatusBarUtils.setLightThemeTranslucent(activity, 0);
        } else if ("2".equals(transState)) { // 透明
            WDBStatusBarUtils.setDarkThemeTranslucent(activity, 0);
        }
        // titleBar must not be null. A hidden or gone title bar counts as full screen for the
        // keyboard helper, which runs whatever the flag value is.
        boolean fullScreen = titleBar.getVisibility() != View.VISIBLE;
        FixKeyboardHelper.assistActivity(activity, fullScreen);
    }

    /**
     * 全面屏适配
     */
    public static void applyFullScreen(String url, Activity activity) {
        try {
            String fullScreen = getFullScreenParam(url);
            // Only fullScreen=1 acts; "0", empty and any other value such as "2" do nothing.
            if (!TextUtils.isEmpty(fullScreen) && !"0".equals(fullScreen)) {
                if ("1".equals(fullScreen)) {
                    MXSmartBarUtils.hideSystemUi(activity);
                    // The cutout mode field exists from API 28, so older devices only get the
                    // system UI hidden. SHORT_EDGES lets the window lay out into the display
                    // cutout on the short edges.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        activity.getWindow().setAttributes(lp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getTransparentStatusBar(String url) {
        // Returns the raw parameter value, or "0" when the URL or parameter is absent, so callers
        // can compare it with "0" without a null check.
        String transStatusBar = "0";
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                if (!map.isEmpty()) {
                    String param = "transparentStatusBar";
                    if (map.get(param) != null) {
                        // Example: "?transparentStatusBar=2" yields "2", which applyStatusBarTheme
                        // maps to setDarkThemeTranslucent.
                        transStatusBar = map.get(param);
                    }
                }
            }
        }
        return transStatusBar;
    }

    private static String getFullScreenParam(String url) {
        // Mirrors getTransparentStatusBar for the fullScreen parameter, with the same "0" default.
        String fullScreen = "0";
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                if (!map.isEmpty()) {
                    String param = "fullScreen";
                    if (map.get(param) != null) {
                        fullScreen = map.get(param);
                    }
                }
            }
        }
        return fullScreen;
    }

    /**
     * 是否需要隐藏关闭按钮
     */
    public static void applyDisableCloseButton(String url, WebViewActivity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "disableCloseBtn";
                        if (map.get(param) != null) {
                            // This method only ever hides the button; a value other than "1" does
                            // nothing and never re-shows it.
                            if ("1".equals(map.get(param))) {
                                activity.disableCloseButton();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fragment counterpart of applyDisableCloseButton: it reads the same disableCloseBtn flag and
     * calls hideCloseButton.
     */
    public static void disableFragmentCloseButton(String url, WebViewFragment fragment) {
        if (fragment == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "disableCloseBtn";
                        if (map.get(param) != null) {
                            if ("1".equals(map.get(param))) {
                                fragment.hideCloseButton();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否订阅关闭事件
     */
    public static void registerCloseReceiver(String url, BroadcastReceiver closeReceiver, Activity activity) {
        // A null receiver returns early. Otherwise the receiver is registered only when
        // receiveClose is exactly "1", and an absent flag leaves any earlier registration in
        // place.
        if (closeReceiver == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "receiveClose";
                        if (map.get(param) != null) {
                            if ("1".equals(map.get(param))) {
                                refreshCloseReceiver(closeReceiver, activity);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void refreshCloseReceiver(BroadcastReceiver closeReceiver, Activity activity) {
        // Unregistering first keeps repeated calls from adding a second registration of the same
        // receiver with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeReceiver);
        IntentFilter intentFilter = new IntentFilter();
        // The receiver then gets local broadcasts carrying this action; the activity only supplies
        // the context for the manager instance.
        intentFilter.addAction("com.android.action.webview.close");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(closeReceiver, intentFilter);
        Log.e("WebViewActivity", "registerReceiver CloseReceive");
    }

    /**
     * 分享
     */
    public static void showShareOption(String url, WebViewActivity activity) {
        // A null activity returns before the URL is parsed, so no share option is shown.
        if (activity == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "shareDO";
                        if (map.get(param) != null) {
                            String shareDOJson = map.get(param);
                            // shareDO must be a JSON object string. Malformed JSON throws
                            // JSONException, which is caught, so neither listener call runs.
                            JSONObject jsonObject = new JSONObject(shareDOJson);
                            // showOption gets the parsed object before shareInfoGotCallback is
                            // signalled. A null helper or listener throws, and the catch swallows
                            // it.
                            activity.getCreateHelper().getLoadListener().showOption(jsonObject);
                            activity.getCreateHelper().getLoadListener().shareInfoGotCallback();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showFragmentShareOption(String url, WebViewFragment fragment) {
        if (fragment == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "shareDO";
                        if (map.get(param) != null) {
                            String shareDOJson = map.get(param);
                            JSONObject jsonObject = new JSONObject(shareDOJson);
                            // Same sequence as showShareOption, but through the fragment's
                            // loadListener field.
                            fragment.loadListener.showOption(jsonObject);
                            fragment.loadListener.shareInfoGotCallback();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取消登录退出行为
     */
    public static boolean shouldCancelLoginExit(String url) {
        // Defaults to false. Only cancel_login_exit=1 returns true, and any exception during
        // parsing also yields false.
        boolean cancel = false;
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap<String, String> map = Urls.getEncodeParams(uri.toString(), true);
                    if (!map.isEmpty()) {
                        String param = "cancel_login_exit";
                        if (map.get(param) != null) {
                            cancel = "1".equals(map.get(param));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cancel;
    }
}
