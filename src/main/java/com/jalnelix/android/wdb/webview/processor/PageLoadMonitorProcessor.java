/*
 * Stamps http(s) navigations with a start time before the page opens, so the load time can be
 * measured later. beforeNavTo always lets navigation continue. addStartRecord writes the extra
 * only when the data URI has both a scheme and a host, and the scheme begins with "http".
 */
package com.jalnelix.android.wdb.webview.processor;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.qualator.framework.annotation.Export;

/**
 * @Describe 为http(s)页面跳转记录开始时间
 */
@Export
public class PageLoadMonitorProcessor implements Nav.NavPreprocessor {

    @Override
    public boolean beforeNavTo(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return true;
        }
        addStartRecord(uri, intent);
        return true;
    }


    private void addStartRecord(Uri uri, Intent intent) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
            return;
        }
        // A startsWith check covers both http and https.
        if (!scheme.startsWith("http")) {
            return;
        }

        // 记录日志用到开始时间
        long start = SystemClock.elapsedRealtime();
        // The extra holds elapsedRealtime milliseconds, a clock counted from boot that wall-clock
        // changes don't move, so the reader must subtract from the same clock.
        intent.putExtra("nativePageJumpStart", start);
    }
}
