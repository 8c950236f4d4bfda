/*
 * Drives TBS X5 startup on each call to init. It configures the shared WDWebX5 state, then either
 * forces the system WebView and finishes cookie setup at once, or applies TBS settings and a
 * listener and starts the SDK's asynchronous pre-init. The pre-init callback records view-init
 * success into WDWebX5, forwards results to the optional TBSInitCallback, and fills a shared trace
 * map with timing, launch option and version values for WebViewUTUtil and the configured trace
 * callback. postInit runs either right away when X5 is forbidden or at the end of the view-init
 * callback.
 */
package com.qualator.lib.webview;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.lib.configmap.ConfigMap;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.qualator.lib.webview.cookie.CookieUtil;
import com.qualator.lib.webview.cookie.GrowCookiesCallback;
import com.qualator.lib.webview.external.TBSInitCallback;
import com.qualator.lib.webview.util.WDTbsLogClient;
import com.qualator.lib.webview.util.WebViewUTUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WDWebX5Initializer {

    private static final String TAG = "WDWebX5Initializer";

    /**
     * Wall-clock start of the latest init; every duration in the trace is measured against it, so
     * a second init restarts all later timings.
     */
    private static long mStartTime;

    /**
     * Written by the listener, the pre-init callback and, in the fast-app path, a worker thread,
     * hence a concurrent map; init clears it so each run starts from an empty trace.
     */
    private static Map<String, String> mTbsX5Trace = new ConcurrentHashMap<>();

    public static void init(Context context, final Configuration configuration) {
        init(context, configuration, null);
    }

    public static void init(Context context, final Configuration configuration, TBSInitCallback initCallback) {
        mStartTime = System.currentTimeMillis();
        mTbsX5Trace.clear();
        WDWebX5.getInstance().init(context, configuration);
        // A system-core request does not stop X5 setup: unless init is forbidden, initEnvironment
        // still runs after the system core is forced.
        if (WDWebX5.getInstance().shouldUseSysCore()) {
            WDWebX5.getInstance().useSystemCore();
        }
        if (WDWebX5.getInstance().isX5InitForbid()) {
            WDWebX5.getInstance().useSystemCore();
            postInit(context);
        } else {
            initEnvironment(context, initCallback);
        }
    }

    private static void postInit(Context context) {
        // CookieSyncManager is created only up to LOLLIPOP; on later versions nothing is created
        // here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        GrowCookiesCallback callback = WDWebX5.getInstance().getCookiesCallback();
        // A registered cookies callback replaces the default CookieUtil check, so exactly one of
        // the two runs.
        if (callback != null) {
            callback.loadCookieLazy();
        } else {
            CookieUtil.checkCookie();
        }
    }

    private static void addTbsListener() {
        // Only logging and trace entries; the download time and the install error code land in the
        // map and are sent only with a later report.
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int errorCode) {
                Log.e(TAG, " X5 Core onDownloadFinish:" + errorCode);
                Log.e(TAG, "-------------------- X5 Core is Downloaded --------------------");
                mTbsX5Trace.put("tbs_download_time", String.valueOf(System.currentTimeMillis() - mStartTime));
            }

            @Override
            public void onInstallFinish(int errorCode) {
                Log.e(TAG, " X5 Core onInstallFinish:" + errorCode);
                mTbsX5Trace.put("tbs_Install_result", String.valueOf(errorCode));
            }

            @Override
            public void onDownloadProgress(int progress) {
                if (progress == 0) {// Banner only when the download starts
                    Log.e(TAG, "-------------------- X5 is Downloading --------------------");
                    Log.e(TAG, " onDownloadProgress:" + progress);
                }
                Log.e(TAG, " onDownloadProgress:" + progress);
            }
        });
    }

    private static void initEnvironment(Context context) {
        initEnvironment(context, null);
    }

    private static void initEnvironment(final Context context, final TBSInitCallback callback) {
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean success) {

                // Fast-app builds take a separate path that moves trace filling, reporting and
                // postInit onto a computation thread, after the flag and the callback are updated
                // here.
                if (ConfigMap.getDefault().isFastApp()) {
                    onViewInitCallback(context, callback, success);
                    return;
                }

                // Set before the callback so that a listener which creates a web view in
                // onViewInitFinished already sees the result in getWebView.
                WDWebX5.getInstance().setCoreViewInit(success);
                if (callback != null) {
                    callback.onViewInitFinished(success);
                }

                if (success) {
                    Log.e(TAG, "x5 view init success");
                    mTbsX5Trace.put("tbs_init_result", "1");
                } else {
                    Log.e(TAG, "x5 view init failure");
                    mTbsX5Trace.put("tbs_init_result", "0");
                }

                // Duration since init; for example, init at 1000 and this callback at 3500 record
                // tbs_init_time as "2500".
                String initX5Time = String.valueOf(System.currentTimeMillis() - mStartTime);

                mTbsX5Trace.put("tbs_init_time", initX5Time);
                mTbsX5Trace.put("tbs_init_launch_option", String.valueOf(WDWebX5.getInstance().getLaunchOption()));
                mTbsX5Trace.put("tbs_init_core_version", String.valueOf(QbSdk.getTbsVersion(context)));
                mTbsX5Trace.put("tbs_init_sdk_version", String.valueOf(WebView.getTbsSDKVersion(context)));
                WebViewUTUtil.reportX5SDK(mTbsX5Trace);

                ITbsTraceCallback tbsTraceCallback = WDWebX5.getInstance().getTbsTraceCallback();
                if (tbsTraceCallback != null) {
                    tbsTraceCallback.traceSDK(mTbsX5Trace);
                }

                Log.e(TAG, "x5 view init time : " + initX5Time);

                // On this path postInit runs after reporting and without the Throwable guard used
                // in the fast-app path.
                postInit(context);
            }

            @Override
            public void onCoreInitFinished() {
                if (callback != null) {
                    callback.onCoreInitFinished();
                }
                Log.e(TAG, "x5 core init time:" + (System.currentTimeMillis() - mStartTime));
            }
        };

        // Settings, the log client and the listener are put in place before preInit begins.
        configQbSdk(context);

        initQbSdk(context, preInitCallback);
    }


    /**
     * Applies TBS core settings for the configured launch option.
     */
    private static void configQbSdk(Context context) {
        int launchOption = WDWebX5.getInstance().getLaunchOption();
        HashMap<String, Object> map = new HashMap<>();

        // PROCESSES enables the speedy classloader, and THREADS also disables the dex loader
        // service; any other value adds neither, and every option enables the private classloader.
        if (launchOption == WDWebX5.LAUNCH_PROCESSES) {
            map.put("use_speedy_classloader", true);
        } else if (launchOption == WDWebX5.LAUNCH_THREADS) {
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", false);
        }

        map.put("use_private_classloader", true);

        QbSdk.initTbsSettings(map);

        QbSdk.setTbsLogClient(new WDTbsLogClient(context));

        addTbsListener();

        // Passes false, so the SDK is not allowed to download without Wi-Fi.
        QbSdk.setDownloadWithoutWifi(false);

    }

    private static void initQbSdk(Context context, QbSdk.PreInitCallback callback) {
        try {
            // Only a synchronous exception from preInit is handled; it is reported only when it
            // carries a non-empty message, and postInit is not called on this path.
            QbSdk.preInit(context, callback);
        } catch (Exception e) {
            String initError = e.getMessage();
            String launchOption = String.valueOf(WDWebX5.getInstance().getLaunchOption());
            if (!TextUtils.isEmpty(initError)) {

                mTbsX5Trace.put("tbs_init_result", "0");
                mTbsX5Trace.put("tbs_init_error", initError);
                mTbsX5Trace.put("tbs_init_launch_option", launchOption);
                mTbsX5Trace.put("tbs_init_core_version", String.valueOf(QbSdk.getTbsVersion(context)));
                mTbsX5Trace.put("tbs_init_sdk_version", String.valueOf(WebView.getTbsSDKVersion(context)));
                WebViewUTUtil.reportX5SDK(mTbsX5Trace);

                ITbsTraceCallback tbsTraceCallback = WDWebX5.getInstance().getTbsTraceCallback();
                if (tbsTraceCallback != null) {
                    tbsTraceCallback.traceSDK(mTbsX5Trace);
                }
            }
        }
    }

    private static void onViewInitCallback(final Context context, final TBSInitCallback callback,
                                           final boolean isSuccess) {
        WDWebX5.getInstance().setCoreViewInit(isSuccess);
        if (callback != null) {
            callback.onViewInitFinished(isSuccess);
        }

        ITbsTraceCallback tbsTraceCallback = WDWebX5.getInstance().getTbsTraceCallback();
        if (tbsTraceCallback != null) {
            tbsTraceCallback.traceSDK(mTbsX5Trace);
        }

        // Trace work, reporting and postInit are handed to the computation executor, so this
        // method returns without waiting for them.
        VExecutorManager.INSTANCE.computation().execute(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    Log.e(TAG, "x5 view init success");
                    mTbsX5Trace.put("tbs_init_result", "1");
                } else {
                    Log.e(TAG, "x5 view init failure");
                    mTbsX5Trace.put("tbs_init_result", "0");
                }

                String initX5Time = String.valueOf(System.currentTimeMillis() - mStartTime);

                mTbsX5Trace.put("tbs_init_time", initX5Time);
                mTbsX5Trace.put("tbs_init_launch_option", String.valueOf(WDWebX5.getInstance().getLaunchOption()));
                mTbsX5Trace.put("tbs_init_core_version", String.valueOf(QbSdk.getTbsVersion(context)));
                mTbsX5Trace.put("tbs_init_sdk_version", String.valueOf(WebView.getTbsSDKVersion(context)));
                WebViewUTUtil.reportX5SDK(mTbsX5Trace);
                Log.e(TAG, "x5 view init time : " + initX5Time);

                // Any Throwable from cookie setup is logged rather than thrown out of the executor
                // task.
                try {
                    postInit(context);
                } catch (Throwable e) {
                    Log.e("WebView", "post init fail", e);
                }
            }
        });
    }
}
