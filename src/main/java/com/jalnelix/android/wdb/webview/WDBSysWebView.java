/*
 * Loads a page into a system-backed web view from an Intent, choosing the URL, tagging it and
 * sending it as GET or POST. loadUrlFromIntent drives the flow. getFinalUrl picks and normalizes
 * the URL and, through unwrapRedirectUrl, writes an isGetRequest extra back into the same Intent.
 * generateWFRUrl then adds the current page's wfr value, getExtraFromIntent merges the nested
 * extras bundle, and httpGet or httpPost issues the request. Every load passes through the
 * overridden loadUrl and postUrl, where an optional UrlCheckInterceptor can swallow it.
 */
package com.jalnelix.android.wdb.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.util.Urls;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.wdb.webview.interfaces.UrlCheckInterceptor;
import com.jalnelix.android.wdb.webview.util.HttpUtil;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.jalnelix.login.WdLogin;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.system.SystemWebView;
import com.qualator.lib.webview.util.WDUrlCheck;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

@Export
public class WDBSysWebView extends SystemWebView {
    protected static final Logger logger   = LogUtil.getLogger();
    /**
     * Last URL picked by loadUrlFromIntent. It is set before the login check, so it holds the URL
     * even when the login screen was shown instead.
     */
    public                 String mLoadedUrl;
    /**
     * When set and its intercept returns true for a URL, the load methods below drop that load
     * instead of passing it to SystemWebView; null lets every URL through.
     */
    private UrlCheckInterceptor mUrlCheckInterceptor;

    public WDBSysWebView(Context context) {
        super(context);
    }

    public WDBSysWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDBSysWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WDBSysWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WDBSysWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public void setUrlInterceptor(UrlCheckInterceptor urlInterceptor) {
        this.mUrlCheckInterceptor = urlInterceptor;
    }

    /**
     * Returns the URL it acted on, or null when the Intent is null or yields no URL. getFinalUrl
     * must run first because it may set isGetRequest on the Intent. The merge afterwards copies
     * the nested extras bundle over the top-level extras, so an isGetRequest key inside that
     * bundle wins. A URL containing forceLogin=true while logged out opens the login page and
     * loads nothing.
     */
    public String loadUrlFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String targetUrl = getFinalUrl(intent);
        if (TextUtils.isEmpty(targetUrl)) {
            return null;
        }
        targetUrl = generateWFRUrl(targetUrl);

