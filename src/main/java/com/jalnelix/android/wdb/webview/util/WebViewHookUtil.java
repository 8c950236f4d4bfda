/*
 * Changes which WebView package the platform's android.webkit.WebViewFactory uses, by reflection
 * into its hidden fields and methods. hookWebView reuses the provider already in
 * sProviderInstance, or builds one through the hidden provider class, and then passes it to
 * proxyWebViewDelegate. hookWebViewDelegate does the same for an existing provider but never
 * builds one. Below API 26 the provider's delegate is wrapped in a dynamic proxy whose
 * InterceptionHandler rewrites the package name given to getPackageId. From API 26 the factory's
 * sPackageInfo field is replaced instead. Outcomes go through reportHookIssue, which turns
 * key-value arguments into a logcat line and a tracking event.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.qualator.framework.annotation.Export;
import com.qualator.framework.hack.WebViewPathHelper;
import com.qualator.framework.install.HostRuntimeArgs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Export
public class WebViewHookUtil {
    /**
     * Used as the status code of every hook report, with the detail carried in the "status"
     * parameter.
     */
    private static final String EVENT_NAME = "WebViewHook";
    private static final String MODULE_NAME = "WebView";
    /**
     * Name of the delegate method whose package-name argument InterceptionHandler may replace.
     */
    private static final String GET_METHOD = "getPackageId";

    @SuppressWarnings("unchecked")
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);
            // The field is static, so it is read with a null receiver; a non-null value means the
            // provider exists and only its delegate needs swapping.
            Object sProviderInstance = sProviderInstanceField.get(null);
            if (sProviderInstance != null) {
                proxyWebViewDelegate(factoryClass, sProviderInstance);
                return;
            }

            Method staticFactory = null;
            // API 23 and later expose getProviderClass, API 22 exposes getFactoryClass, and older
            // releases return without any hooking.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                staticFactory = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                staticFactory = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                return;
            }

            staticFactory.setAccessible(true);
            // Invoked as a static method, so the receiver argument is ignored; the result is the
            // provider class to instantiate.
            Class<?> chromiumWebViewFactory = (Class<?>) staticFactory.invoke(factoryClass);

            Class<?> webViewDelegateClass = Class.forName("android.webkit.WebViewDelegate");
            // WebViewDelegate's no-argument constructor is not public, hence setAccessible before
            // creating the delegate handed to the provider.
            Constructor<?> declaredConstructor = webViewDelegateClass.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);

            Object chromiumProviderInstance = null;
            // Below API 26 the provider is built through a public constructor taking a
            // WebViewDelegate; from API 26 a static factory method is used instead.
            if (sdkInt < Build.VERSION_CODES.O) {
                Constructor<?> staticFactoryConstructor = chromiumWebViewFactory.getConstructor(webViewDelegateClass);
                if (staticFactoryConstructor != null) {
                    staticFactoryConstructor.setAccessible(true);
                    chromiumProviderInstance = staticFactoryConstructor.newInstance(declaredConstructor.newInstance());
                }
            } else {
                chromiumProviderInstance = hookWebViewFactoryProvider8(factoryClass, chromiumWebViewFactory,
                        webViewDelegateClass, declaredConstructor.newInstance());
            }

            if (chromiumProviderInstance != null) {
                // Stores the new provider in the static field so the factory reuses it rather than
                // creating its own.
                sProviderInstanceField.set("sProviderInstance", chromiumProviderInstance);
                proxyWebViewDelegate(factoryClass, chromiumProviderInstance);
            } else {
                // Reported only when no provider could be built; exceptions in this method are
                // printed but not reported.
                reportHookIssue("status", "hookWebView failed! sProviderInstance is null");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static Object hookWebViewFactoryProvider8(Class<?> webViewFactory, Class<?> chromiumWebViewFactory,
                                                      Class<?> webViewDelegateClass, Object webViewDelegateInstance) {
        Object chromiumProviderInstance = null;
        try {
            // The factory method name comes from the framework constant, falling back to "create"
            // when it is null; a missing field ends in the catch and a null result.
            Field methodField = webViewFactory.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
            methodField.setAccessible(true);
            String methodName = (String) methodField.get(null);
            if (methodName == null) {
                methodName = "create";
            }
            // getMethod throws NoSuchMethodException when no public match exists, so a missing
            // method also ends in a null result.
            Method staticFactoryConstructor = chromiumWebViewFactory.getMethod(methodName, webViewDelegateClass);
            if (staticFactoryConstructor != null)
                chromiumProviderInstance = staticFactoryConstructor.invoke(null, webViewDelegateInstance);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A null result makes hookWebView report the failure.
        return chromiumProviderInstance;
    }

    /**
     * Below API 22 nothing happens; otherwise each outcome, including a still-null provider, is
     * reported.
     */
    public static void hookWebViewDelegate() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);//WebView（android.webkit.WebViewFactory- factory）单例
            Object sProviderInstance = sProviderInstanceField.get(null);
            if (sProviderInstance != null) {
                reportHookIssue("status", "sProviderInstance not null, then Call function proxyWebViewDelegate");
                proxyWebViewDelegate(factoryClass, sProviderInstance);
            } else {
                reportHookIssue("status", "sProviderInstance is null");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reportHookIssue("status", "sProviderInstance reflect Exception: " + e.getMessage());
        }
    }

    private static void proxyWebViewDelegate(Class<?> webViewFactory, Object chromiumProviderInstance) {
        if (chromiumProviderInstance == null) {
            return;
        }

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.O) {
            try {
                // getDeclaredField searches only the provider's own class, not its superclasses.
                Field webViewDelegateField = chromiumProviderInstance.getClass().getDeclaredField("mWebViewDelegate");
                webViewDelegateField.setAccessible(true);
                Object webViewDelegate = webViewDelegateField.get(chromiumProviderInstance);
                // The proxy implements only the interfaces declared directly on the delegate's
                // class, so the field's type must be one of them or the set below throws and is
                // reported.
                Object proxyWebViewDelegate = Proxy.newProxyInstance(webViewDelegate.getClass().getClassLoader(),
                        webViewDelegate.getClass().getInterfaces(),
                        new InterceptionHandler<Object>(webViewDelegate));
                webViewDelegateField.set(chromiumProviderInstance, proxyWebViewDelegate);
            } catch (Throwable e) {
                e.printStackTrace();
                reportHookIssue("status", "proxyWebViewDelegate Exception: " + e.getMessage());
            }
        } else {
            try {
                // From API 26 the factory's cached package info is replaced instead of proxying
                // the delegate; an empty APK path leaves everything unchanged.
                String currentWebViewPath = WebViewPathHelper.getChromeResourcesPath();
                if (TextUtils.isEmpty(currentWebViewPath)) return;
                PackageInfo packageInfo = HostRuntimeArgs.mApplication.getPackageManager()
                        .getPackageArchiveInfo(currentWebViewPath, PackageManager.GET_ACTIVITIES);

                Field sPackageInfoField = webViewFactory.getDeclaredField("sPackageInfo");
                sPackageInfoField.setAccessible(true);
                PackageInfo sPackageInfo = (PackageInfo) sPackageInfoField.get(null);
                PackageInfo useingWebviewInfo = packageInfo;
                // If the factory already holds the APK's package, the update service's current
                // package is used; when that too matches the APK, nothing is changed and the
                // method returns. Example: factory and APK both name X while the service names Y,
                // so Y's info is stored.
                if (sPackageInfo != null && sPackageInfo.packageName != null &&
                        sPackageInfo.packageName.equals(packageInfo.packageName)) {
                    useingWebviewInfo = getCurrentWebViewPackage(webViewFactory);
                    if (useingWebviewInfo != null && useingWebviewInfo.packageName != null && useingWebviewInfo.packageName.equals(packageInfo.packageName)) {
                        reportHookIssue("status", "chromeApkPath: " + currentWebViewPath + " is equals to current using webview apk");
                        return;
                    }
                }

                // The old value was read beforehand, so the report below names the package that
                // was replaced.
                sPackageInfoField.set(null, useingWebviewInfo);
                if (sPackageInfo != null && sPackageInfo.packageName != null) {
                    reportHookIssue("status", "chromeApkPath: " + currentWebViewPath + " current webview path: " + sPackageInfo.packageName);
                } else {
                    reportHookIssue("status", "chromeApkPath: " + currentWebViewPath + " current webview path is null, get failed");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                reportHookIssue("status", "proxyWebViewDelegate Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Calls the static getUpdateService and then getCurrentWebViewPackage on the returned service;
     * any failure is reported and yields null.
     */
    private static PackageInfo getCurrentWebViewPackage(Class<?> webViewFactoryClass) {
        try {
            Method getUpdateServiceMethod = webViewFactoryClass.getMethod("getUpdateService");
            Object webviewUpdateService = getUpdateServiceMethod.invoke(null);
            Method getWebViewPackageMethod = webviewUpdateService.getClass().getMethod("getCurrentWebViewPackage");
            return (PackageInfo) getWebViewPackageMethod.invoke(webviewUpdateService);
        } catch (Throwable t) {
            t.printStackTrace();
            reportHookIssue("status", "getCurrentWebViewPackage Exception: " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the archive cannot be parsed.
     */
    private static String getPackageName(String apkPath) {
        PackageManager packageManager = HostRuntimeArgs.mApplication.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    /**
     * 注意：此方法已和UT耦合，请不要在业务代码中使用
     */
    public static void reportWebViewIssue(String statusCode, Object... businessParams){
        // With no parameters the map is null, so only the status code is logged and tracked under
        // event id 3503.
        Map<String, Object> businessParamsMap = convertToMap(businessParams);
        Log.e("WebViewIssue", appendParams(statusCode, businessParamsMap));
        WDUT.trackEvent(new UTEventInfo.Builder().setEventId(3503)
                .setArg1(statusCode)
                .setArgs(businessParamsMap).build());
    }

    /**
     * Arguments are alternating keys and values, as convertToMap expects.
     */
    private static void reportHookIssue(Object... args) {
        reportWebViewIssue(EVENT_NAME, args);
    }

    /**
     * Example: "WebViewHook" with {status=ok} becomes "WebViewHook-[status:ok]", with the
     * substring dropping the trailing comma; a null or empty map returns the status code
     * unchanged.
     */
    private static String appendParams(String statusCode, Map<String, Object> businessParamsMap) {
        if (businessParamsMap != null && businessParamsMap.size() != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(statusCode).append("-[");
            for (String key : businessParamsMap.keySet()) {
                sb.append(key + ":" + businessParamsMap.get(key) + ",");
            }

            statusCode = sb.substring(0, sb.length() - 1) + "]";
        }

        return statusCode;
    }

    /**
     * Accepts a single Map, a single JSONObject, or a flat key-value list, and returns null when
     * nothing is passed.
     */
    private static Map<String, Object> convertToMap(Object... businessParams) {
        if (null == businessParams || businessParams.length == 0) {
            return null;
        }

        Map<String, Object> paramsMap = new LinkedHashMap<>();
        if (businessParams.length == 1 && businessParams[0] instanceof Map) {
            paramsMap.putAll(convertMapToLinkedMap((Map) businessParams[0]));
        } else if(businessParams.length == 1 && businessParams[0] instanceof JSONObject) {
            paramsMap.putAll(convertJsonToLinkMap((JSONObject) businessParams[0]));
        } else {
            // Keys sit at even indexes and values after them. A non-String key is logged but still
            // used through string concatenation. A pair with a null key or value is skipped. An
            // odd count drops the last key: ("status", "ok", "x") gives {status=ok} and logs
            // length 3.
            for (int i = 0; i < businessParams.length; i++) {
                if (!(businessParams[i] instanceof String)) {
                    Log.e("log", "Key must be String type");
                }

                Object key = businessParams[i];
                i++;
                if (i >= businessParams.length) {
                    Log.e("log", "params length is invalid, length:" + businessParams.length);
                    break;
                }
                Object value = businessParams[i];

                if (key == null || value == null) {
                    continue;
                }

                paramsMap.put(key + "", value);
            }
        }

        return paramsMap;
    }

    /**
     * Keys are sorted alphabetically before insertion, so the result order is stable; empty keys
     * and values that opt returns as null are dropped.
     */
    private static LinkedHashMap convertJsonToLinkMap(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() == 0) {
            return new LinkedHashMap();
        }

        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        Iterator<?> keys = jsonObject.keys();
        List<String> sortKeys = new ArrayList<String>();
        while(keys.hasNext()) {
            sortKeys.add((String) keys.next());
        }

        Collections.sort(sortKeys);
        for (String key : sortKeys) {
            Object value = jsonObject.opt(key);
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }

            linkedHashMap.put(key, value);
        }

        return linkedHashMap;
    }

    /**
     * A LinkedHashMap is returned as is, keeping its own order. Any other map is copied with its
     * keys sorted, so those keys must be mutually comparable Strings.
     */
    private static LinkedHashMap convertMapToLinkedMap(Map map) {
        if (map instanceof LinkedHashMap) {
            return (LinkedHashMap) map;
        }

        if (map == null) {
            return new LinkedHashMap();
        }

        LinkedHashMap linkedHashMap = new LinkedHashMap();
        List<String> sortKeys = new ArrayList<String>(map.keySet());
        Collections.sort(sortKeys);
        for(String key : sortKeys) {
            linkedHashMap.put(key, map.get(key));
        }

        return linkedHashMap;
    }

    /**
     * Forwards each call to the wrapped delegate, replacing only the package name passed to
     * getPackageId with that of the APK at WebViewPathHelper's path when the two differ.
     */
    @Export
    public static class InterceptionHandler<T> implements InvocationHandler {
        /**
         * The original delegate taken from the provider; every proxied call ends up here.
         */
        private T mDelegate;

        public InterceptionHandler(T delegate) {
            this.mDelegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            try {
                // Only the two-argument form is intercepted, and its second argument is the
                // package name.
                if (GET_METHOD.equals(method.getName()) && args != null && args.length == 2) {
                    String currentWebViewPath = WebViewPathHelper.getChromeResourcesPath();
                    // With no APK path, the delegate gets the call unchanged.
                    if (TextUtils.isEmpty(currentWebViewPath)) return method.invoke(mDelegate, args);

                    String chromePackageName = getPackageName(currentWebViewPath);
                    String defaultPackageName = (String) args[1];
                    // An APK whose package cannot be read leaves the package name as it is.
                    if (!TextUtils.isEmpty(chromePackageName) && !TextUtils.isEmpty(defaultPackageName)
                            && !defaultPackageName.equals(chromePackageName)) {
                        // The argument array is changed in place, so the delegate receives the
                        // replaced name.
                        args[1] = chromePackageName;
                        reportHookIssue("status", "InterceptionHandler reset webview packageName : " + defaultPackageName + " , to  chromePackageName : " + chromePackageName);
                    }
                }

                result = method.invoke(mDelegate, args);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Rethrows the delegate's own exception instead of the reflection wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
