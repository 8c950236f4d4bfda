// Stand-in for the buyer app's log helper: the app-wide logger.
package com.fenvolin.qualator.buyer.util;

import com.fenvolin.lib.log.Logger;

public class LogUtil {

    private static final Logger LOGGER = new Logger("WDBuyer");

    public static Logger getLogger() {
        return LOGGER;
    }
}
