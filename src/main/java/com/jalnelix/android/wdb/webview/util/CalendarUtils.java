/*
 * Manages reminders in the system calendar through the CalendarContract content provider. The
 * public entry points for adding, deleting and querying run on the VExecutorManager IO pool,
 * request calendar permissions through WDPermissions, and report through the listener interfaces
 * declared below. Adding and querying first call checkAndAddCalendarAccounts to find or create
 * this app's calendar, then queryCalendarEvent to look for a matching event. Only adding goes on
 * to insertCalendarEvent and a reminder row. The private helpers pass results out of their
 * permission callbacks through one-element arrays that are read right after request() returns.
 */
package com.jalnelix.android.wdb.webview.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.fenvolin.compat.permission.OnPermissionListener;
import com.fenvolin.compat.permission.WDPermissions;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.qualator.framework.annotation.Export;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@Export
public class CalendarUtils {
    /**
     * All four values are the same text. The display name is the lookup key in
     * checkCalendarAccounts, while account name and type identify the owning account when a
     * calendar is inserted.
     */
    private static final String CALENDARS_NAME = "ExampleShop";
    private static final String CALENDARS_ACCOUNT_TYPE = "ExampleShop";
    private static final String CALENDARS_ACCOUNT_NAME = "ExampleShop";
    private static final String CALENDARS_DISPLAY_NAME = "ExampleShop";

    /**
     * Provider URIs for the calendars, events and reminders tables, parsed again on each use.
     */
    private static String calendarURL;
    private static String calendarEventURL;
    private static String calendarRemainderURL;

    static {
        calendarURL = "content://com.android.calendar/calendars";
        calendarEventURL = "content://com.android.calendar/events";
        calendarRemainderURL = "content://com.android.calendar/reminders";
    }

