/*
 * Holds process-wide web view state behind a lazily created singleton: the configuration passed to
 * init, callbacks for remote config, cookies and tracing, the chosen core type, a creation counter
 * and the blank-page check delay. init must run before the getters return configured values; until
 * then they fall back to defaults such as false, an empty string or LAUNCH_NORMAL. getWebView
 * reads the core-view flag that the initializer sets, and forces the system core while that flag
 * is still false. The clearWebView overloads move to the main thread, detach each view from its
 * activity context, then tear the view down.
 */
package com.qualator.lib.webview;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.tencent.smtt.sdk.QbSdk;
import com.qualator.lib.webview.cookie.GrowCookiesCallback;
import com.qualator.lib.webview.cookie.WDCookieManager;
import com.qualator.lib.webview.cookie.WDWebViewHook;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * desc:Main component of {@link WDWebView}
 * <p>
 */

public class WDWebX5 {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * object.
     */
    private static volatile WDWebX5 mInstance;

    private Configuration mConfiguration;

    /**
     * Set from the configuration in init or by setTbsTraceCallback; whichever of the two runs
     * later wins.
     */
    private ITbsTraceCallback mTbsTraceCallback;

    /**
     * Application context used by the cookie manager and as the replacement context when a view is
     * destroyed; it is null until init runs.
     */
    private Context appContext;

    // True once the web view core has reported that its view initialization finished.
    private boolean isCoreViewInit = false;

    /**
     * Launch options returned by getLaunchOption; the initializer maps PROCESSES and THREADS to
     * different TBS settings, and NORMAL adds neither of them.
     */
    public static final int LAUNCH_NORMAL = 0;
    public static final int LAUNCH_PROCESSES = 1;
    public static final int LAUNCH_THREADS = 2;

    // Package name -> app identifier
    private static ConcurrentHashMap<String, String> APP_IDENTIFIERS = new ConcurrentHashMap<>();

    static {
        // Built-in entries; init merges the configuration's map over these with putAll, so a
        // configured key equal to a built-in package name replaces its value.
        APP_IDENTIFIERS.put("com.geili.fenvolin", "KD");
        APP_IDENTIFIERS.put("com.jalnelix.pos", "WDPos");
        APP_IDENTIFIERS.put("com.fenvolin.qualator.buyer", "WDBuyer");
        APP_IDENTIFIERS.put("com.jalnelix.minishop", "WDMiniShop");
        APP_IDENTIFIERS.put("com.jalnelix.sword", "VDSword");
        APP_IDENTIFIERS.put("com.jalnelix.tuwen", "VDTuwen");
        APP_IDENTIFIERS.put("com.fenvolin.weishop", "WD");
        APP_IDENTIFIERS.put("com.fangxin.assessment", "fangxin");
    }

    private WDWebX5() {}

