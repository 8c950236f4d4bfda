/*
 * Handles page-load and navigation events for a Tencent X5 WebView, falling back to the plain
 * Android WebView in systemWebView whenever the X5 view argument is null. shouldOverrideUrlLoading
 * runs an ordered chain of checks: whitelisted external apps, the splash scheme, the configured
 * blacklist, the app's own scheme, in-page command URLs, forced login, and finally routing through
 * Nav. It stores the routing outcome in isJumpToNative and whether the tap came from the user in
 * isUserJump. onPageStarted records the start URL, and onPageFinished reads these three fields to
 * decide whether to close the hosting Activity. Navigations also update the analytics page name
 * and page arguments, and may send an H5 report keyed on the spider_token parameter.
 */
package com.jalnelix.android.wdb.webview.impl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.nav.Nav;
import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.fenvolin.qualator.buyer.jump.JumpUtil;
import com.fenvolin.qualator.buyer.login.AuthorityManager;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.jalnelix.androd.lib.toast.ToastManager;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.FastJsonUtil;
import com.jalnelix.android.wdb.business.tool.ThreadExecutors;
import com.jalnelix.android.wdb.business.ui.origin.CommonDialog;
import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.android.wdb.route.processor.SchemePreprocessor;
import com.jalnelix.android.wdb.webview.H5Report;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.WDBWebCreator;
import com.jalnelix.android.wdb.webview.bean.WebLoginCallbackInfo;
import com.jalnelix.android.wdb.webview.interfaces.WDBWebViewDelegate;
import com.jalnelix.android.wdb.webview.processor.FeedbackH5Processor;
import com.jalnelix.android.wdb.webview.processor.UrlInterceptorProcessor;
import com.jalnelix.android.wdb.webview.util.UrlUtils;
import com.jalnelix.android.wdb.webview.util.WebViewBlankMonitor;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.configcenter.ConfigCenter;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.WDWebCreator;
import com.qualator.lib.webview.external.listener.ILoadListenerV2;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import webview.cache.WebCacheManager;

/**
 * Exported load listener. Construct it with a context, a WebView or a delegate, and call bind()
 * before any event if redirect lookup and font injection are wanted.
 */
@Export
public class AbsLoadListener implements ILoadListenerV2 {

    private static final Logger logger = LogUtil.getLogger();

    /**
     * handleFinishedEvent casts this to Activity when it decides to close the page, so in that
     * path the context must be an Activity.
     */
    private Context mContext;
    // 系统WebView对象
    public WebView systemWebView;
    /**
     * Public flag, cleared to false at the start of every page load.
     */
    public boolean isBlock = true; // 拦截标志位
    /**
     * Set by onPageStarted and compared with the finished URL. When it is empty, the redirect
     * decision comes from the creator's recorded request instead.
     */
    private String mStartUrl; // 收到请求的网址
    private WDWebCreator creator;
    /**
     * Loaded lazily by isOSlink. A null result (the config read threw) is retried on the next
     * call, while an empty array is cached and never reloaded.
     */
    private String[] mBlockSchemeList;
    /**
     * Copy of the last shouldOverrideUrlLoading result, so true means the last navigation was
     * routed away from the page.
     */
    private boolean isJumpToNative = false; // 自动关闭拦截到本地页面
    /**
     * Starts true so the Activity is never auto-closed before any navigation has been checked;
     * each override sets it to the negation of judgeUserJump.
     */
    private boolean isUserJump = true;

    public AbsLoadListener(Context context) {
        this.mContext = context;
    }

    /**
     * Only this constructor and the delegate one fill systemWebView, which every X5-null fallback
     * path depends on.
     */
    public AbsLoadListener(WebView webView) {
        this.systemWebView = webView;
        this.mContext = webView.getContext();
    }

    /**
     * The context comes from the delegate's main web view, while systemWebView is set only when
     * the delegate has one, so it may stay null.
     */
    public AbsLoadListener(WDBWebViewDelegate delegate) {
        this.mContext = delegate.getWebView().getContext();
        if (delegate.getSystemWebView() != null) {
            this.systemWebView = delegate.getSystemWebView();
        }
    }

    /**
     * Without a bound creator, judgeRedirectOfficial always returns false and handleFontInject
     * does nothing.
     */
    public void bind(WDBWebCreator wdbWebCreator) {
        creator = wdbWebCreator;
    }

