package webview.i;

import android.content.Context;

/**
 * 屏幕尺寸(像素)
 */

public class a {

    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
