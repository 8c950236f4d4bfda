// Stand-in for the buyer app's crash reporter: keeps the callback for web view crashes (no crash
// reporting here, so it is never called).
package com.fenvolin.qualator.buyer.crash;

public class WDBCrash {

    private static IWebViewCrashCallback sWebViewCrashCallback;

    public interface IWebViewCrashCallback {
        void onWebViewCrashed(boolean mainProc, boolean foreground, String url, String sample,
                              String stacktrace, String errorType);
    }

    public static void setWebViewCrashCallback(IWebViewCrashCallback callback) {
        sWebViewCrashCallback = callback;
    }
}
