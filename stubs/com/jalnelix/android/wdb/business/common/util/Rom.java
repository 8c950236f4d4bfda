// Stand-in for the buyer app's ROM checks: the device maker from Build.
package com.jalnelix.android.wdb.business.common.util;

import android.os.Build;

public class Rom {

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