    /**
     * The unsynchronized check keeps later calls lock-free, and the second check inside the lock
     * stops two racing threads from each creating an instance.
     */
    public static WDWebX5 getInstance() {
        if (mInstance == null) {
            synchronized (WDWebX5.class) {
                if (mInstance == null) {
                    mInstance = new WDWebX5();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null configuration still stores the context and starts the cookie manager, but it leaves
     * every configuration-backed getter on its default.
     */
    public void init(Context context, Configuration configuration) {
        this.appContext = context;
        WDCookieManager.getInstance().init(appContext);
        if (configuration != null) {
            this.mConfiguration = configuration;
            APP_IDENTIFIERS.putAll(configuration.getAppIdentifier());
            // Once stored, this callback takes precedence over values given through
            // setWhiteDomainPattern and setFileUriPattern.
            this.mConfigCallback = configuration.getConfigCallback();
            this.mTbsTraceCallback = configuration.getTbsTraceCallback();
        }
    }

    /**
     * Hook CookieManager of system
     */
    @Deprecated
    public void hookeCookieManager() {
        // Deprecated; below KITKAT it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WDWebViewHook.hookCookieManager(true);
        }
    }

    @Deprecated
    public void resetCookieManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WDWebViewHook.hookCookieManager(false);
        }
    }

    /**
     * Creates a new {@link WDWebView}; forces the system core if X5 has not finished initializing.
     */
    public WDWebView getWebView(Context context) {
        // Checked on every call: while view init has not reported success, each new view is built
        // after TBS has been forced onto the system WebView.
        if (!this.isX5FinishInit()) {
            this.useSystemCore();
            Log.e("WDWebX5", "force to sys core");
        }
        return new WDWebView(context);
    }

    /**
     * Destroys the web view on the main thread.
     *
     * @param webView
     * @param load    whether load blank page
     */
    public void clearWebView(final WDWebView webView, final boolean load) {
        if (webView == null) {
            return;
        }
        // Off the main thread, destruction is posted to the main looper and this call returns
        // before the view is torn down; on the main thread it runs synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    destroyWebViewInternal(webView, load);
                }
            });
        } else {
            destroyWebViewInternal(webView, load);
        }
    }

    /**
     * Destroys the WDWebView on the main thread after loading a blank page.
     */
    public void clearWebView(final WDWebView webView) {
        if (webView == null) {
            return;
        }
        clearWebView(webView, true);
    }

    /**
     * Destroys the system WebView on the main thread.
     */
    public void clearWebView(final WebView webView) {
        if (webView == null) {
            return;
        }
        // Same thread hop as the WDWebView overload, so destruction always happens on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    destroyWebViewInternal(webView);
                }
            });
        } else {
            destroyWebViewInternal(webView);
        }
    }

    private void destroyWebViewInternal(WebView webView) {
        // The context is reset first so that the view drops its activity context even if a later
        // step throws; any exception stops the remaining steps and is only printed.
        try {
            // Point the view's context at the application context before destroying it.
            if (webView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) webView.getContext()).setBaseContext(appContext);
            } else {
                resetAllContext(webView);
            }
            // Unlike the WDWebView overload, this one always loads the blank page before it clears
            // the clients, the cache and the child views and destroys the view.
            webView.loadUrl("about:blank");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void destroyWebViewInternal(WDWebView webView, boolean load) {
        try {
            // Point the view's context at the application context before destroying it.
            if (webView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) webView.getContext()).setBaseContext(appContext);
            } else {
                resetAllContext(webView);
            }
            // When load is false the blank page is skipped, as clearWebView(webView, false)
            // requests; clearing and destroy follow either way.
            if (load) {
                webView.loadUrl("about:blank");
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset all stored content in the view's {@link Context} instances to the application
     */
    private void resetAllContext(View view) {
        // Three passes run: View's own mContext, then every field declared directly on the system
        // WebView class whose type is exactly Context, then the same for the TBS WebView class.
        // Fields typed as a Context subclass, or declared on other classes in the hierarchy, are
        // left alone. getDeclaredField throws NoSuchFieldException when the field is absent, and
        // the catch swallows it, which skips the later passes.
        try {
            Field mContextField = View.class.getDeclaredField("mContext");
            if (mContextField != null) {
                mContextField.setAccessible(true);
                mContextField.set(view, appContext);
            }

            if (view instanceof android.webkit.WebView) {
                Field[] fields = WebView.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType() == Context.class) {
                        field.setAccessible(true);
                        field.set(view, appContext);
                    }
                }
            }
            if (view instanceof com.tencent.smtt.sdk.WebView) {
                Field[] fields = com.tencent.smtt.sdk.WebView.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType() == Context.class) {
                        field.setAccessible(true);
                        field.set(view, appContext);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ConfigCallback mConfigCallback;

    private String mWhiteListPattern;

    /**
     * When supplied through the configuration, each getter calls it again on every read instead of
     * caching, so its current answers override the setters.
     */
    public interface ConfigCallback {
        boolean useSysCore();

        boolean getWhiteListEnable();
        String getWhiteListPattern();

        String getFileUriPattern();
    }

    /**
     * Whether the domain white list is enabled by the config callback.
     */
    public boolean isWhiteDomainListEnable() {
        if (mConfigCallback != null) {
            return mConfigCallback.getWhiteListEnable();
        }
        return false;
    }

    public void setWhiteDomainPattern(String whiteListPattern) {
        mWhiteListPattern = whiteListPattern;
    }

    /**
     * Resolution order is the config callback, whatever it returns, then a non-empty value from
     * setWhiteDomainPattern, else an empty string.
     */
    public String getWhiteDomain() {
        if (mConfigCallback != null) {
            return mConfigCallback.getWhiteListPattern();
        } else if (!TextUtils.isEmpty(mWhiteListPattern)) {
            return mWhiteListPattern;
        }
        return "";
    }

    private String mFileUriPattern;

    public void setFileUriPattern(String pattern) {
        this.mFileUriPattern = pattern;
    }

    /**
     * Same order as getWhiteDomain: callback, then a non-empty setter value, then an empty string.
     */
    public String getFileUriPattern() {
        if (mConfigCallback != null) {
            return mConfigCallback.getFileUriPattern();
        } else if (!TextUtils.isEmpty(mFileUriPattern)) {
            return mFileUriPattern;
        }
        return "";
    }

    /**
     * Unset unless setCookiesCallback is called; the initializer's postInit checks it to choose
     * between lazy cookie loading and the default cookie check.
     */
    private GrowCookiesCallback mGrowCookiesCallback;

    public void setCookiesCallback(GrowCookiesCallback callback) {
        mGrowCookiesCallback = callback;
    }

    public GrowCookiesCallback getCookiesCallback() {
        return mGrowCookiesCallback;
    }

    public void setTbsTraceCallback(ITbsTraceCallback callback) {
        mTbsTraceCallback = callback;
    }

    public ITbsTraceCallback getTbsTraceCallback() {
        return mTbsTraceCallback;
    }

    /**
     * Read by the initializer right after init; true makes it force the system core before X5
     * setup starts.
     */
    public boolean shouldUseSysCore() {
        if (mConfigCallback != null) {
            return mConfigCallback.useSysCore();
        }
        return false;
    }

    /**
     * The initializer calls this with the view-init success flag, so a failed X5 view init leaves
     * it false and getWebView keeps forcing the system core.
     */
    public void setCoreViewInit(boolean coreViewInit) {
        isCoreViewInit = coreViewInit;
    }

    /**
     * Forces TBS to use the system WebView.
     */
    public void useSystemCore() {
        // Exceptions from the SDK are printed and ignored, so callers cannot tell whether forcing
        // took effect.
        try {
            QbSdk.forceSysWebView();
            Log.e("WDWebX5", "force to system core");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isX5FinishInit() {
        return isCoreViewInit;
    }

    public enum WebViewType {
        UNKNOW,
        TBS_X5,
        SYSTEM
    }

    /**
     * Starts as UNKNOW and changes only through setCurrentWebViewType, which is protected.
     */
    private WebViewType mType = WebViewType.UNKNOW;

    public WebViewType getCurrentWebViewType() {
        return mType;
    }

    protected void setCurrentWebViewType(WebViewType type) {
        mType = type;
    }

    /**
     * Returns the shared map itself, so a caller's changes affect every later lookup.
     */
    public ConcurrentHashMap<String, String> getAppIdentifier() {
        return APP_IDENTIFIERS;
    }

    public String getAppId() {
        if (mConfiguration != null) {
            return mConfiguration.getAppId();
        }
        return "";
    }

    public boolean isDebug() {
        if (mConfiguration != null) {
            return mConfiguration.isDebug();
        }
        return false;
    }

    public boolean needAdditionalHttpHeaders() {
        if (mConfiguration != null) {
            return mConfiguration.needAdditionalHttpHeaders();
        }
        return false;
    }

    /**
     * Check whether should Pre-load resources
     */
    public boolean shouldPreLoad() {
        // Hard-wired to false, whatever the configuration says.
        return false;
    }

    /**
     * Without a configuration, the initializer applies only the private-classloader setting, as it
     * does for LAUNCH_NORMAL.
     */
    public int getLaunchOption() {
        if (mConfiguration != null) {
            return mConfiguration.getLaunchOption();
        }
        return LAUNCH_NORMAL;
    }

    // Times of Create WebView
    private long mCreateTimes = 0;

    /**
     * Whether X5 initialization is forbidden by the configuration.
     */
    public boolean isX5InitForbid() {
        if (mConfiguration != null) {
            return mConfiguration.forbidX5Init();
        }
        return false;
    }

    /**
     * Counts one WebView creation.
     */
    public void markCreate() {
        // Only incremented here; nothing in this class resets it, so the count covers the whole
        // process lifetime.
        mCreateTimes++;
    }

    /**
     * report createTimes
     */
    public long getCreateTimes() {
        return mCreateTimes;
    }

    /**
     * setBlankPageCheckDelayTime stores whatever value it is given, zero or negative included,
     * with no range check.
     */
    private long mBlankPageCheckDelay = DEFAULT_BLANK_PAGE_DELAYED_TIME;
    public static final long DEFAULT_BLANK_PAGE_DELAYED_TIME = 5000;
    /**
     * set delay time for checking x5 blank page has been create or not.
     * @param delayTime
     */
    public void setBlankPageCheckDelayTime(long delayTime){
        mBlankPageCheckDelay = delayTime;
    }

    /**
     * get delay time for checking x5 blank page has been create or not.
     */
    public long getBlankPageCheckDelayTime(){
        return mBlankPageCheckDelay;
    }
}
