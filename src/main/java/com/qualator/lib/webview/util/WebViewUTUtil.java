/*
 * Builds analytics events about WebView behaviour and sends them through WDUT.trackEvent, each one
 * under its own fixed event id. reportCookieIssue reads the login token and uid from CookieUtil
 * and gets each cookie store's cookie string for the URL's domain. It records what it finds for
 * each store in one shared args map, and the loss flag it reports follows whichever WebView type
 * WDWebX5 says is current. The other methods send console errors, debug-only warnings, and the X5
 * SDK and WebView creation maps, copying the caller's map into the event arguments.
 */
package com.qualator.lib.webview.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.qualator.lib.webview.ITbsTraceCallback;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.cookie.CookieUtil;
import com.qualator.lib.webview.cookie.WDCookieManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 告警Tag
 */

public class WebViewUTUtil {

    /**
     * Event ids passed to UTEventInfo; each report method uses exactly one of them.
     */
    private final static int X5_SDK_INIT = 3501;
    private final static int WEBVIEW_CREATE = 3502;
    private final static int COOKIE_LOSE_EVENT_ID = 3504;
    private final static int WEBVIEW_CONSOLE_MESSAGE = 3510;

    /**
     * CookieChecker：上报登陆过程中cookie设置过程中的丢弃问题
     */
    public static void reportCookieIssue(Context context, String url) {
        // Runs only for logged-in users and for URLs that match the fixed login-domain regex in
        // WDUrlCheck.
        if (!CookieUtil.isLogin() || !WDUrlCheck.isQualatorUrl(url)) {
            return;
        }
        String domain = WDWebUtils.getDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return;
        }

        String loginToken = CookieUtil.getLoginToken();
        String loginUid =  CookieUtil.getLoginUID();
        // Without both values there is nothing to compare the stored cookies against, so no event
        // is sent.
        if (TextUtils.isEmpty(loginToken) || TextUtils.isEmpty(loginUid)) {
            return;
        }

