/*
 * Settings hook that turns on JavaScript and DOM storage on the X5 WebSettings it is given and
 * returns that same object.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.content.Context;

import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.external.IWebSettingsCallback;
import com.tencent.smtt.sdk.WebSettings;

/**
 * The settings H5 pages of the container need: JavaScript (the bridge runs on it) and DOM storage.
 */
@Export
public class WDBWebSettings implements IWebSettingsCallback {

    /**
     * The context is not kept, since the settings need none.
     */
    public WDBWebSettings(Context context) {
    }

    @Override
    public WebSettings updateSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return settings;
    }
}
