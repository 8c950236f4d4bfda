/*
 * Mirrors cookie operations onto two WebView engines' cookie managers: the X5 SDK manager always,
 * and the platform android.webkit manager only while it is held. A lazily created singleton keeps
 * both in static fields. The constructor fills the platform one only if X5 reports finished init,
 * and each getInstance call drops it again whenever X5 is not finished. Every public method
 * therefore writes to X5 first, then to the platform manager only when it is non-null.
 */
package com.qualator.lib.webview.cookie;

import android.webkit.CookieManager;

import com.qualator.lib.webview.WDWebX5;

/**
 * 兼容sdk 和 各内核的cookie操作
 */
public class CookieManagerCompat {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CookieManagerCompat mInstance = null;
    private static CookieManager mSystemCookieManager;
    private static com.tencent.smtt.sdk.CookieManager mX5CookieManager;

    private CookieManagerCompat() {
        mX5CookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        if (WDWebX5.getInstance().isX5FinishInit()) {
            // 如果系统内核管理无法工作,仅仅保持x5的工作
            mSystemCookieManager = CookieManager.getInstance();
        }
    }

    public static CookieManagerCompat getInstance() {
        if (null == mInstance) {
            synchronized (CookieManagerCompat.class) {
                if (null == mInstance) {
                    mInstance = new CookieManagerCompat();
                }
            }
        }
        // Runs on every call, outside the lock; only the constructor assigns the platform manager,
        // so once cleared here it stays null while the class is loaded.
        if (!WDWebX5.getInstance().isX5FinishInit()) {
            // x5 未初始化完成时只操作 x5 的 cookie
            mSystemCookieManager = null;
        }
        return mInstance;
    }

    public void setAcceptCookie(boolean accept) {
        mX5CookieManager.setAcceptCookie(accept);
        if (null != mSystemCookieManager) {
            mSystemCookieManager.setAcceptCookie(accept);
        }
    }

    public void setCookie(String url, String value) {
        mX5CookieManager.setCookie(url, value);
        if (null != mSystemCookieManager) {
            mSystemCookieManager.setCookie(url, value);
        }
    }

    public void removeSessionCookie() {
        mX5CookieManager.removeSessionCookie();
        if (null != mSystemCookieManager) {
            mSystemCookieManager.removeSessionCookie();
        }
    }

    @SuppressWarnings("deprecation")
    public void removeAllCookie() {
        mX5CookieManager.removeAllCookie();
        if (null != mSystemCookieManager) {
            mSystemCookieManager.removeAllCookie();
        }
    }

    public void removeExpiredCookie() {
        mX5CookieManager.removeExpiredCookie();
        if (null != mSystemCookieManager) {
            mSystemCookieManager.removeExpiredCookie();
        }
    }

}
