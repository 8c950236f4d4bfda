// Stand-in for the buyer app's build info: whether this is a debuggable build.
package com.fenvolin.qualator.buyer.util;

import com.fenvolin.lib.log.LoggerConfig;

public class Builder {

    public static boolean isDebug() {
        return LoggerConfig.isEnable();
    }
}