    /**
     * Only reports the WRITE_CALENDAR outcome to permissionListener; it doesn't touch the
     * calendar.
     */
    public static void checkPermission(final Activity context, final onCalendarPermissionListener permissionListener) {
        WDPermissions.init(context).withPermission(Manifest.permission.WRITE_CALENDAR)
                .setPermissionListener(new OnPermissionListener() {
                    @Override
                    public void onGranted(List<String> perms) {
                        permissionListener.onStatus(onCalendarPermissionListener.Status.GRANTED);
                    }

                    @Override
                    public void onDenied(List<String> perms) {
                        // After a denial, a false rationale flag is read as "don't ask again";
                        // otherwise the denial is reported as plain DENIED.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                                Manifest.permission.WRITE_CALENDAR)) {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            permissionListener.onStatus(onCalendarPermissionListener.Status.NEVER_ASK_AGAIN);
                        } else
                            permissionListener.onStatus(onCalendarPermissionListener.Status.DENIED);
                    }
                }).request();
    }

    /**
     * 检查是否存在现有账户，存在则返回，否则新增账户
     *
     * @return 系统日历账户,负数为账户添加失败
     */
    public static int checkAndAddCalendarAccounts(final Activity activity) {
        // Looks up first, so repeated calls reuse one calendar instead of creating a new one each
        // time.
        int oldId = checkCalendarAccounts(activity); // 获取日历账户的id
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(activity); // 添加日历账户，继续往下走
            if (addId >= 0) {
                // Re-queries instead of returning addId, so the caller gets the id as found by
                // display name. For example, nothing is found (-1), the insert succeeds with row
                // id 7, and the second lookup returns 7.
                return checkCalendarAccounts(activity); // 添加账户成功
            } else {
                return -1; // 添加账户失败
            }
        }
    }

    /**
     * 检查用户账户是否存在
     *
     * @return 系统日历账户,负数为账户不存在
     */
    private static int checkCalendarAccounts(final Activity context) {
        // The one-element array lets the anonymous listener store a value the method reads after
        // request(); -1 stands for not found or not permitted.
        final int[] result = new int[1];
        WDPermissions.init(context).withPermission(Manifest.permission.READ_CALENDAR)
                .setPermissionListener(new OnPermissionListener() {
                    @Override
                    public void onGranted(List<String> perms) {
                        // Matches calendars by display name only, so several rows can match.
                        Cursor cursor = PrivacyProxyResolver.Proxy.query(context.getContentResolver(), Uri.parse(calendarURL), null,
                                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?",
                                new String[]{CALENDARS_DISPLAY_NAME},
                                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " ASC ");
                        try {
                            if (cursor == null) { // 查询返回空值
                                result[0] = -1;
                            } else if (cursor.getCount() > 0) {
                                // Rows are sorted by CALENDAR_ACCESS_LEVEL ascending, so the last
                                // row is the matching calendar with the highest access level, such
                                // as an owner-level one over a read-only one.
                                cursor.moveToLast();
                                result[0] = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                            } else {
                                result[0] = -1;
                            }
                        } finally {
                            // Closed in finally, so the cursor is released even if reading the id
                            // throws.
                            if (cursor != null)
                                cursor.close();
                        }

                    }

                    @Override
                    public void onDenied(List<String> perms) {
                        result[0] = -1; // 添加账户失败
                    }
                }).request();

        return result[0];
    }

    /**
     * 添加日历账户
     *
     * @return 系统日历账户,负数为账户添加失败
     */
    private static long addCalendarAccount(final Activity context) {
        final long[] id = new long[1];
        WDPermissions.init(context).withPermission(Manifest.permission.READ_CALENDAR)
                .setPermissionListener(new OnPermissionListener() {
                    @Override
                    public void onGranted(List<String> perms) {
                        TimeZone timeZone = TimeZone.getDefault();
                        android.content.ContentValues cv = new android.content.ContentValues();
                        cv.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
                        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
                        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
                        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
                        cv.put(CalendarContract.Calendars.VISIBLE, 1);
                        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
                        // Owner access and SYNC_EVENTS set to 1, so the calendar can hold and show
                        // the events this class writes.
                        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                                CalendarContract.Calendars.CAL_ACCESS_OWNER);
                        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
                        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
                        cv.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
                        // Reset before trying, so an insert that fails or throws reports -1.
                        id[0] = -1;
                        try {
                            Uri calendarUri = Uri.parse(calendarURL);
                            // The provider lets only sync adapters create calendar rows, so the
                            // URI carries CALLER_IS_SYNCADAPTER=true plus the account name and
                            // type that match the values in cv.
                            calendarUri = calendarUri.buildUpon()
                                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                                            CALENDARS_ACCOUNT_NAME)
                                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                                            CALENDARS_ACCOUNT_TYPE)
                                    .build();

                            Uri result = PrivacyProxyResolver.Proxy.insert(context.getContentResolver(), calendarUri, cv);
                            // parseId reads the trailing numeric segment of the returned row URI:
                            // .../calendars/7 gives 7.
                            id[0] = result != null ? ContentUris.parseId(result) : -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDenied(List<String> perms) {
                        id[0] = -1;
                    }
                }).request();

        return id[0];
    }

    /**
     * 插入日历事件
     *
     * @return 新事件的Uri，失败为null
     */
    private static Uri insertCalendarEvent(final Activity context, final long calendar_id, final String title, final String description, final long begintime, final long endtime) {
        // Stays null when permission is denied or the insert returns null; addCalendarEventRemind
        // treats null as EVENT_ERROR.
        final Uri[] newEvent = new Uri[1];
        WDPermissions.init(context).withPermission(Manifest.permission.WRITE_CALENDAR)
                .setPermissionListener(new OnPermissionListener() {
                    @Override
                    public void onGranted(List<String> perms) {
                        ContentValues mCV = new ContentValues();
                        mCV.put(Events.TITLE, title);
                        mCV.put(Events.DESCRIPTION, description);
                        mCV.put(Events.CALENDAR_ID, calendar_id);
                        mCV.put(Events.DTSTART, begintime);
                        mCV.put(Events.DTEND, endtime);
                        // HAS_ALARM only marks the event as having reminders;
                        // addCalendarEventRemind adds the reminder row afterwards.
                        mCV.put(Events.HAS_ALARM, 1);//设置有闹钟提醒
                        mCV.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());  //这个是时区，必须要设置
                        //Inserting an event returns the content URI for the new event
                        newEvent[0] = PrivacyProxyResolver.Proxy.insert(context.getContentResolver(), Uri.parse(calendarEventURL), mCV);

                    }

                    @Override
                    public void onDenied(List<String> perms) {

                    }
                }).request();
        return newEvent[0];
    }

    /**
     * 查询日历事件id
     *
     * @return 事件id，不存在为null
     */
    public static String queryCalendarEvent(final Activity context, final long calendar_id, final String calendarEventTitle,
                                            final String description, final long start_time, final long endTime) {
        // The result stays null when no event matches, the cursor is null, or permission is
        // denied.
        final String[] eventId = new String[1];
        WDPermissions.init(context).withPermission(Manifest.permission.READ_CALENDAR)
                .setPermissionListener(new OnPermissionListener() {
                    @Override
                    public void onGranted(List<String> perms) {
                        // The provider filters only by title; the loop below checks the other
                        // fields itself.
                        Cursor eventCursor = PrivacyProxyResolver.Proxy.query(context.getContentResolver(), Uri.parse(calendarEventURL), null,
                                Events.TITLE + "=?", new String[]{calendarEventTitle},
                                null);
                        if (eventCursor == null) {
                            return;
                        }// 查询返回空值
                        try {
                            if (eventCursor.moveToFirst()) {
                                do {
                                    final String eventTitle = eventCursor.getString(eventCursor
                                            .getColumnIndex(Events.TITLE));
                                    final String eventDescription = eventCursor.getString(eventCursor
                                            .getColumnIndex(Events.DESCRIPTION));
                                    final long calendarId = eventCursor.getLong(eventCursor
                                            .getColumnIndex(Events.CALENDAR_ID));
                                    final long startTime = eventCursor.getLong(eventCursor
                                            .getColumnIndex(Events.DTSTART));

                                    //校验是否唯一
                                    if (TextUtils.equals(calendarEventTitle, eventTitle)
                                            && TextUtils.equals(description, eventDescription)
                                            && calendar_id == calendarId
                                            && startTime == start_time) {
                                        // Title, description, calendar id and start time must all
                                        // match, and TextUtils.equals treats two nulls as equal.
                                        // The loop doesn't stop on a hit, so with several matches
                                        // the last one's _id is returned.
                                        eventId[0] = eventCursor.getString(eventCursor.getColumnIndex(Calendars._ID));
                                    }
                                } while (eventCursor.moveToNext());
                            }
                        } finally {
                            eventCursor.close();
                        }
                    }

                    @Override
                    public void onDenied(List<String> perms) {

                    }
                }).request();
        return eventId[0];
    }

    /**
     * 添加日历提醒
     */
    public static void addCalendarEventRemind(final Activity activity, final String title,
                                              final String description, final long beginTime,
                                              final long endTime, final int minutes, final onCalendarRemindListener listener) {
        // The work runs on the IO pool, so listener methods are called from a background thread,
        // not the UI thread.
        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public synchronized void run() {
                WDPermissions.init(activity)
                        .withPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,
                                Manifest.permission.READ_CALENDAR})
                        .setPermissionListener(new OnPermissionListener() {
                            @Override
                            public void onGranted(List<String> perms) {
                                //1.检查是否有系统日历账户，没有则添加
                                long calID = checkAndAddCalendarAccounts(activity);
                                // A negative id, from either lookup or creation, ends with
                                // CALENDAR_ERROR.
                                if (calID < 0) {
                                    if (listener != null) {
                                        listener.onError(onCalendarRemindListener.Status.CALENDAR_ERROR);
                                    }
                                    return;
                                }
                                // An event with the same title, description, calendar and start
                                // time counts as already set, so a second call adds no duplicate
                                // event.
                                String eventID = queryCalendarEvent(activity, calID, title, description, beginTime, endTime);
                                if (TextUtils.isEmpty(eventID)) {
                                    //2.添加日历事件
                                    Uri newEvent = insertCalendarEvent(activity, calID, title, description, beginTime, endTime);
                                    //3.添加提醒
                                    if (null == newEvent) {
                                        if (listener != null) {
                                            listener.onError(onCalendarRemindListener.Status.EVENT_ERROR);
                                        }
                                        return;
                                    }
                                    Uri remainderUri = null;
                                    try {//添加了保护
                                        //取得新事件的id
                                        String eventId = "" + ContentUris.parseId(newEvent);
                                        //create a new remainder
                                        ContentValues mCVR = new ContentValues();
                                        // EVENT_ID is the trailing id of the inserted event URI.
                                        // An exception anywhere in this block leaves remainderUri
                                        // null and ends in REMIND_ERROR.
                                        mCVR.put(Reminders.EVENT_ID, eventId);
                                        // MINUTES is how long before DTSTART the alert fires:
                                        // minutes = 10 with a 09:00 start alerts at 08:50.
                                        mCVR.put(Reminders.MINUTES, minutes);
                                        mCVR.put(Reminders.METHOD, Reminders.METHOD_ALERT);

                                        remainderUri = PrivacyProxyResolver.Proxy.insert(activity.getContentResolver(), Uri.parse(calendarRemainderURL), mCVR);

                                    } catch (Exception e) {

                                    }

                                    if (remainderUri == null) { // 添加日历提醒失败直接返回
                                        if (listener != null) {
                                            listener.onError(onCalendarRemindListener.Status.REMIND_ERROR);
                                        }
                                        return;
                                    }

                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } else {
                                    if (listener != null) {
                                        // An existing event is reported as success without
                                        // checking or changing its reminders.
                                        listener.onSuccess();
                                    }
                                }
                            }

                            // On denial, no listener method is called.
                            @Override
                            public void onDenied(List<String> perms) {
                            }
                        }).request();
            }
        });

    }

    /**
     * 删除日历提醒
     */
    public static void deleteCalendarEventRemind(final Activity activity, final String title, final String description,
                                                 final long beginTime, final long endTime, final onCalendarRemindListener listener) {

        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public synchronized void run() {
                WDPermissions.init(activity)
                        .withPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,
                                Manifest.permission.READ_CALENDAR})
                        .setPermissionListener(new OnPermissionListener() {
                            @Override
                            public void onGranted(List<String> perms) {
                                // 查询是否有事件
                                Cursor cursor = PrivacyProxyResolver.Proxy.query(activity.getContentResolver(), Uri.parse(calendarEventURL), null,
                                        Events.TITLE + "=?", new String[]{title},
                                        null);
                                // Only the title goes to the provider. Description and start time
                                // are compared below, and unlike queryCalendarEvent the calendar
                                // id is not compared, so an event in any calendar can match.
                                try {
                                    if (cursor == null) { // 查询返回空值
                                        if (listener != null) {
                                            listener.onError(onCalendarRemindListener.Status.REMIND_ERROR);
                                        }
                                        return;
                                    }

                                    int count = cursor.getCount();
                                    if (count > 0) { // 存在事件
                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            final String eventTitle = cursor.getString(cursor
                                                    .getColumnIndex(Events.TITLE));
                                            final String eventDescription = cursor.getString(cursor
                                                    .getColumnIndex(Events.DESCRIPTION));
                                            final long startTime = cursor.getLong(cursor
                                                    .getColumnIndex(Events.DTSTART));

                                            //校验是否唯一
                                            if (!TextUtils.isEmpty(title)
                                                    && title.equals(eventTitle)
                                                    && TextUtils.equals(description, eventDescription)
                                                    && startTime == beginTime) {
                                                // Takes the _id of the current event row and builds
                                                // that event's URI for deletion.
                                                int id = cursor.getInt(cursor.getColumnIndex(Calendars._ID));// 取得id
                                                Uri deleteUri = ContentUris.withAppendedId(Uri.parse(calendarEventURL), id);

                                                // Deletes through the plain content resolver, not
                                                // the PrivacyProxyResolver used for the query.
                                                int rows = activity.getContentResolver().delete(deleteUri, null, null);
                                                if (rows <= 0) { // 删除事件失败
                                                    if (listener != null) {
                                                        listener.onError(onCalendarRemindListener.Status.REMIND_ERROR);
                                                    }
                                                    return;
                                                }

                                                // With a null listener this branch doesn't return,
                                                // so the loop continues and also deletes any further
                                                // matching events.
                                                if (rows > 0 && listener != null) { // 删除成功
                                                    listener.onSuccess();
                                                    return;
                                                }
                                            }

                                            cursor.moveToNext();

                                        }
                                    }

                                    // Reached when no row matched; having nothing to delete counts
                                    // as success.
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } finally {
                                    // The finally block also runs after the early returns above,
                                    // so the cursor is closed on every path.
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                            @Override
                            public void onDenied(List<String> perms) {
                            }
                        }).request();
            }
        });
    }

    /**
     * Outcome of checkPermission for WRITE_CALENDAR.
     */
    public interface onCalendarPermissionListener {
        enum Status {
            GRANTED,
            DENIED,
            NEVER_ASK_AGAIN
        }

        void onStatus(Status status);
    }

    /**
     * Results of adding and deleting; each Status names the step that failed.
     */
    public interface onCalendarRemindListener {
        enum Status {
            CALENDAR_ERROR,
            EVENT_ERROR,
            REMIND_ERROR
        }

        void onSuccess();

        void onError(Status status);
    }

    /**
     * 查询日历提醒是否存在
     */
    public static void queryCalendarEventRemind(final Activity activity,
                                                final String title,
                                                final String description,
                                                final long beginTime,
                                                final long endTime,
                                                final int minutes,
                                                final onCalendarQueryListener listener) {
        // Like adding, this also creates the app's calendar when it is missing, so a query can
        // write to the provider.
        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public synchronized void run() {
                WDPermissions.init(activity)
                        .withPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,
                                Manifest.permission.READ_CALENDAR})
                        .setPermissionListener(new OnPermissionListener() {
                            @Override
                            public void onGranted(List<String> perms) {
                                //1.检查是否有系统日历账户，没有则添加
                                long calID = checkAndAddCalendarAccounts(activity);
                                if (calID < 0) {
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                    return;
                                }
                                String eventID = queryCalendarEvent(activity, calID, title, description, beginTime, endTime);
                                // onResult(true) is sent only when queryCalendarEvent found a
                                // matching event id.
                                if (TextUtils.isEmpty(eventID)) {
                                    if (listener != null) {
                                        listener.onResult(false);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onResult(true);
                                    }
                                }
                            }

                            @Override
                            public void onDenied(List<String> perms) {
                                // Unlike adding and deleting, a denial still gets an answer here:
                                // false.
                                if (listener != null) {
                                    listener.onResult(false);
                                }
                            }
                        }).request();
            }
        });
    }

    /**
     * onError fires only when the calendar can't be found or created; every other outcome goes to
     * onResult.
     */
    public interface onCalendarQueryListener {
        void onError();

        void onResult(boolean isEventExists);
    }

    /**
     * 根据日期判断提醒时间
     *
     * @param month 从1开始的月份
     */
    public static long remindTimeCalculator(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        Calendar mCalendar = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1. Seconds and milliseconds are zeroed so
        // equal inputs give equal millis, which the exact DTSTART comparisons above rely on. The
        // default time zone applies, and out-of-range values roll over, so month 13 becomes
        // January of the next year.
        mCalendar.set(year, month - 1, dayOfMonth, hourOfDay, minute, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }
}
