// Stand-in for the buyer app's local push: each page's settings ({"pushDOList":[{timeStamp, title,
// content, link}]}) kept in the preferences under its identifier; the earliest entry not yet shown
// is scheduled with AlarmManager, and when due it is posted as a notification opening its link,
// marked hasShow, and the next one is scheduled.
package com.jalnelix.android.wdb.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalPushManager {

    private static final String CHANNEL = "local_push";
    private static AlarmManager.OnAlarmListener scheduled;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wdb_local_push", Context.MODE_PRIVATE);
    }

    public static boolean enableLocalPush(Context context) {
        return context.getSystemService(AlarmManager.class) != null;
    }

    /**
     * Whether the identifier still has an entry to show; settings all shown are removed.
     */
    public static boolean checkAndHealthDetect(Context context, String identifier) {
        String setting = getPushSetting(identifier, context);
        if (setting == null) {
            return false;
        }
        try {
            JSONArray list = new JSONObject(setting).optJSONArray("pushDOList");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (!list.getJSONObject(i).optBoolean("hasShow")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deletePushSetting(identifier, context);
        return false;
    }

    public static void savePushSetting(String identifier, JSONObject setting, Context context) {
        prefs(context).edit().putString(identifier, setting.toString()).apply();
    }

    public static String getPushSetting(String identifier, Context context) {
        return prefs(context).getString(identifier, null);
    }

    public static void deletePushSetting(String identifier, Context context) {
        prefs(context).edit().remove(identifier).apply();
    }

    public static void calculateNextPush(final Context context) {
        String identifier = null;
        int index = -1;
        long time = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            try {
                JSONArray list = new JSONObject(String.valueOf(entry.getValue())).getJSONArray("pushDOList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject push = list.getJSONObject(i);
                    if (!push.optBoolean("hasShow") && push.optLong("timeStamp") < time) {
                        identifier = entry.getKey();
                        index = i;
                        time = push.optLong("timeStamp");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (scheduled != null) {
            alarmManager.cancel(scheduled);
            scheduled = null;
        }
        if (identifier == null) {
            return;
        }
        final String id = identifier;
        final int at = index;
        scheduled = () -> {
            scheduled = null;
            show(context, id, at);
            calculateNextPush(context);
        };
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, CHANNEL, scheduled, new Handler(Looper.getMainLooper()));
    }

    private static void show(Context context, String identifier, int index) {
        try {
            JSONObject setting = new JSONObject(getPushSetting(identifier, context));
            JSONObject push = setting.getJSONArray("pushDOList").getJSONObject(index);
            push.put("hasShow", true);
            savePushSetting(identifier, setting, context);
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(push.optString("link")))
                    .setPackage(context.getPackageName());
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(CHANNEL).build());
            manager.notify(identifier.hashCode() + index, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(push.optString("title"))
                    .setContentText(push.optString("content"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, index, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
