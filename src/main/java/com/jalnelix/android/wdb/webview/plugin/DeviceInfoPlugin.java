/*
 * Serves a deprecated set of bridge actions: a timing alert, a generic alert dialog and device
 * identity lookups. handle records a tracking event for every call, then dispatches on the action
 * name to a private helper, and each helper answers through the bridge callback. The alert is
 * shown on the activity from ActivityAwarePlugin. The identity actions read the app name, version
 * and device id from global helpers.
 */
package com.jalnelix.android.wdb.webview.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.webview.R;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统信息
 */
@JSBridgeInject
@Deprecated
public class DeviceInfoPlugin extends ActivityAwarePlugin {

    public DeviceInfoPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("testLossTime");
        list.add("alert");
        list.add("getDeviceId");
        list.add("getDeviceInfo");
        return list;
    }

    @Override
    public void handle(String act, JSONObject params, ICallback callback) {
        //UT数据上报
        TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
        builder.setEventId(3507);
        builder.setArg1(act);
        WDUT.commitEvent(builder);

        if ("testLossTime".equals(act)) {
            showLossTime(params, callback);
        } else if ("alert".equals(act)) {
            showAlert(params, callback);
        } else if ("getDeviceId".equals(act)) {
            getDeviceId(params, callback);
        } else if ("getDeviceInfo".equals(act)) {
            sendDeviceInfo(params, callback);
        }
    }

    private void showLossTime(JSONObject params, ICallback callback) {
        // A missing timeStamp reads as 0, which makes the shown value the current epoch
        // milliseconds. For example, with now at 5000 and timeStamp at 4200 the alert shows "800".
        long timeStamp = params.optLong("timeStamp");
        long lossTime = System.currentTimeMillis() - timeStamp;
        try {
            JSONObject object = new JSONObject();
            object.put("title", "coseTime");
            object.put("message", lossTime + "");
            // Reuses showAlert, so the callback receives the same result:true answer.
            showAlert(object, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAlert(JSONObject object, ICallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = null;
        String message = null;
        try {
            title = object.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty or missing title falls back to a resource string, while a missing message
        // leaves the dialog body null.
        builder.setTitle(TextUtils.isEmpty(title) ? getContext()
                .getString(R.string.dialog_title_system_msg) : title);

        try {
            message = object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Back presses and outside taps do not dismiss the dialog; only the OK button does.
        builder.setCancelable(false);
        builder.create();
        builder.show();

        // Success is sent as soon as the dialog is shown, not when the user taps OK.
        if (callback != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("result", true);
                callback.onSuccess(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getDeviceId(JSONObject params, ICallback callback) {
        String deviceId = getCuid(Globals.getApplication());
        JSONObject result = new JSONObject();
        // An empty id yields an empty result object rather than a failure.
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                result.put("deviceId", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        callback.onSuccess(result);
    }

    private void sendDeviceInfo(JSONObject params, ICallback callback) {
        String appName = Globals.getAppName();
        String appVersion = Globals.getVersionName();
        String deviceId = getCuid(Globals.getApplication());

        try {
            JSONObject jsonObject = new JSONObject();
            // Empty values are sent as the literal string "null", so all three keys are always
            // present.
            jsonObject.put("appName", TextUtils.isEmpty(appName) ? "null" : appName);
            jsonObject.put("appVersion", TextUtils.isEmpty(appVersion) ? "null" : appVersion);
            jsonObject.put("deviceId", TextUtils.isEmpty(deviceId) ? "null" : deviceId);
            callback.onSuccess(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCuid(Context context) {
        return WDUT.getCUIDSync();
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
