// Stand-in for the buyer app's notification helper: whether the user lets this app notify.
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationsUtils {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
