/*
 * Exposes calendar reminder actions to JavaScript: checking calendar permission, adding a reminder
 * event and deleting one, all carried out by CalendarUtils against the current activity. The add
 * and delete paths read their fields from the JSON parameter and give CalendarUtils a listener.
 * That listener goes through notifyCalendarStatus, which posts the bridge reply on the UI thread
 * with "status" "0" for success or "1" for error. The permission path answers straight from its
 * own listener with three status codes of its own.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.jalnelix.android.wdb.webview.util.CalendarUtils;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历插件，用于添加和删除日历备忘录、判断日历权限
 */
@JSBridgeInject
public class CalendarPlugin extends AbsPlugin {

    public CalendarPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("checkCalendarPermission");
        identifiers.add("addCalendarRemind");
        identifiers.add("deleteCalendarRemind");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        if ("checkCalendarPermission".equals(identifier)) {
            checkCalendarPermission(callback);
        } else if ("addCalendarRemind".equals(identifier)) {
            addCalendarRemind(param, callback);
        } else if ("deleteCalendarRemind".equals(identifier)) {
            deleteCalendarRemind(param, callback);
        }
    }

    private void addCalendarRemind(JSONObject param, final ICallback callback) {
        // Missing fields fall back to empty text and zero times, so a call without beginTime or
        // endTime passes 0 to CalendarUtils rather than failing here.
        String title = param.optString("title", "");
        String description = param.optString("description", "");
        long beginTime = param.optLong("beginTime", 0);
        long endTime = param.optLong("endTime", 0);
        // remindMinutes also defaults to 0 when the page leaves it out.
        int remindMinutes = param.optInt("remindMinutes", 0);

        CalendarUtils.addCalendarEventRemind(getActivity(), title, description, beginTime,
                                             endTime, remindMinutes, new CalendarUtils.onCalendarRemindListener() {

                    @Override
                    public void onError(Status status) {
                        notifyCalendarStatus(callback, "1");
                    }

                    @Override
                    public void onSuccess() {
                        notifyCalendarStatus(callback, "0");
                    }
                });
    }

    private void deleteCalendarRemind(JSONObject param, final ICallback callback) {
        String title = param.optString("title", "");
        String description = param.optString("description", "");
        long beginTime = param.optLong("beginTime", 0);
        long endTime = param.optLong("endTime", 0);

        // Deletion reads the same title, description and time fields as addition, but not
        // remindMinutes.
        CalendarUtils.deleteCalendarEventRemind(getActivity(), title, description, beginTime,
                                                endTime, new CalendarUtils.onCalendarRemindListener() {
                    @Override
                    public void onError(Status status) {
                        notifyCalendarStatus(callback, "1");
                    }

                    @Override
                    public void onSuccess() {
                        notifyCalendarStatus(callback, "0");
                    }
                });
    }

    /**
     * Replies are posted to the current activity's UI thread; when getActivity returns null the
     * callback is never invoked.
     */
    private void notifyCalendarStatus(final ICallback callback, final String status) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", status);
                        callback.onSuccess(jsonObject);
                    } catch (Exception e) {
                        // A failure while building the JSON is reported with an empty error
                        // message.
                        callback.onFail("");
                    }
                }
            });
        }
    }

    private void checkCalendarPermission(final ICallback callback) {
        CalendarUtils.checkPermission(getActivity(), new CalendarUtils.onCalendarPermissionListener() {
            @Override
            public void onStatus(Status status) {
                // Permission states map to status codes: GRANTED gives "0", NEVER_ASK_AGAIN gives
                // "1" and DENIED gives "2". Any other state falls to default and the callback is
                // not invoked. Unlike the add and delete replies, these run on whatever thread the
                // listener is called on.
                switch (status) {
                    case GRANTED:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("status", "0");
                            callback.onSuccess(jsonObject);
                        } catch (JSONException e) {
                            callback.onFail("");
                        }
                        break;
                    case DENIED:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("status", "2");
                            callback.onSuccess(jsonObject);
                        } catch (JSONException e) {
                            callback.onFail("");
                        }
                        break;
                    case NEVER_ASK_AGAIN:
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("status", "1");
                            callback.onSuccess(jsonObject);
                        } catch (JSONException e) {
                            callback.onFail("");
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The module name is the same "WDJSBridge" returned by every plugin in this package.
     */
    @Override
    public String module() {
        return "WDJSBridge";
    }

}
