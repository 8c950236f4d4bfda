// Stand-in for the buyer app's status-bar tools: the platform status bar height and window flags
// for a light (dark icons) or dark (light icons) status bar, opaque or drawn over the page.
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

    /** White status bar with dark icons above the page. */
    public static void setLightTheme(Activity activity) {
        apply(activity, Color.WHITE, false, true);
    }

    /** Page drawn under the status bar, dark icons; alpha: of the black scrim (0 none). */
    public static void setLightThemeTranslucent(Activity activity, int alpha) {
        apply(activity, Color.argb(alpha, 0, 0, 0), true, true);
    }

    /** Page drawn under the status bar, light icons; alpha: of the black scrim (0 none). */
    public static void setDarkThemeTranslucent(Activity activity, int alpha) {
        apply(activity, Color.argb(alpha, 0, 0, 0), true, false);
    }

    private static void apply(Activity activity, int color, boolean translucent, boolean darkIcons) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        int flags = translucent ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0;
        window.getDecorView().setSystemUiVisibility(flags | (darkIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
    }
}
