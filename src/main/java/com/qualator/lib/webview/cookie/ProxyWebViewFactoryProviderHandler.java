/*
 * Builds a dynamic proxy around a WebView factory provider object. getCookieManager calls are
 * answered with a chosen CookieManager, and every other method is forwarded to the real provider.
 * When needHook is set, the answer is a lazily created HookCookieManagerAdapter wrapping the old
 * manager; otherwise it is the old manager itself. getProxy must be called to obtain the proxy,
 * and invoke then decides per call by method name.
 */
package com.qualator.lib.webview.cookie;

import android.os.Build;
import android.webkit.CookieManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hook WebViewFactoryProvider 来替换Cookiemanager, Webview 对应WebViewFactoryProvider
 */

public class ProxyWebViewFactoryProviderHandler implements InvocationHandler {

    private Object mTargetObject;
    private CookieManager mOldCookieManager;
    private HookCookieManagerAdapter mHookCookieManagerAdapter;
    /**
     * Fixed at construction; it selects between the adapter and the old manager.
     */
    private boolean mNeedHook = false;

    public ProxyWebViewFactoryProviderHandler(Object targetObject,
                                              CookieManager oldCookieManager,
                                              boolean needHook) {
        this.mTargetObject = targetObject;
        this.mOldCookieManager = oldCookieManager;
        this.mNeedHook = needHook;
        init();
    }

    private void init(){
        if (!mNeedHook) {
            return;
        }
    }

    public Object getProxy() {
        // getInterfaces lists only the interfaces declared directly on a class, so on API 26 and
        // later the proxy implements those declared by the target's superclass and uses its class
        // loader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Proxy.newProxyInstance(mTargetObject.getClass()
                            .getSuperclass().getClassLoader(),
                    mTargetObject.getClass().getSuperclass().getInterfaces(),
                    this);
        } else {
            return Proxy.newProxyInstance(mTargetObject.getClass()
                            .getClassLoader(),
                    mTargetObject.getClass().getInterfaces(),
                    this);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        Object result = null;
        // The match is by name alone, so any overload called getCookieManager is intercepted
        // regardless of its arguments.
        if (method.getName().equals("getCookieManager")) {
            result = getCookieManagerInternal();
        }
        // A null result, including an old manager that is null, falls back to the real provider's
        // method. Its exception is handed on unwrapped.
        if (result == null) {
            try {
                result = method.invoke(mTargetObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        return result;
    }

    private CookieManager getCookieManagerInternal() {
        if (mNeedHook) {
            return getHookCookieManager();
        } else {
            return getOldCookieManager();
        }
    }

    private CookieManager getHookCookieManager() {
        // Locking on the handler means concurrent first calls create only one adapter per handler.
        synchronized (this) {
            if (mHookCookieManagerAdapter == null) {
                CookieManager origin = getOldCookieManager();
                mHookCookieManagerAdapter = new HookCookieManagerAdapter(origin);
            }
        }
        return mHookCookieManagerAdapter;
    }

    private CookieManager getOldCookieManager() {
        return mOldCookieManager;
    }


}
