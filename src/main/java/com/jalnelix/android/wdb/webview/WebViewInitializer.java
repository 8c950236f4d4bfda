package com.jalnelix.android.wdb.webview;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.fenvolin.nav.Nav;
import com.fenvolin.qualator.buyer.appconfig.ConfigAgent;
import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.jalnelix.android.wdb.webview.processor.FeedbackH5Processor;
import com.jalnelix.android.wdb.webview.processor.PageLoadMonitorProcessor;
import com.jalnelix.android.wdb.webview.processor.UrlInterceptorProcessor;
import com.jalnelix.android.wdb.webview.util.PreferencesUtils;
import com.jalnelix.android.wdb.webview.util.WebViewUtil;
import com.qualator.configcenter.ConfigCenter;
import com.qualator.framework.annotation.Export;
import com.qualator.framework.util.ARTRuntimeUtil;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.webview.Configuration;
import com.qualator.lib.webview.ITbsTraceCallback;
import com.qualator.lib.webview.WDInterceptManager;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.WDWebX5Initializer;
import com.qualator.lib.webview.external.interceptor.UrlLoadingInterceptor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Map;

import org.json.JSONObject;

@Export
public class WebViewInitializer {
    /**
     * SDK level from which the system core is forced. It defaults to P and parseConfig may replace
     * it with maxOSVersion.
     */
    private static int mMaxOSVersion = Build.VERSION_CODES.P;
    /**
     * Blank-page check delay applied to WDWebX5 at the end of initWebView.
     */
    private static long mDelayTime = WDWebX5.DEFAULT_BLANK_PAGE_DELAYED_TIME;
    /**
     * Launch option given to the Configuration. parseConfig reads it, and
     * setIndependentProcessToLaunch may later reset it to 0.
     */
    private static int mLaunch;
    /**
     * True when X5WebViewConfig is missing, or when its processToLaunch is missing or true.
     */
    private static boolean isProcessLaunch;
    private static boolean processPrepare;
    private static boolean crashWebViewCacheClean;

