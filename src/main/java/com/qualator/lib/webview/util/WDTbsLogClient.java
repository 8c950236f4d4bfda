/*
 * Passes TBS log output through only when the app is debuggable; writeLog also copies each line to
 * Logcat at error level.
 */
package com.qualator.lib.webview.util;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.utils.TbsLogClient;

/**
 * 此类对TbsLogClient进行一层封装。封装的目的是只在debug包中打开TBS的Log。
 */
public class WDTbsLogClient extends TbsLogClient {
    private static final String TAG = "WDTbsLogClient";
    /**
     * Read once in the constructor, so a later change in debuggability is not seen by this
     * instance.
     */
    private boolean mIsDebug;

    public WDTbsLogClient(Context context) {
        super(context);
        mIsDebug = WDWebUtils.isDebugAble(context);
    }

    @Override
    public void writeLog(String log) {
        if (mIsDebug) {
            super.writeLog(log);
            Log.e(TAG, log);
        }
    }

    @Override
    public void writeLogToDisk() {
        if (mIsDebug) {
            super.writeLogToDisk();
        }
    }
}