    /**
     * 黑名单列表
     */
    private String[] getBlackList() {
        try {
            String schemeList = com.fenvolin.qualator.buyer.appconfig.ConfigUtil.getConfig("whiteP").optString("list");
            if (!TextUtils.isEmpty(schemeList)) {
                return schemeList.split(";");
            } else {
                return new String[]{};
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs before onPageFinished for a load and resets the state that the finish handler compares
     * against.
     */
    @Override
    public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {
        logger.d("onPageStarted:" + url);
        WebViewBlankMonitor.getInstance().setLastRequestUrl(url);
        isBlock = false;
        mStartUrl = url;
    }

    @Override
    public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) {
        logger.d("onPageFinished:" + url);
        // An empty URL skips both the redirect check and the font injection.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        handleFinishedEvent(view, systemWebView, url);
        handleFontInject(view ,systemWebView);
    }

    private void handleFinishedEvent(com.tencent.smtt.sdk.WebView view, WebView webView, String url) {
        boolean isRedirectOfficeUrl = false; // 当前url是否为跳转后的页面
        if (TextUtils.isEmpty(mStartUrl)) {
            isRedirectOfficeUrl = judgeRedirectOfficial(url);
        } else if (!url.contains(mStartUrl) && !mStartUrl.contains(url)) {
            // 当前url与开始加载的url互不包含
            isRedirectOfficeUrl = true;
        }

        if (view != null) {
            if (isRedirectOfficeUrl && !view.canGoBack() && isJumpToNative && !isUserJump) {
                final Activity activity = (Activity) mContext;
                // The close is delayed 500 ms, and the Activity is captured now, so it finishes
                // even if mContext changes meanwhile.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 500);
            }
        }else {
            // Same rule applied to the system WebView when no X5 view was passed.
            if (webView != null && isRedirectOfficeUrl && !webView.canGoBack()
                    && isJumpToNative && !isUserJump) {
                final Activity activity = (Activity) mContext;
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 500);
            }
        }

    }

    // 判断当前url是否是之前发生过的跳转
    private boolean judgeRedirectOfficial(String url) {
        // Returns false when no creator is bound or no request was recorded for this exact URL.
        if (creator == null) {
            return false;
        }
        WebResourceRequest request = creator.getRequestDetail(url);
        if (request == null) {
            return false;
        }
        return request.isRedirect();
    }

    /**
     * Runs only when the bound creator's request interceptor is a FontRequestInterceptor. Both
     * scripts append a style defining a font face and set the body font, and because the second
     * runs last the body ends up on the medium family.
     */
    private void handleFontInject(com.tencent.smtt.sdk.WebView view ,WebView webView) {
        if (creator != null && creator.getRequestInterceptor() instanceof FontRequestInterceptor) {
            if (view != null) {
                view.loadUrl("javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:wdzh_chinese;src:url('**injection**/WDZHchinese_Normal.otf');}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"wdzh_chinese\";}()");
                view.loadUrl("javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:wdzh_chinese_medium;src:url('**injection**/WDZHchinese_Medium.otf');font-weight:700}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"wdzh_chinese_medium\";}()");
            } else if (webView != null){
                webView.loadUrl("javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:wdzh_chinese;src:url('**injection**/WDZHchinese_Normal.otf');}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"wdzh_chinese\";}()");
                webView.loadUrl("javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:wdzh_chinese_medium;src:url('**injection**/WDZHchinese_Medium.otf');font-weight:700}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"wdzh_chinese_medium\";}()");
            }
        }
    }

    @Override
    public void onReceivedTitle(com.tencent.smtt.sdk.WebView view, String title) {

    }

    /**
     * Returns true when the hit test type is UNKNOWN_TYPE. For the X5 view, a null hit test result
     * also counts as a known type and gives false.
     */
    private boolean judgeUserJump(com.tencent.smtt.sdk.WebView webView) {
        if (webView != null) {
            if (webView.getHitTestResult() == null || webView.getHitTestResult().getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            return true;
        }else if (systemWebView != null) {
            if (systemWebView.getHitTestResult().getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view,
                                            final String url) {

        // The order of the checks below matters: the first check that consumes the URL returns
        // true and stops the rest.
        logger.d("start url：" + url);

        // URLs matching a configured prefix open through ACTION_VIEW and are consumed even if
        // startActivity throws.
        if (isThreeAppWhiteOpenUrlName(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // The splash scheme closes an Activity host and returns false; for a non-Activity context
        // it falls through to the later checks.
        if (url.startsWith("weidianbuyer://wdb/splash")) {
            if (mContext != null && mContext instanceof Activity) {
                ((Activity)mContext).finish();
                return false;
            }
        }

        // Computed before any later check returns, so isUserJump also reflects navigations that
        // are consumed further down.
        isUserJump = !judgeUserJump(view);

        // The X5 view's context is preferred over the stored one for all later launches.
        Context context = mContext;
        if (view != null){
            context = view.getContext();
        }

        if (isOSlink(context, url)) {
            return true;
        }

        // about:blank is consumed, so it is never loaded.
        if ("about:blank".equals(url)) {
            return true;
        }

        // 微店APP的自定义Scheme
        if (SchemePreprocessor.isJalnelixAppScheme(context, url)) {
            return true;
        }

        // Command URLs must contain both "kdssgtb" and "type"; if processWithinChain does not
        // consume the URL, routing continues.
        boolean isWithinChain = (url.contains("kdssgtb") && url.contains("type"));
        if (isWithinChain) {
            if (processWithinChain(view, url)) {
                return true;
            }
        }

        // Consumed only when the user is not logged in; a logged-in user's URL goes on to normal
        // routing.
        boolean isHZ = url.contains("forcelogin=true");
        if (isHZ) {
            if (processForceLogin(view, url))
                return true;
        }

        // The referrer passed with the route is the current page URL, or "" when there is no web
        // view.
        Bundle bundle = new Bundle();
        bundle.putString("referrer", getUrlWrap(view));
        logger.d("before pending, url is " + url);
        // Only the routed URL loses spider_token; the original url is still used for the
        // interceptor check, the report and the page args.
        String pendingUrl = getPendingUrl(url);
        logger.d("after pending, url is " + pendingUrl);
        // http and https URLs are routed with disallowLoopback() and other schemes without it.
        // Nav's boolean result becomes the intercept decision.
        boolean isIntercept = isNetworkUri(Uri.parse(pendingUrl)) ?
                Nav.from(context).disallowLoopback().withExtras(bundle).toUri(pendingUrl)
                : Nav.from(context).withExtras(bundle).toUri(pendingUrl);

        // A routed URL can still be let through to the web view when UrlInterceptorProcessor says
        // it should not be intercepted.
        if (isIntercept){
            Uri uri = Uri.parse(url);
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                isIntercept = UrlInterceptorProcessor.isIntercept(uri);
            }
        }

        // Feedback pages are always consumed, even after a veto above.
        if (FeedbackH5Processor.isFeedbackH5(url)){
            isIntercept = true;
        }

        if (isIntercept) {
            // 微店原生页面跳转埋点与上报
            sendH5Report(getUrlWrap(view),url);
        }
        // 切换 PV
        updateWebViewPageName(getUrlWrap(view));

        // 更新页面参数
        updateWebViewPageArgs(url);

        // Saved for the next onPageFinished, where it gates the automatic close.
        isJumpToNative = isIntercept;
        return isIntercept;

    }

    private boolean isThreeAppWhiteOpenUrlName(String url) {
        JSONArray array = ConfigCenter.getInstance().getConfigSync("threeAppOpenWhiteList", JSONArray.class);
        if (array == null || array.size() == 0) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            String urlName = array.getString(i);
            if (url.startsWith(urlName)) {
                return true;
            }
        }

        return false;
    }


    private String getPendingUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);

        if (!uri.isOpaque() && !TextUtils.isEmpty(uri.getQueryParameter("spider_token"))) {
             uri = removeParam(uri, "spider_token");
        }

        return uri.toString();
    }


    /**
     * Rebuilds the query from a HashMap, so the order of the remaining parameters is not kept. A
     * repeated key keeps only its first value, and values are re-encoded by appendQueryParameter.
     */
    private Uri removeParam(Uri uri, String... params) {
        if (uri == null) {
            return uri;
        }
        Set<String> keys = uri.getQueryParameterNames();

        Map<String, String> queryMap = new HashMap<>();
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            if (value == null) continue;
            queryMap.put(key, uri.getQueryParameter(key));
        }

        for (String key : params) {
            queryMap.remove(key);
        }

        Uri.Builder builder = uri.buildUpon();
        // Clearing before appending keeps the removed keys from surviving in the original query
        // string.
        builder.clearQuery();

        for (Map.Entry<String, String> entry : queryMap.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build();
    }

    /**
     * The comparison is case-sensitive, so a scheme written "HTTP" is not treated as a network
     * URI.
     */
    private static boolean isNetworkUri(Uri uri) {
        String scheme = getSchemeOrNull(uri);
        return "https".equals(scheme) || "http".equals(scheme);
    }

    private static String getSchemeOrNull(Uri uri) {
        return uri == null ? null : uri.getScheme();
    }


    /**
     * Looks up the cookie "__spider__token_" plus the token, URL-decodes it, and reads its
     * "cur_page_args" object into analytics page properties. Any failure, including a non-object
     * value, is caught and leaves the properties unchanged.
     */
    private void updateWebViewPageArgs(String url) {
        try {
            // 1. 网页侧添加了 spider token
            Uri uri = Uri.parse(url);
            String spidertoken = uri.getQueryParameter("spider_token");
            if (TextUtils.isEmpty(spidertoken)) {
                return;
            }

            // 2. 找到 spider token 请求的结果
            HashMap<String, String> cookieMap = WebViewUtil.getCookies(url);
            if (cookieMap == null || cookieMap.isEmpty()) {
                return;
            }

            String spider = cookieMap.get("__spider__token_" + spidertoken);
            if (TextUtils.isEmpty(spider)) {
                return;
            }

            // 3. 读取当前页面的 args
            spider = URLDecoder.decode(spider.replaceAll("prev","cur"), "utf-8");
            HashMap<String, Object> currentMap = FastJsonUtil.fromJson(spider, new TypeReference<HashMap<String, Object>>(){});
            JSONObject currentObject = new JSONObject(currentMap);
            JSONObject args = (JSONObject) currentObject.get("cur_page_args");

            // 4. 更新页面参数
            if (args != null) {
                Map<String, Object> argsMap = JSON.parseObject(JSON.toJSONString(args), Map.class);
                WDUT.updatePageProperties(argsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWebViewPageName(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                String path = uri.getPath();
                if (mContext != null && mContext instanceof Activity) {
                    WDUT.updatePageName((Activity)mContext, String.format("wdbuyerh5_%s%s", host, path));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendH5Report(String fromUrl ,String toUrl) {
        String finalUrl = toUrl;
        // For the app's webview route, the reported target is the decoded inner "url" parameter
        // rather than the route itself.
        if (!TextUtils.isEmpty(toUrl) && toUrl.startsWith("weidianbuyer://wdb/webview")
                && Uri.parse(toUrl).getQueryParameter("url") != null) {
            try {
                finalUrl = URLDecoder.decode(Uri.parse(finalUrl).getQueryParameter("url"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        try {
            // The report is skipped when the target has no spider_token; if that check throws, the
            // report is still sent.
            if (TextUtils.isEmpty(Uri.parse(finalUrl).getQueryParameter("spider_token"))) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The report runs on ThreadExecutors, off the calling thread.
        ThreadExecutors.execute(new H5Report(mContext,fromUrl ,finalUrl));

    }

    /**
     * 判断该url是否是指向WebView页面
     */
    private boolean isJumpToWebViewActivity(Context context, String url) {
        Intent intent = Nav.from(context).getIntent(url);
        if (intent != null) {
            ComponentName component = intent.getComponent();
            String pkgName = component.getPackageName();
            String cls = component.getClassName();
            String appPkgName = context.getPackageName();
            if ((appPkgName != null && pkgName != null && pkgName.startsWith(appPkgName))
                    && (cls != null && cls.startsWith(appPkgName) && cls.endsWith(".WebViewActivity"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 命中黑名单的链接交由系统打开
     */
    private boolean isOSlink(Context context, String url) {
        if (mBlockSchemeList == null) {
            mBlockSchemeList = getBlackList();
        }
        if (mBlockSchemeList != null) {
            for (int i = 0; i < mBlockSchemeList.length; i++) {
                if (url.startsWith(mBlockSchemeList[i])) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (WebViewUtil.isIntentAvailable(context, intent)) {
                            context.startActivity(intent);
                        }
                        return true;
                    } catch (Exception e) {

                    }
                }
            }
        }
        return false;
    }

    /**
     * 强制判断登录
     */
    private boolean processForceLogin(com.tencent.smtt.sdk.WebView view, String url) {
        // Prefers the X5 view's context, the same way shouldOverrideUrlLoading does.
        Context context = mContext;
        if (view != null) {
            context = view.getContext();
        }
        if (!AuthorityManager.isLogin(context)) {
            // The original URL and channel "HZ" are handed to checkLogin, and the web view does
            // not load it.
            WebLoginCallbackInfo info = new WebLoginCallbackInfo();
            info.url = url;
            info.channel = "HZ";
            WebViewUtil.checkLogin(context, info);
            return true;
        }

        return false;
    }

    /**
     * 执行链认处理
     */
    private boolean processWithinChain(com.tencent.smtt.sdk.WebView webview, String url) {
        // Every value is decoded with RouteUtils.decodeStr, and the raw URL is added as "startUrl"
        // for the fallback jump. A URL with no parameters is not consumed.
        Map<String, String> params = UrlUtils.parseParamsFromUrl(url);
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                params.put(key, RouteUtils.decodeStr(params.get(key)));
            }
            params.put("startUrl", url);
            String type = params.get("type");
            Context context = mContext;
            if (webview != null){
                context = webview.getContext();
            }
            return onWithinChain(context,webview, type, params);
        }
        return false;
    }

    /**
     * Dispatches on the "type" value compared as text, so "52" copies "content", "69" runs a JS
     * function, "415" clears the web cache and "420" copies "id" and offers WeChat. Any other type
     * falls back to JumpUtil with startUrl.
     */
    public boolean onWithinChain(Context context, com.tencent.smtt.sdk.WebView webview, String type, Map<String, String> params) {

        if (params == null || params.size() == 0) {
            return false;
        }
        if (String.valueOf(52).equals(type)) {// 复制内容
            AppUtil.copyToClipboard(params.get("content"));
            return true;
        } else if (String.valueOf(69).equals(type)) {// 触发js
            String func = params.get("func");
            if (!TextUtils.isEmpty(func)) {
                // For example, func "cb" produces "javascript: cb('<package name>');", with the
                // context's package name as the only argument.
                loadWrap(webview,"javascript: " + func + "('" + context.getPackageName() + "');");
            }
            return true;
        } else if (String.valueOf(415).equals(type)) {// 清除webview缓存
            WebCacheManager.getInstance().clearAll();
            return true;
        } else if (String.valueOf(420).equals(type)) {// 复制微信号并跳转
            copyToClipboardAndToWx(context, params.get("id"));
            return true;
        }
        return JumpUtil.isJumpToApp(context, params.get("startUrl"),
                2, null);
    }

    /**
     * Targets the X5 view first, then the system view, and does nothing when neither exists.
     */
    private void loadWrap(com.tencent.smtt.sdk.WebView webView, String url) {
        if (webView != null) {
            webView.loadUrl(url);
        } else if (systemWebView != null) {
            systemWebView.loadUrl(url);
        }
    }

    /**
     * Returns "" rather than null when no view exists; shouldOverrideUrlLoading uses this as the
     * referrer and as the page-name source.
     */
    private String getUrlWrap(com.tencent.smtt.sdk.WebView view) {
        if (view != null) {
            return view.getUrl();
        }
        if (systemWebView != null) {
            return systemWebView.getUrl();
        }
        return "";
    }

    /**
     * 复制到剪贴板并提示去微信
     */
    private void copyToClipboardAndToWx(final Context context, String weiXin) {
        // 复制到剪贴板
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no dialog is shown.
        if (clipboard == null) {
            return;
        }
        PrivacyProxyCall.Proxy.setPrimaryClip(clipboard, ClipData.newPlainText(null, weiXin));
        // The dialog appears after the copy, and its button opens WeChat only if WeChat is
        // installed; otherwise a toast is shown.
        CommonDialog.newInstance()
                .setTitleTextById(context, R.string.wdb_webview_seller_towx_title)
                .setCommonButtonText("去微信")
                .setBodyTextById(context, R.string.wdb_webview_seller_towx_msg)
                .setCommonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
                        if (!api.isWXAppInstalled()) {
                            ToastManager.appDefaultToast(context, context.getString(R.string.wdb_webview_no_weixin));
                        } else {
                            // The click event is recorded only when WeChat is actually opened.
                            WDUT.commitClickEvent("dzbj_weixin");
                            api.openWXApp();
                        }
                    }
                }).showDialog(context);


    }

    /**
     * No-op callbacks: history updates, title changes, progress and geolocation prompts are
     * ignored.
     */
    @Override
    public void doUpdateVisitedHistory() {
        // 空实现
    }

    /**
     * Returning false leaves console messages to the default handling.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void onProgressChanged(com.tencent.smtt.sdk.WebView view, int newProgress) {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {

    }

}
