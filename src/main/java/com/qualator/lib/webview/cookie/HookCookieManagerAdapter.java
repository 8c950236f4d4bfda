/*
 * Stands in for the system CookieManager. Once WDWebX5 reports that its init has finished, calls
 * are mirrored onto the X5 SDK cookie manager, and they are also forwarded to the wrapped original
 * manager when one was given. Most writes and removals reach both stores. getCookie and hasCookies
 * prefer X5, while the accept flags are read from the original alone. Calls that need API 21 are
 * passed to the original only on Lollipop or later. The protected hooks reach the original's
 * non-public methods by reflection and return quietly on failure. ValueCallbackWrapper adapts a
 * platform callback to the X5 callback type.
 */
package com.qualator.lib.webview.cookie;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.qualator.lib.webview.WDWebX5;

import java.lang.reflect.Method;

/**
 *
 * 为hook cookieManager 添加容错 1. sdk 版本 2.私有方法不存在
 *
 */

public class HookCookieManagerAdapter extends CookieManager {

    private static final String TAG = "HookCookieManager";

    /**
     * The system manager being wrapped. Null is tolerated everywhere and leaves each call to X5
     * alone or to a false or empty result.
     */
    private CookieManager mOriginCookieManager;

    public HookCookieManagerAdapter(CookieManager originCookieManager) {
        this.mOriginCookieManager = originCookieManager;
    }

