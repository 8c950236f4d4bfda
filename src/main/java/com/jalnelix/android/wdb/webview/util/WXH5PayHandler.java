/*
 * Tracks one WeChat H5 payment inside a web view, with the page's redirect URL as its only state.
 * launchWX and isRedirectUrl depend on pay having run first, because only pay sets redirectUrl. A
 * handler therefore serves one payment at a time, and each later pay call replaces the stored URL.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.sdk.WebView;

/**
 * One WeChat H5 payment: the pay page (wx.tenpay.com .../checkmweb) loads in the page and opens
 * WeChat through a weixin:// URL; the page's redirect_url is where the payment ends.
 */
public class WXH5PayHandler {

    private String redirectUrl;

    public static boolean isWXH5Pay(String url) {
        Uri uri = Uri.parse(url);
        return "wx.tenpay.com".equals(uri.getHost()) && uri.getPath() != null
                && uri.getPath().contains("/cgi-bin/mmpayweb-bin/checkmweb");
    }

    /**
     * Keeps the redirect_url and lets the page load the pay page, so false is returned.
     */
    public boolean pay(String url) {
        // A pay URL without redirect_url stores null, which turns off both the fallback load in
        // launchWX and the matching in isRedirectUrl.
        redirectUrl = Uri.parse(url).getQueryParameter("redirect_url");
        return false;
    }

    public boolean isWXLaunchUrl(String url) {
        return url != null && url.startsWith("weixin://");
    }

    /**
     * Opens WeChat; without it the page goes on to the redirect URL, if the pay URL gave one.
     */
    public void launchWX(WebView webView, String url) {
        try {
            webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(redirectUrl)) {
                webView.loadUrl(redirectUrl);
            }
        }
    }

    public boolean isRedirectUrl(String url) {
        // This is a prefix match, so the redirect URL with extra path or query still counts.
        return !TextUtils.isEmpty(redirectUrl) && url.startsWith(redirectUrl);
    }

    /**
     * The payment has ended at the redirect URL: the page loads it, so false is returned.
     */
    public boolean redirect() {
        return false;
    }
}
