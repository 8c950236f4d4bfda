/*
 * Runs a one-off background job that builds a WebView once so its engine code is prepared and
 * compiled, then kills the current process. start stores processPrepare in a static field, and
 * dispatchService picks the runner. Below API 26 it uses IntentServiceRunner. From API 26 it
 * schedules JobServiceRunner, then checks again after 5 seconds and falls back to
 * IntentServiceRunner if the work is not done and the service is not running. Both runners call
 * onHandleWork, which sets up the WebView library and calls prepareWebView from the view-init
 * callback. prepareWebView uses two preferences: has_finish_dexopt marks the work as done, and
 * last_web_view_crash guards against a crash during view creation.
 */
package com.jalnelix.android.wdb.webview;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.util.Log;

import com.jalnelix.android.wdb.webview.util.PreferencesUtils;
import com.jalnelix.android.wdb.webview.util.WebViewHookUtil;
import com.qualator.framework.Framework;
import com.qualator.framework.annotation.Export;
import com.qualator.framework.util.ARTRuntimeUtil;
import com.qualator.lib.webview.Configuration;
import com.qualator.lib.webview.WDWebView;
import com.qualator.lib.webview.WDWebX5;
import com.qualator.lib.webview.WDWebX5Initializer;
import com.qualator.lib.webview.external.TBSInitCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
@Export
public class TbsDexOptService {

    private static final String TAG = "TbsDexOptService";
    /**
     * Preference key used as a crash guard around WebView creation in prepareWebView.
     */
    private static final String LAST_WEB_VIEW_CRASH = "last_web_view_crash";

    private static int mLaunch = 1;
    /**
     * Bound to the main looper; it runs the delayed fallback check that dispatchService posts.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Passed to every startForeground call, in both IntentServiceRunner and InnerService.
     */
    private static int notificationId = -1119860827;
    /**
     * Written by start and, on API 22 and above, overwritten in DexOptTask from the job extras; it
     * decides whether prepareWebView really builds a view.
     */
    private static boolean processPrepare = true;


    /**
     * 进行webview DexOpt的具体操作
     */
    private static void onHandleWork() {
        // Runs on the runner's worker thread; the rest of the work continues in the init callback
        // that initWebView registers.
        Application application = Framework.app();
        initWebView(application);
    }

