// Stand-in for the buyer app's status bar tools: the system's status bar height, and light (dark
// icons) or dark status bars, opaque or drawn over the page with the given alpha.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

public class WDBStatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void setLightTheme(Activity activity) {
        apply(activity, Color.WHITE, true, false);
    }

    public static void setLightThemeTranslucent(Activity activity, int alpha) {
        apply(activity, Color.argb(alpha, 0, 0, 0), true, true);
    }

    public static void setDarkThemeTranslucent(Activity activity, int alpha) {
        apply(activity, Color.argb(alpha, 0, 0, 0), false, true);
    }

    private static void apply(Activity activity, int color, boolean light, boolean overPage) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        int flags = (light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0)
                | (overPage ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0);
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
