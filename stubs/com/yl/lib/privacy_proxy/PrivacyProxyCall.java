// Stand-in for the privacy proxy library (com.yl.lib.privacy_proxy): each call passes through to
// the Android call it names.
package com.yl.lib.privacy_proxy;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class PrivacyProxyCall {

    public static class Proxy {

        public static File getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory();
        }

        public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            return pm.getPackageInfo(packageName, flags);
        }

        public static List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
            return pm.queryIntentActivities(intent, flags);
        }

        public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
            return am.getRunningAppProcesses();
        }

        public static ClipData getPrimaryClip(ClipboardManager clipboard) {
            return clipboard.getPrimaryClip();
        }

        public static void setPrimaryClip(ClipboardManager clipboard, ClipData clip) {
            clipboard.setPrimaryClip(clip);
        }
    }
}