    /**
     * Every path through here ends by killing the current process, so nothing may be expected to
     * run after it in that process.
     */
    private static void prepareWebView(final Context context) {
        // dexopt 已完成，直接结束进程
        if (PreferencesUtils.getBooleanPreference(context, "has_finish_dexopt")) {
            // Work already done: the process ends at once and no WebView is touched.
            Process.killProcess(Process.myPid());
            return;
        }
        Long startTime = System.currentTimeMillis();
        // The current dex2oat flag is saved so it can be restored after the attempt; it is forced
        // on only when the VM is ART.
        boolean isDex2OatEnabled = ARTRuntimeUtil.isDex2oatEnabled();
        if (!isDex2OatEnabled && ARTRuntimeUtil.isVMArt()) {
            ARTRuntimeUtil.setIsDex2oatEnabled(true);
        }

        // The guard is set to true before the view is built and cleared after. If building the
        // view kills the process, the flag stays true, and the next run skips creation and only
        // restores the flag and exits.
        boolean lastWebViewCrash = PreferencesUtils.getBooleanPreference(context, LAST_WEB_VIEW_CRASH);
        if (!lastWebViewCrash) {
            PreferencesUtils.setBooleanPreference(context, LAST_WEB_VIEW_CRASH, true);
            try {
                WebViewHookUtil.reportWebViewIssue("TbsProcessPrepare", "processPrepare is ", String.valueOf(processPrepare));
                // With processPrepare false, the work is marked done without building any view.
                if (processPrepare) {
                    WDWebView wdWebView = new WDWebView(context);
                    // Done is recorded only if the view exposes its engine extension; if it does
                    // not, the next start tries again.
                    if (wdWebView.getX5WebViewExtension() != null) {
                        PreferencesUtils.setBooleanPreference(context, "has_finish_dexopt", true);
                    }
                    Log.e("TbsDexOptService", "pid:" + Process.myPid());
                    Log.e("TbsDexOptService", "WebView_create_time:" + (System.currentTimeMillis() - startTime));
                } else {
                    PreferencesUtils.setBooleanPreference(context, "has_finish_dexopt", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after normal completion and after a caught Exception, so only a crash that
            // ends the process leaves the guard set.
            PreferencesUtils.setBooleanPreference(context, LAST_WEB_VIEW_CRASH, false);
        }
        ARTRuntimeUtil.setIsDex2oatEnabled(isDex2OatEnabled);
        // The process ends whatever the outcome, including when the guard made the method skip
        // creation.
        Process.killProcess(Process.myPid());
    }

    private static void initWebView(final Application application) {
        // The config callback returns an empty whitelist pattern with whitelisting enabled, an
        // empty file-URI pattern, and useSysCore false.
        Configuration configuration = Configuration.newBuilder(application.getApplicationContext()).
                appIdentifier("com.jalnelix.android.wdb.webview", "WDBuyer").debug(false).
                launchOption(mLaunch).additionalHttpHeaders(true).configCallback(new WDWebX5.ConfigCallback() {
            @Override
            public String getWhiteListPattern() {
                return "";
            }

            @Override
            public boolean getWhiteListEnable() {
                return true;
            }

            @Override
            public String getFileUriPattern() {
                return "";
            }

            @Override
            public boolean useSysCore() {
                return false;
            }
        }).build();

        WDWebX5Initializer.init(application.getApplicationContext(), configuration, new TBSInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean isFinished) {
                // The isFinished flag is ignored, so preparation proceeds whether or not view init
                // reports success.
                prepareWebView(application);
            }
        });
    }

    public static void start(Context context) {
        // Defaults to actually building the view.
        start(context, true);
    }

    public static void start(Context context, boolean processPrepare) {

        TbsDexOptService.processPrepare = processPrepare;

        dispatchService(context);
    }

    private static void dispatchService(Context context) {
        try {
            // Before API 26 only the IntentService is started. From API 26 the job is scheduled
            // and backed by a delayed check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                runDex2oatServiceByIntentService(context);
            } else {
                try {
                    // Scheduling errors are swallowed here because the delayed check below can
                    // still start the IntentService.
                    runDex2oatServiceByJobScheduler(context);
                } catch (Throwable tr) {
                }
                // After 5 seconds, if has_finish_dexopt is still false and TbsDex2OatWatcher
                // reports no running service, it starts the IntentService instead.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PreferencesUtils.getBooleanPreference(context, "has_finish_dexopt")) {
                            return;
                        }
                        Log.i(TAG, "check if dex2oat service is running.");
                        if (!TbsDex2OatWatcher.isDex2oatServiceRunning(context)) {
                            Log.w(TAG, "dex2oat service is not running, retry with IntentService.");
                            try {
                                runDex2oatServiceByIntentService(context);
                                Log.i(TAG, "successfully start patch service with IntentService.");
                            } catch (Throwable tr) {
                                Log.e(TAG, "failure to start patch service with IntentService");
                            }
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(5));
            }
        } catch (Throwable tr) {
            Log.e(TAG, "start dex2oat service fail, exception:" + tr);
        }
    }

    @TargetApi(26)
    private static boolean runDex2oatServiceByJobScheduler(Context context) {
        Log.i(TAG, "run dex2oat service by job scheduler.");
        // Uses a fixed job id, so scheduling again replaces any pending job with that id.
        JobInfo.Builder builder = new JobInfo.Builder(1001, new ComponentName(context, JobServiceRunner.class));
        // The deadline is in milliseconds, so the job becomes due almost at once.
        builder.setOverrideDeadline(5);
        PersistableBundle bundle = new PersistableBundle();
        // PersistableBundle.putBoolean needs API 22; on API 21 the job reads no flag and keeps the
        // static value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            bundle.putBoolean("processPrepare", processPrepare);
        }
        builder.setExtras(bundle);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.e(TAG, "jobScheduler is null.");
            return false;
        }
        // The boolean result is not used by dispatchService.
        int scheduleResult = jobScheduler.schedule(builder.build());
        if (scheduleResult == JobScheduler.RESULT_SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    private static void runDex2oatServiceByIntentService(Context context) {
        Log.i(TAG, "run tbs opt service by intent service.");
        Intent intent = new Intent(context, IntentServiceRunner.class);
        context.startService(intent);
    }

    /**
     * Uses the same API-level split as dispatchService, so it reports the first-choice runner. On
     * API 26 and above that is JobServiceRunner even when the fallback started
     * IntentServiceRunner.
     */
    public static Class<? extends Service> getExpectedRealRunnerClass() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return IntentServiceRunner.class;
        } else {
            return JobServiceRunner.class;
        }
    }

    @Export
    public static class IntentServiceRunner extends IntentService {

        public IntentServiceRunner() {
            super("TinkerPatchService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Priority is raised before the work starts.
            increasingPriority();
            TbsDexOptService.onHandleWork();
        }

        /**
         * Skipped on API 26 and above and on ZUK devices. Otherwise it starts foreground with an
         * empty Notification, and on API 18 and above it also starts InnerService.
         */
        private void increasingPriority() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "for system version >= Android O, we just ignore increasingPriority job to avoid crash or toasts.");
                return;
            }
            if ("ZUK".equals(Build.MANUFACTURER)) {
                Log.i(TAG, "for ZUK device, we just ignore increasingPriority job to avoid crash.");
                return;
            }
            Log.i(TAG, "try to increase patch process priority");
            try {
                Notification notification = new Notification();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    startForeground(notificationId, notification);
                } else {
                    startForeground(notificationId, notification);
                    //start InnerService
                    Intent innerIntent = new Intent(this, InnerService.class);
                    startService(innerIntent);
                }
            } catch (Throwable throwable) {
                Log.i(TAG, "try to increase patch process priority error:" + throwable);
            }
        }

        /**
         * Enters the foreground with the shared notification id, then stops itself right away;
         * onDestroy removes the notification.
         */
        public static class InnerService extends Service {


            @Override
            public void onCreate() {
                super.onCreate();
                try {
                    startForeground(notificationId, new Notification());
                } catch (Throwable e) {
                    Log.e(TAG, "InnerService set service for push exception:%s.", e);
                }
                stopSelf();
            }

            @Override
            public void onDestroy() {
                stopForeground(true);
                super.onDestroy();
            }

            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
        }
    }

    @TargetApi(21)
    @Export
    public static class JobServiceRunner extends JobService {
        private DexOptTask mTask = null;

        @Override
        public boolean onStartJob(JobParameters params) {
            // Returning true keeps the job active until DexOptTask calls jobFinished.
            mTask = new DexOptTask(this);
            mTask.execute(params);
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            Log.w(TAG, "Stopping TinkerPatchJob service.");
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            // Returning false asks the scheduler not to reschedule the stopped job.
            return false;
        }

        private static class DexOptTask extends AsyncTask<JobParameters, Void, Void> {
            /**
             * Weak, so a pending task does not keep a destroyed service alive.
             */
            private final WeakReference<JobService> serviceRef;

            DexOptTask(JobService jobService) {
                this.serviceRef = new WeakReference<JobService>(jobService);
            }

            @Override
            protected Void doInBackground(JobParameters... params) {
                JobParameters jobParameters = params[0];
                PersistableBundle persistableBundle = jobParameters.getExtras();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Copies the flag from the job extras into the shared static before
                    // onHandleWork reads it.
                    processPrepare = persistableBundle.getBoolean("processPrepare");
                }
                JobService service = serviceRef.get();
                // If the service is gone, it returns without doing the work and without calling
                // jobFinished.
                if (service == null) {
                    Log.e(TAG, "unexpected case: holder job service is null.");
                    return null;
                }
                onHandleWork();
                // Reports completion with no reschedule once onHandleWork has returned.
                notifyJobFinished(jobParameters);
                return null;
            }

            private void notifyJobFinished(JobParameters params) {
                JobService service = serviceRef.get();
                if (service != null) {
                    service.jobFinished(params, false);
                }
            }
        }
    }
}
