// Stand-in for the buyer app's notification tips: a plain dialog saying notifications are off,
// whose button opens this app's notification settings.
package com.jalnelix.android.wdb.business.common.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class BizNotificationUtil {

    public static void showTipDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("通知已关闭，请在设置中开启")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
                .show();
    }
}
