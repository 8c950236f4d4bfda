package com.jalnelix.android.wdb.webview;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.qualator.framework.annotation.Export;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.List;

/**
 * Class providing utility method for controlling Dex2Oat optimizer process
 */
@Export
public class TbsDex2OatWatcher {
    /**
     * Caches only a found name. A failed lookup leaves this null, so it is retried on every call.
     */
    private static String sDex2oatServiceProcessName = null;

    private TbsDex2OatWatcher() {
    }

    /**
     * Any failure returns null, such as the service not being declared. processName is the process
     * the service runs in, which is the app's own process when no separate one is set.
     */
    private static String getServiceProcessName(Context context, Class<? extends Service> clazz) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, clazz);

        ServiceInfo serviceInfo;
        try {
            serviceInfo = pm.getServiceInfo(cn, 0);
        } catch (Throwable t) {
            return null;
        }

        return serviceInfo.processName;
    }

    /**
     * Get Dex2Oat optimizer service name (process name) for the application
     *
     * @param context Context
     * @return service name when found, null when not found
     */
    public static String getDex2oatServiceName(Context context) {
        if (sDex2oatServiceProcessName != null) {
            return sDex2oatServiceProcessName;
        }

        String processName = getServiceProcessName(context, TbsDexOptService.getExpectedRealRunnerClass());
        if (processName == null) {
            return null;
        }

        sDex2oatServiceProcessName = processName;
        return sDex2oatServiceProcessName;
    }

    /**
     * Check out if dex2oat service is running for currently hosted application
     *
     * @param context Context
     * @return status of dex2oat service running when found, false when not found
     */
    public static boolean isDex2oatServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Without a resolvable service process there is nothing to look for, so this reports not
        // running.
        String serviceName = getDex2oatServiceName(context);
        if (serviceName == null) {
            return false;
        }

        try {
            // Read through PrivacyProxyCall rather than from ActivityManager directly; null is
            // treated as not running.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = PrivacyProxyCall.Proxy.getRunningAppProcesses(am);
            if (runningAppProcesses == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo runningAppProc : runningAppProcesses) {
                // Exact, case-sensitive process name match.
                if (runningAppProc.processName.equals(serviceName)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.w("TbsDex2OatWatcher", "isDex2OatServiceRunning Exception: " + e.toString());
        } catch (Error e) {
            Log.w("TbsDex2OatWatcher", "isDex2OatServiceRunning Error: " + e.toString());
        }
        return false;
    }
}
