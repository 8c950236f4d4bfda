package com.jalnelix.android.wdb.webview.impl;

import android.content.Context;
import android.util.Log;

import com.fenvolin.qualator.buyer.util.BPluginDebugUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.external.IRequestInterceptor;

import java.io.IOException;

@Export
public class FontRequestInterceptor implements IRequestInterceptor {

    private Context mContext;

    public FontRequestInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public WebResourceResponse request(WebView view, String url) {
        // Without a context no asset can be opened, so nothing is intercepted.
        if (mContext == null) {
            return null;
        }

        if (BPluginDebugUtil.isDebug()) {
            Log.e("all-Interceptor", url + "    clazz:" + mContext.getClass().getName() + ((view != null) ? ("   webView:" + view.getClass().getName()) : ""));
        }
        WebResourceResponse response = null;
        Log.w("loading", "shouldInterceptRequest " + url);
        if (url != null && url.contains("**injection**/")) {
            String assetPath = url.substring(url.indexOf("**injection**/") + 14, url.length());
            Log.w("injection", "assertPath " + assetPath);

            try {
                // The path opened is "flutter_assets/fonts/" plus the asset path, and every asset
                // is declared as a TTF font. A missing asset makes open throw, and then the error
                // is printed and null is returned.
                response = new WebResourceResponse("application/x-font-ttf", "UTF8", mContext.getApplicationContext().getAssets().open("flutter_assets/" + "fonts/" + assetPath));
                Log.w("injection", "response status code:" + response.getStatusCode());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    public WebResourceResponse request(WebView view, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return null;
        }
        return request(view, request.getUrl().toString());
    }

    @Override
    public void extensionConfig(WDWebCreator creator) {

    }
}
