// Stand-in for the maker's logging library: verbose logging is on in debuggable builds.
package com.fenvolin.lib.log;

import android.content.pm.ApplicationInfo;

import com.fenvolin.Globals;

public class LoggerConfig {

    public static boolean isEnable() {
        return (Globals.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
