// Stand-in for the maker's logging library: writes to the Android log under the logger's tag.
package com.fenvolin.lib.log;

import android.util.Log;

import java.util.Arrays;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void w(String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void wu(String module, String key, Object[] args) {
        Log.w(tag, module + " " + key + " " + Arrays.toString(args));
    }
}