    @Override
    public void setAcceptCookie(boolean accept) {
        // The X5 side is touched only after its init has finished, so calls made earlier reach
        // only the original manager.
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().setAcceptCookie(accept);
        }
        if (mOriginCookieManager != null) {
            mOriginCookieManager.setAcceptCookie(accept);
        }
    }

    @Override
    public boolean acceptCookie() {
        // The answer comes from the original manager alone; the X5 setting is not consulted.
        if (mOriginCookieManager != null) {
            return mOriginCookieManager.acceptCookie();
        } else {
            return false;
        }
    }

    @Override
    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        // This call exists only from API 21. Below that it is ignored, and X5 is never told about
        // it at any level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mOriginCookieManager != null) {
                mOriginCookieManager.setAcceptThirdPartyCookies(webView, accept);
            }
        }
    }

    @Override
    public boolean acceptThirdPartyCookies(WebView webView) {
        // Below API 21, or without an original manager, this reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mOriginCookieManager != null) {
                return mOriginCookieManager.acceptThirdPartyCookies(webView);
            }
        }
        return false;
    }

    @Override
    public void setCookie(String url, String value) {
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().setCookie(url, value);
        }
        if (mOriginCookieManager != null) {
            mOriginCookieManager.setCookie(url, value);
        }
        // This is logged at error level on every call, even when neither store was written.
        Log.e(TAG, "setCookie from hook cookieManagerAdapter");
    }

    @Override
    public void setCookie(String url, String value, ValueCallback<Boolean> valueCallback) {
        // Writes go to both stores; valueCallback is answered by X5 once its init finished, else
        // by the system manager.
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().setCookie(url, value, new ValueCallbackWrapper(valueCallback));
        }
        if (mOriginCookieManager != null) {
            // Passing null here keeps the caller's callback from being answered by both stores.
            mOriginCookieManager.setCookie(url, value, WDWebX5.getInstance().isX5FinishInit() ? null : valueCallback);
        }
        Log.e(TAG, "setCookie from hook cookieManagerAdapter");
    }

    @Override
    public String getCookie(String url) {
        if(WDWebX5.getInstance().isX5FinishInit()){
            String x5Cookie = com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(url);
            // An empty X5 result counts as a miss, so a cookie set only in the original store is
            // still found. If X5 has any cookies for the URL, the original's cookies are not
            // merged in.
            if(!TextUtils.isEmpty(x5Cookie)){
                return x5Cookie;
            }
        }
        if (mOriginCookieManager != null) {
            return mOriginCookieManager.getCookie(url);
        }
        // Reached only when X5 gave nothing and there is no original manager; the empty string is
        // returned, not null.
        Log.e(TAG, "getCookie from hook cookieManagerAdapter");
        return "";
    }

    public String getCookie(String url, boolean privateBrowsing) {
        // 目前不处理隐私浏览等设置的cookie,和上述一样
        return getCookie(url);
    }

    @Override
    public void removeSessionCookie() {
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().removeSessionCookie();
        }
        if (mOriginCookieManager != null) {
            mOriginCookieManager.removeSessionCookie();
        }
    }

    @Override
    public void removeSessionCookies(ValueCallback<Boolean> valueCallback) {
        if(WDWebX5.getInstance().isX5FinishInit()){
            // Unlike setCookie, the caller's callback is handed to both stores here, so it may
            // receive one result from each.
            com.tencent.smtt.sdk.CookieManager.getInstance().removeSessionCookies(new ValueCallbackWrapper(valueCallback));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mOriginCookieManager != null) {
                mOriginCookieManager.removeSessionCookies(valueCallback);
            }
        }
    }

    @Override
    public void removeAllCookie() {
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookie();
        }
        if (mOriginCookieManager != null) {
            mOriginCookieManager.removeAllCookie();
        }
    }

    @Override
    public void removeAllCookies(ValueCallback<Boolean> valueCallback) {
        if(WDWebX5.getInstance().isX5FinishInit()){
            // Follows the same rule as removeSessionCookies: with X5 ready and API 21 or higher,
            // both stores may answer the callback.
            com.tencent.smtt.sdk.CookieManager.getInstance().removeAllCookies(new ValueCallbackWrapper(valueCallback));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mOriginCookieManager != null) {
                mOriginCookieManager.removeAllCookies(valueCallback);
            }
        }
    }

    @Override
    public boolean hasCookies() {
        if(WDWebX5.getInstance().isX5FinishInit()){
            // Once X5 is ready its answer is final, even false; the original manager is asked only
            // before that.
            return com.tencent.smtt.sdk.CookieManager.getInstance().hasCookies();
        }
        if (mOriginCookieManager != null) {
            return mOriginCookieManager.hasCookies();
        }
        return false;
    }

    public boolean hasCookies(boolean privateBrowsing) {
        return hasCookies();
    }

    @Override
    public void removeExpiredCookie() {
        if(WDWebX5.getInstance().isX5FinishInit()){
            // The X5 branch goes through WDCookieManager rather than calling the X5 manager
            // directly.
            WDCookieManager.getInstance().removeExpiredCookie();
        }
        if (mOriginCookieManager != null) {
            mOriginCookieManager.removeExpiredCookie();
        }
    }

    @Override
    public void flush() {
        if(WDWebX5.getInstance().isX5FinishInit()){
            com.tencent.smtt.sdk.CookieManager.getInstance().flush();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mOriginCookieManager != null) {
                mOriginCookieManager.flush();
            }
        }
    }

    /**
     * getDeclaredMethod looks only at the original's runtime class, so a method declared on a
     * superclass is not found and false is returned.
     */
    protected boolean allowFileSchemeCookiesImpl() {
        if (mOriginCookieManager == null) {
            return false;
        }
        Boolean allow = false;
        try {
            // The method is protected, so it is looked up among the declared ones. Any reflection
            // failure is logged and leaves false.
            Method method = mOriginCookieManager.getClass().getDeclaredMethod(
                    "allowFileSchemeCookiesImpl");
            method.setAccessible(true);
            allow = (Boolean) method.invoke(mOriginCookieManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allow;
    }

    protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
        if (mOriginCookieManager == null) {
            return;
        }
        try {
            // Uses the same reflection pattern as above; on failure the exception is printed and
            // nothing else happens.
            Method method = mOriginCookieManager.getClass().getDeclaredMethod(
                    "setAcceptFileSchemeCookiesImpl", boolean.class);
            method.setAccessible(true);
            method.invoke(mOriginCookieManager, accept);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void flushCookieStore() {
        if (mOriginCookieManager == null) {
            return;
        }
        try {
            // Unlike the two methods above, this uses getMethod, which finds only public methods
            // but also searches superclasses.
            Method method = mOriginCookieManager.getClass().getMethod(
                    "flushCookieStore");
            method.setAccessible(true);
            method.invoke(mOriginCookieManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a non-static inner class, so each wrapper keeps a reference to the adapter that
     * created it.
     */
    public class ValueCallbackWrapper implements com.tencent.smtt.sdk.ValueCallback<Boolean>{

        private ValueCallback<Boolean> callback;

        @Override
        public void onReceiveValue(Boolean value) {
            notifyResult(value);
        }

        public ValueCallbackWrapper(ValueCallback<Boolean> callback) {
            this.callback = callback;
        }

        public void notifyResult(Boolean result){
            // A null platform callback is allowed; the X5 result is then dropped.
            if(callback != null){
                callback.onReceiveValue(result);
            }
        }
    }
}
