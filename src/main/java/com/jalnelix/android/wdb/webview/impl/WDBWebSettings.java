package com.jalnelix.android.wdb.webview.impl;

import android.content.Context;

import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.IWebSettingsCallback;
import com.tencent.smtt.sdk.WebSettings;

/**
 * The settings H5 pages of the container need: JavaScript (the bridge runs on it), DOM storage
 * and databases, the page's own viewport, UTF-8 text, and http resources on https pages.
 */
@Export
public class WDBWebSettings implements IWebSettingsCallback {

    public WDBWebSettings(Context context) {
    }

    @Override
    public WebSettings updateSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // 2 is MIXED_CONTENT_COMPATIBILITY_MODE.
        settings.setMixedContentMode(2);
        return settings;
    }
}
