/*
 * Answers the "statusBarHeight" bridge call with the status bar height and the bottom navigation
 * bar height, both converted from pixels to dp, plus "isConcaveScreen" as "1" or "0". Static
 * helpers do the measuring. isConcaveScreen checks display cutout rectangles through
 * judgeConcaveScreen. getBottomStatusHeight returns the framework navigation bar height only when
 * checkNavigationBarShow and hasNavigationBar both report a bar. None of the helpers hold state.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import com.fenvolin.Globals;
import com.fenvolin.compat.KDApplication;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.WDBStatusBarUtils;
import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 状态栏高度插件
 */
@JSBridgeInject
public class StatusBarPlugin extends ActivityAwarePlugin {

    public StatusBarPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("statusBarHeight");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        if ("statusBarHeight".equals(identifier)) {
            // The param object is passed along but never read.
            getStatusBarInfo(param, callback);
        }
    }

    private void getStatusBarInfo(JSONObject param, ICallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusBarHeight",
                    AppUtil.DensityUtil.px2dip(getContext(), WDBStatusBarUtils.getStatusBarHeight(getContext())));
            // getBottomStatusHeight returns pixels, so px2dip converts it to the same unit as the
            // status bar height.
            jsonObject.put("homeBarHeight", AppUtil.DensityUtil.px2dip(getContext(), getBottomStatusHeight(getContext())));
            jsonObject.put("isConcaveScreen", isConcaveScreen(getContext()) ? "1" : "0");
            callback.onSuccess(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail("");
        }
    }

    /**
     * 是否是刘海屏
     *
     * @param context 上下文
     * @return true | false
     */
    public static boolean isConcaveScreen(Context context) {
        View decorView = null;
        try {
            // The decor view comes from the context when it is an Activity, and otherwise from the
            // top activity reported by KDApplication; with neither, the answer is false.
            if (context instanceof Activity) {
                decorView = ((Activity) context).getWindow().getDecorView();
            } else {
                Application application = Globals.getApplication();
                if (application instanceof KDApplication) {
                    Activity activity = ((KDApplication) application).getTopicActivity();
                    if (activity instanceof Activity) {
                        decorView = activity.getWindow().getDecorView();
                    }
                }
            }
            if (decorView == null) {
                return false;
            }

            // Cutout data needs API 28, so older systems report false. Any exception during the
            // lookup is logged and also gives false.
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    Log.e("GetBarHeightPlugin", displayCutout.toString());
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        return false;
                    }
                    // One matching rectangle is enough to return true.
                    for (Rect rect : rects) {
                        if (judgeConcaveScreen(context, rect)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decides whether a cutout rectangle looks like a top-center notch. It must start at the top
     * edge, have its horizontal center within 50 px of the screen center, be at least as tall as
     * the smaller of the status bar height and 32 dp in pixels, and be at least a fifth of the
     * screen width. Example: with screen width 1080, a status bar of 80 px and 32 dp at density 3
     * giving 96 px, a rect from left 400 to right 680, top 0, bottom 90 has width 280 ≥ 216,
     * center 540 and height 90 ≥ 80, so the answer is true. A rect from 40 to 120 is only 80 wide
     * and fails.
     */
    public static boolean judgeConcaveScreen(Context context, Rect boundingRect) {
        if (boundingRect == null) {
            return false;
        }
        int rectWidth = boundingRect.width();
        int rectHeight = boundingRect.height();
        // Rectangles with zero width or height never count.
        if (rectWidth == 0 || rectHeight == 0) {
            return false;
        }
        int top = boundingRect.top;
        int rectX = boundingRect.left + (rectWidth / 2);
        int screenWidth = AppUtil.getScreenWidth(context);
        int statusBarHeight = WDBStatusBarUtils.getStatusBarHeight(context);
        int realStatusBarHeight = AppUtil.DensityUtil.dip2px(context, 32.0F);
        if (top == 0 && Math.abs(rectX - screenWidth / 2) <= 50
                && rectHeight >= Math.min(statusBarHeight, realStatusBarHeight)
                && rectWidth >= screenWidth / 5) {
            return true;
        }
        return false;
    }

    /**
     * 获取底部虚拟导航栏高度
     */
    public static int getBottomStatusHeight(Context context) {
        // Zero is returned unless both checks agree, and also when the framework dimen
        // "navigation_bar_height" is not found.
        if (checkNavigationBarShow(context) && hasNavigationBar(context)) {
            int statusHeight = 0;
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusHeight = resources.getDimensionPixelSize(resourceId);
            }
            return statusHeight;
        } else {
            Log.e("GetBarHeightPlugin", "--没有虚拟导航 或者虚拟导航隐藏--");
            return 0;
        }
    }

    /**
     * 判断是否存在NavigationBar(虚拟导航栏)
     *
     * @param context 上下文
     * @return true 存在，false 不存在
     * default is false
     */
    public static boolean checkNavigationBarShow(Context context) {
        // Starts from the framework's config_showNavigationBar boolean, then lets two overrides
        // change it: the "qemu.hw.mainkeys" system property, read by reflection on
        // SystemProperties, and the "navigationbar_is_min" setting. "1" for the property or 1 for
        // the setting forces false, and "0" for the property forces true; anything else keeps the
        // resource value. The force-false test runs first, so setting 1 wins over property "0". If
        // reflection or the settings read throws, the resource value is returned unchanged.
        boolean show = false;
        // 判断 设备是否有虚拟按键
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar",
                "bool", "android");
        if (id > 0) {
            show = resources.getBoolean(id);
        }
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(c, "qemu.hw.mainkeys");
            int navigationBarIsMin = 0;
            // The setting is read from Settings.System before Lollipop and from Settings.Global
            // afterwards, with 0 as the default when it is absent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                navigationBarIsMin = Settings.System.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
            } else {
                navigationBarIsMin = Settings.Global.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
            }

            // 这里需要用到上面反射得到的属性
            if ("1".equals(navBarOverride) || 1 == navigationBarIsMin) {
                // 不存在虚拟按键
                show = false;
            } else if ("0".equals(navBarOverride)) {
                // 存在虚拟按键
                show = true;
            }
        } catch (Exception e) {
        }

        return show;
    }

    /**
     * 判断系统是否有虚拟键
     *
     * @param context 上下文
     * @return true or false
     */
    private static boolean hasNavigationBar(Context context) {
        // Compares the full display height from getRealMetrics, called by reflection, with the
        // height given by the app's display metrics, and treats a positive gap as a navigation
        // bar. Example: a real height of 2400 px against an app height of 2280 px leaves 120, so
        // the result is true. If the reflective call fails, realHeight stays 0 and the result is
        // false.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        int realHeight = 0;
        try {
            Class.forName("android.view.Display")
                    .getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, outMetrics);
            realHeight = outMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int curHeight = context.getResources().getDisplayMetrics().heightPixels;
        return (realHeight - curHeight) > 0;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
