/*
 * Reads the platform's WebView provider through WebViewFactory's private getProvider and replaces
 * its static sProviderInstance with a proxy built by ProxyWebViewFactoryProviderHandler. The proxy
 * wraps the original provider and the platform CookieManager captured earlier, with needHook
 * passed along. Any reflection failure leaves the provider unchanged. It is reported to the trace
 * callback, when one is set, as the exception class name and stack text.
 */
package com.qualator.lib.webview.cookie;

import android.webkit.CookieManager;

import com.qualator.lib.webview.ITbsTraceCallback;
import com.qualator.lib.webview.WDWebX5;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WDWebViewHook {

    /**
     * Captured when the class is first loaded, which is before hookCookieManager can replace the
     * provider.
     */
    private static final CookieManager mOldCookieManager = CookieManager.getInstance();

    public static void hookCookieManager(boolean needHook) {
        ITbsTraceCallback traceCallback = WDWebX5.getInstance().getTbsTraceCallback();
        Map<String, String> tbsTraceMap = new HashMap<>();

        try {
            Class<?> cl = Class.forName("android.webkit.WebViewFactory");
            Method method = cl.getDeclaredMethod("getProvider");
            method.setAccessible(true);
            //系统返回的对象
            Object factoryProvider = method.invoke(null);

            ProxyWebViewFactoryProviderHandler invocationHandler = new ProxyWebViewFactoryProviderHandler(factoryProvider, mOldCookieManager, needHook);
            Field field = cl.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            field.set(null, invocationHandler.getProxy());
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder builder = new StringBuilder();
            for (StackTraceElement element : e.getStackTrace()) {
                builder.append(element.toString() + "\n");
            }

            // The map is sent only on failure; success reports nothing.
            tbsTraceMap.put("exception", e.getClass().getName());
            tbsTraceMap.put("stack", builder.toString());
            if (traceCallback != null) {
                traceCallback.traceCookieHook(tbsTraceMap);
            }
        }
    }
}
