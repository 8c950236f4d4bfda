// Stand-in for the buyer app's debug switch: true in debuggable builds.
package com.fenvolin.qualator.buyer.util;

import com.fenvolin.lib.log.LoggerConfig;

public class BPluginDebugUtil {

    public static boolean isDebug() {
        return LoggerConfig.isEnable();
    }
}
