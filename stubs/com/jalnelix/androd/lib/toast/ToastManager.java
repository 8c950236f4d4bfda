// Stand-in for the maker's toast library: a short Android toast.
package com.jalnelix.androd.lib.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

    public static void appDefaultToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void appDefaultToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