    /**
     * Webview setup errors are swallowed so the preprocessors and the URL interceptor below are
     * registered even if setup fails.
     */
    public static void init(Application application) {
        try {
            initWebView(application);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        initUrlIntercept();
        initFeedbackH5Interceptor();
        Nav.registerPreprocessor(new PageLoadMonitorProcessor());
        WDInterceptManager.getInstance().registerUrlInterceptor(new UrlLoadingInterceptor() {
            @Override
            public boolean shouldOverrideUrlLoading(final String url) {
                if (!TextUtils.isEmpty(url) && url.startsWith("kdbridge://")) {
                    final JSBridge jsBridge = JSBridge.create(application);
                    jsBridge.handle(url, url, null);
                    return true;
                }
                return false;
            }
        });
    }

    private static void initUrlIntercept() {
        Nav.registerPreprocessor(new UrlInterceptorProcessor());
    }

    private static void initFeedbackH5Interceptor() {
        Nav.registerPreprocessor(new FeedbackH5Processor());
    }

    /**
     * parseConfig must run before every step that reads the static fields.
     * setIndependentProcessToLaunch must run before the builder reads mLaunch, because it may
     * reset mLaunch to 0.
     */
    private static void initWebView(Application application) {
        ensureWebViewCacheDir(application);
        parseConfig();
        //clear gpu cache file
        try {
            // WebView.setDataDirectorySuffix only works before the process first uses WebView, so
            // this step comes ahead of WDWebX5Initializer.init.
            handleWebViewDir(application);
            WebViewUtil.clearGPUCacheDir(application, crashWebViewCacheClean);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        //use sys core directly from mMaxOSVersion on
        Log.e("WebViewInitializer", WebViewUtil.getChromeVersionNumber(application) + "");
        // With the default P, any device at API 28 or higher is forced onto the system core. A
        // configured maxOSVersion above the device's level skips this.
        if (Build.VERSION.SDK_INT >= mMaxOSVersion) {
            QbSdk.forceSysWebView();
        }
        try {
            setIndependentProcessToLaunch(application);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final Configuration configuration = Configuration.newBuilder(application.getApplicationContext())
                .appIdentifier("com.jalnelix.android.wdb.webview", "WDBuyer")
                .debug(false)
                .launchOption(mLaunch)
                .additionalHttpHeaders(true)
                .configCallback(new WDWebX5.ConfigCallback() {
                    @Override
                    public boolean getWhiteListEnable() {
                        String enable = ConfigAgent.getConfigParams(
                                "kWDNewWebViewAppConfig", "webViewWhiteListEnable");
                        // An empty or missing value enables the whitelist. Otherwise only a
                        // case-insensitive "true" enables it, so "false" or "yes" disable it.
                        return TextUtils.isEmpty(enable) || Boolean.valueOf(enable);
                    }

                    @Override
                    public String getWhiteListPattern() {
                        return ConfigAgent.getConfigParams("kWDNewWebViewAppConfig", "webViewWhiteListPattern538");
                    }

                    @Override
                    public String getFileUriPattern() {
                        return ConfigCenter.getInstance().getConfigSync(
                                application.getApplicationContext(),
                                "wdFileUriPattern",
                                String.class);
                    }

                    @Override
                    public boolean useSysCore() {
                        // Uses the same comparison as the forceSysWebView check, so the answer
                        // matches that earlier choice while mMaxOSVersion is unchanged.
                        return Build.VERSION.SDK_INT >= mMaxOSVersion;
                    }
                })
                .tbsTraceCallback(new ITbsTraceCallback() {
                    @Override
                    public void traceWebView(Map<String, String> map) {
                        // Adds IsProcessLaunch to every trace, and adds HasFinishDexOpt only when
                        // process launch is enabled.
                        map.put("IsProcessLaunch", String.valueOf(isProcessLaunch));
                        if (isProcessLaunch) {
                            map.put("HasFinishDexOpt",
                                    String.valueOf(PreferencesUtils.getBooleanPreference(application, "has_finish_dexopt").booleanValue()));
                        }
                    }

                    @Override
                    public void traceSDK(Map<String, String> map) {

                    }

                    @Override
                    public void traceCookieHook(Map<String, String> map) {

                    }
                })
                .build();
        WDWebX5Initializer.init(application.getApplicationContext(), configuration);
        WDWebX5.getInstance().setBlankPageCheckDelayTime(mDelayTime);
    }

    private static void handleWebViewDir(Context context) {
        //Android P 多进程使用统一的WebView data 目录将不被允许，否则将抛出异常
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String processName = Application.getProcessName();
            // Every process whose name differs from this literal, including a null name, gets its
            // own suffix. The suffix call throws if WebView is already in use in the process, so
            // its exception is only printed.
            if (!"com.fenvolin.qualator.buyer".equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix("tbs.dex.opt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs for every process on P or later, including the one that keeps the default
            // directory.
            tryLockOrRecreateFile(context, "tbs.dex.opt");
        }
    }

    /**
     * Acts only if the lock file exists. If the lock can be taken, it is released at once and the
     * file is kept. If tryLock returns null because another process holds it, the file is deleted
     * and recreated.
     */
    private static void tryLockOrRecreateFile(Context context, String dirName) {
        // With dirName "tbs.dex.opt", this builds
        // <dataDir>/app_webview_tbs.dex.opt/webview_data.lock.
        final String lockFileDir = context.getDataDir().getAbsolutePath()
                + "/app_webview_" + dirName
                + "/webview_data.lock";
        File file = new File(lockFileDir);
        if (file.exists()) {
            try (RandomAccessFile accessFile = new RandomAccessFile(file, "rw")) {
                final FileLock fileLock = accessFile.getChannel().tryLock();
                if (fileLock != null) {
                    fileLock.close();
                } else {
                    createFile(file, file.delete());
                }
            } catch (Exception e) {
                e.printStackTrace();
                boolean result = false;
                if (file.exists()) {
                    result = file.delete();
                }
                createFile(file, result);
            }
        }
    }

    /**
     * Creates the file only when needCreate is true and the file is absent, so a failed delete
     * means nothing is created. Creation errors are printed, not thrown.
     */
    private static void createFile(File file, boolean needCreate) {
        try {
            if (needCreate && !file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void ensureWebViewCacheDir(Application application) {
        File dir = new File(application.getCacheDir(), "WebView");
        // A plain file named WebView is deleted, with one retry and then deleteOnExit. If it still
        // exists afterwards, the mkdirs step below is skipped.
        if (!dir.isDirectory() && dir.exists()) {
            if (!dir.delete()) {
                if (!dir.delete()) {
                    dir.deleteOnExit();
                }
            }
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Every field gets a value even when a config object is missing. With no X5WebViewConfig the
     * result is launch 0, process launch on, the default delay, P as the cutoff and processPrepare
     * off.
     */
    private static void parseConfig() {
        final JSONObject x5WebViewConfig = ConfigUtil.getConfig("X5WebViewConfig");
        mLaunch = x5WebViewConfig != null ? x5WebViewConfig.optInt("launch", 0) : 0;
        isProcessLaunch = x5WebViewConfig == null || x5WebViewConfig.optBoolean("processToLaunch", true);
        mDelayTime = x5WebViewConfig != null ? x5WebViewConfig.optLong("blankPageTime", WDWebX5.DEFAULT_BLANK_PAGE_DELAYED_TIME) : WDWebX5.DEFAULT_BLANK_PAGE_DELAYED_TIME;
        mMaxOSVersion = x5WebViewConfig != null ? x5WebViewConfig.optInt("maxOSVersion", Build.VERSION_CODES.P) : Build.VERSION_CODES.P;

        final JSONObject webViewOptConfig = ConfigUtil.getConfig("kWDNewWebViewAppConfig");
        // Read from kWDNewWebViewAppConfig rather than X5WebViewConfig.
        crashWebViewCacheClean = webViewOptConfig != null && webViewOptConfig.optBoolean("crashWebViewCacheClean", false);
        processPrepare = x5WebViewConfig != null && x5WebViewConfig.optBoolean("processPrepare", false);
    }

    /**
     * 设置独立进程启动状态
     */
    private static void setIndependentProcessToLaunch(Application application) {
        // Acts only when process launch is on and has_finish_dexopt is false. It then disables
        // dex2oat, forces the system core even below mMaxOSVersion, and sets mLaunch to 0 before
        // the Configuration is built.
        if (!isProcessLaunch) {
            return;
        }
        if (!PreferencesUtils.getBooleanPreference(application, "has_finish_dexopt")) {
            ARTRuntimeUtil.setIsDex2oatEnabled(false);
            QbSdk.forceSysWebView();
            mLaunch = 0;
            TbsDexOptService.start(application, processPrepare);
            Log.e("WDWebX5Initializer", "use independent process to launch webview");
        }
    }

    public static int getChromeVersionNumber(Context context) {
        return WebViewUtil.getChromeVersionNumber(context);
    }
}