        // Below Lollipop, a CookieSyncManager is created before the cookies are read, for both the
        // system and the X5 stacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            com.tencent.smtt.sdk.CookieSyncManager.createInstance(context);
        }
        String cookieSys = CookieManager.getInstance().getCookie(domain);
        String cookieX5 = WDCookieManager.getInstance().getCookie(domain);
        //记录当次使用的Cookie状态
        WDWebX5.WebViewType webViewType = WDWebX5.getInstance().getCurrentWebViewType();
        HashMap<String, Object> args = new HashMap<String, Object>();

        // Both stores are always checked, and each writes prefixed keys such as x5_token and
        // sys_token into the same map, so the event carries both results.
        boolean isX5Lose = checkCookieLose("x5", cookieX5, loginToken, loginUid, args);
        boolean isSysLose = checkCookieLose("sys", cookieSys, loginToken, loginUid, args);

        //本次cookie是否丢失
        boolean isLose = false;
        // For any other WebView type, isLose stays false even when a store has lost cookies.
        if (webViewType == WDWebX5.WebViewType.TBS_X5) {
            isLose = isX5Lose;
        }else if (webViewType == WDWebX5.WebViewType.SYSTEM) {
            isLose = isSysLose;
        }
        // arg1 is the current WebView type, arg2 the full URL and arg3 the loss flag as true or
        // false.
        sendCookieUT(webViewType.toString(), url, isLose, args);
    }


    /**
     * @param prefix webview类型
     * @return true=该webview的cookie有丢失, false=该webview的cookie没有丢失
     */
    private static boolean checkCookieLose(String prefix, String cookies, String token, String uid, HashMap<String, Object> dataMap) {
        // For each cookie it writes 1 when the cookie is found and correct, 0 when its name is
        // absent, and -1 when the name is present but the expected value is not; any 0 or -1 makes
        // the result true.
        boolean anyLose = false;
        final String KEY_LOGIN_WEBVIEW = String.format("%s_login", prefix);
        final String KEY_TOKEN_WEBVIEW = String.format("%s_token", prefix);
        final String KEY_UID_WEBVIEW = String.format("%s_uid", prefix);
        final String NOT_FOUND = "0";
        final String RIGHT = "1";
        final String VALUE_MISMATCH = "-1";
        // An empty or null cookie string counts as lost but adds no keys, so that store's entries
        // are missing from the map.
        if (!TextUtils.isEmpty(cookies)) {
            if (!cookies.contains("is_login")) {
                dataMap.put(KEY_LOGIN_WEBVIEW, NOT_FOUND);
                anyLose = true;
            } else {
                dataMap.put(KEY_LOGIN_WEBVIEW, RIGHT);
            }

            if (!cookies.contains("login_token")) {
                dataMap.put(KEY_TOKEN_WEBVIEW, NOT_FOUND);
                anyLose = true;
            } else {
                // Value checks are plain substring tests on the whole cookie string: a token abc
                // passes if abc appears anywhere in it.
                if (cookies.contains(token)) {
                    dataMap.put(KEY_TOKEN_WEBVIEW, RIGHT);
                } else {
                    dataMap.put(KEY_TOKEN_WEBVIEW, VALUE_MISMATCH);
                    anyLose = true;
                }
            }
            if(!cookies.contains("uid")){
                dataMap.put(KEY_UID_WEBVIEW, NOT_FOUND);
                anyLose = true;
            }else{
                if(cookies.contains(uid)){
                    dataMap.put(KEY_UID_WEBVIEW, RIGHT);
                }else{
                    dataMap.put(KEY_UID_WEBVIEW, VALUE_MISMATCH);
                    anyLose = true;
                }
            }
        } else {
            anyLose = true;
        }

        return anyLose;
    }

    private static void sendCookieUT(String webViewType, String url, boolean isLose, HashMap<String, Object> argsMap) {
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(COOKIE_LOSE_EVENT_ID).setArg1(webViewType).setArg2(url)
                .setArg3(String.valueOf(isLose)).setArgs(argsMap).build());
    }

    /**
     * WebView的onConsoleMessage()上报错误和warning信息
     *
     * @param pageUrl 当前页面的Url
     * @param msg     消息体
     */
    public static void reportWebViewConsoleMsg(String pageUrl, com.tencent.smtt.export.external.interfaces.ConsoleMessage msg) {
        if (null == msg) {
            return;
        }
        ConsoleMessage.MessageLevel msgLevel = msg.messageLevel();
        if (null == msgLevel) {
            return;
        }
        HashMap<String, Object> argsMap = new HashMap<String, Object>(3);
        // Only ERROR and WARNING levels are sent, and warnings only when WDUT reports a debug
        // build; all other levels return early.
        if (msgLevel == ConsoleMessage.MessageLevel.ERROR) {
            argsMap.put("message", msg.message());
            argsMap.put("lineNumber", msg.lineNumber());
            argsMap.put("sourceId", msg.sourceId());
        } else if (msgLevel == ConsoleMessage.MessageLevel.WARNING) {
            if (!WDUT.isDebug()) {
                return;
            }
            argsMap.put("message", msg.message());
            argsMap.put("lineNumber", msg.lineNumber());
            argsMap.put("sourceId", msg.sourceId());
        } else {
            return;
        }

        WDWebX5.WebViewType webViewType = WDWebX5.getInstance().getCurrentWebViewType();

        // arg1 is the level name, arg2 the page URL and arg3 the current WebView type.
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(WEBVIEW_CONSOLE_MESSAGE).setArg1(msgLevel.name()).setArg2(pageUrl)
                .setArg3(webViewType.toString()).setArgs(argsMap).build());
    }

    /**
     * X5 SDK加载的耗时上报
     *
     * @param params X5 SDK初始化信息
     */
    public static void reportX5SDK(Map<String, String> params) {
        // params must not be null; all of its entries become event args, and three known keys also
        // fill arg1 to arg3, which are null when the key is absent.
        Map<String, Object> argsMap = new HashMap<String, Object>(params.size());
        argsMap.putAll(params);
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(X5_SDK_INIT)
                .setArg1(params.get("tbs_init_result"))
                .setArg2(params.get("tbs_init_time"))
                .setArg3(params.get("tbs_init_launch_option"))
                .setArgs(argsMap)
                .build());
    }

    /**
     * WebView实例创建耗时上报.
     */
    public static void reportWebViewCreate(Map<String, String> params) {
        // 将info新增的字段信息传递给其它埋点
        ITbsTraceCallback tbsTraceCallback = WDWebX5.getInstance().getTbsTraceCallback();
        // When a trace callback is set, it gets the same params map before the event is built.
        if (null != tbsTraceCallback) {
            tbsTraceCallback.traceWebView(params);
        }
        Map<String, Object> argsMap = new HashMap<String, Object>(params.size());
        argsMap.putAll(params);
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(WEBVIEW_CREATE)
                .setArg1(params.get("tbs_webview_core"))
                .setArg2(params.get("webview_init_time"))
                .setArg3(params.get("webview_first_create"))
                .setArgs(argsMap)
                .build());
        // Logs the whole argument map at error level on every call.
        Log.e("WebViewUTUtil", argsMap.toString());
    }
}
