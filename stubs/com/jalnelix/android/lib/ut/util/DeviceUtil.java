// Stand-in for the maker's analytics library (WDUT): a permission check through Android's.
package com.jalnelix.android.lib.ut.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtil {

    public static boolean checkPermissions(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