        Intent extrasIntent = getExtraFromIntent(intent);
        mLoadedUrl = targetUrl;
        if (targetUrl.contains("forceLogin=true") && !WdLogin.getInstance().isLogin()) {
            WdLogin.getInstance().jumpToLoginPage(getContext());
            return targetUrl;
        }
        // Defaults to POST when no isGetRequest extra is present.
        boolean isGet = extrasIntent.getBooleanExtra("isGetRequest", false);
        if (isGet) {
            httpGet(extrasIntent, targetUrl);
        } else {
            httpPost(extrasIntent, targetUrl);
        }
        try {
            WDUT.trackEvent(UTEventInfo.newBuilder().setArg1(isGet ? "get" : "post")
                    .setArg2(targetUrl).setEventId(3509).build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return targetUrl;
    }

    /**
     * Adds the wfr property of the current tracked page as a query parameter. The URL is left
     * unchanged when there is no current page, its properties are empty, wfr is empty, or the URL
     * already carries wfr. Example: with wfr abc, a URL ending in ?a=1 becomes ...?a=1&wfr=abc.
     */
    private static String generateWFRUrl(String targetUrl) {
        if (WDUT.getCurPageObj() == null) {
            return targetUrl;
        }
        Map properties = WDUT.getCurPageObj().properties;
        if (properties == null || properties.size() == 0) {
            return targetUrl;
        }
        String wfr = (String) properties.get("wfr");
        if (TextUtils.isEmpty(targetUrl) || TextUtils.isEmpty(wfr)) {
            return targetUrl;
        }
        if (Urls.getEncodeParams(targetUrl).containsKey("wfr")) {
            return targetUrl;
        }
        return Uri.parse(targetUrl).buildUpon().appendQueryParameter("wfr", wfr).build().toString();
    }

    /**
     * Parameters come from the serializable post_params extra; a failing cast is printed and
     * leaves the map null. encrypt_flag falls back to 1.8.0 when missing or empty. Only URLs
     * accepted by WDUrlCheck.isTrustUrl receive the body built by HttpUtil.encryPostData; any
     * other URL is posted with null data.
     */
    private void httpPost(Intent intent, String targetUrl) {
        HashMap<String, Object> paramMap = null;
        if (intent.hasExtra("post_params")) {
            try {
                paramMap = (HashMap<String, Object>) intent.getSerializableExtra("post_params");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String encryptflag = intent.getStringExtra("encrypt_flag");
        if (TextUtils.isEmpty(encryptflag)) {
            encryptflag = "1.8.0";
        }

        if (!WDUrlCheck.isTrustUrl(targetUrl)) {
            postUrl(targetUrl, null);
        } else {
            String postInfo = HttpUtil.encryPostData(null, paramMap, encryptflag);
            postUrl(targetUrl, postInfo.getBytes());
        }

    }

    /**
     * The headers extra is used only when it is a non-empty map; otherwise a plain load is done.
     */
    private void httpGet(Intent intent, String targetUrl) {
        Map<String, String> headers = (Map<String, String>) intent.getSerializableExtra("headers");
        if (headers != null && headers.size() != 0) {
            loadUrl(targetUrl, headers);
        } else {
            loadUrl(targetUrl);
        }
    }


    @Override
    public void loadUrl(String url) {
        if (mUrlCheckInterceptor == null || !mUrlCheckInterceptor.intercept(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mUrlCheckInterceptor == null || !mUrlCheckInterceptor.intercept(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (mUrlCheckInterceptor == null || !mUrlCheckInterceptor.intercept(url)) {
            super.postUrl(url, postData);
        }
    }

    /**
     * 获取extras的Intent
     */
    private Intent getExtraFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getBundleExtra("extras");
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    /**
     * A non-empty gooddetailUrl extra takes priority and is only validated, so it skips
     * trimOldRuleUrl and unwrapping and never sets isGetRequest. Otherwise the data URI is
     * validated, trimmed and unwrapped, and any step that gives an empty string yields null.
     */
    public String getFinalUrl(Intent intent) {
        if (intent == null) {
            return null;
        }
        String tmpUrl = intent.getStringExtra("gooddetailUrl");
        if (!TextUtils.isEmpty(tmpUrl)) {
            tmpUrl = WebViewUtil.validateUrl(tmpUrl);
            return TextUtils.isEmpty(tmpUrl) ? null : tmpUrl;
        }
        tmpUrl = getUrl(intent);
        if (TextUtils.isEmpty(tmpUrl)) {
            return null;
        }
        tmpUrl = WebViewUtil.validateUrl(tmpUrl);
        if (TextUtils.isEmpty(tmpUrl)) {
            return null;
        }
        tmpUrl = WebViewUtil.trimOldRuleUrl(tmpUrl);
        if (TextUtils.isEmpty(tmpUrl)) {
            return null;
        }
        tmpUrl = unwrapRedirectUrl(intent, tmpUrl);
        return tmpUrl;
    }

    /**
     * Changes the Intent as a side effect: isGetRequest becomes true when the URL is unwrapped or
     * when no post_params extra exists, so POST is used only for a non-redirect URL with
     * post_params. A URL OkHttp cannot parse is returned untouched and sets nothing.
     */
    private String unwrapRedirectUrl(Intent intent, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return url;
        }
        String encodedPath = httpUrl.encodedPath();
        if (!TextUtils.isEmpty(encodedPath) && encodedPath.contains("commonserver/common.redirect")) {
            // queryParameter returns the decoded value, so an encoded target in url=... becomes a
            // plain URL before validation.
            String redirectUrl = httpUrl.queryParameter("url");
            if (!TextUtils.isEmpty(redirectUrl)) {
                intent.putExtra("isGetRequest", true);
                return WebViewUtil.validateUrl(redirectUrl);
            }
        }

        if (!intent.hasExtra("post_params")) {
            intent.putExtra("isGetRequest", true);
        }
        return url;
    }


    protected String getUrl(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                return uri.toString();
            }
        }
        return null;
    }

    /**
     * Never returns null; an unset or empty mLoadedUrl becomes an empty string.
     */
    public String getLoadedUrl() {
        return TextUtils.isEmpty(mLoadedUrl) ? "" : mLoadedUrl;
    }

    /**
     * Reports no back history while about:blank is showing, whatever the underlying history holds.
     */
    @Override
    public boolean canGoBack() {
        if ("about:blank".equals(getUrl())) {
            return false;
        }
        return super.canGoBack();
    }
}
