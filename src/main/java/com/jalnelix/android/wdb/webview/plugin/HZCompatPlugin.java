/*
 * Serves five bridge calls under module "WDJSBridge": a timing dialog, a native alert, the device
 * id, app and device info, and a hand-off to a native login handler. handle first logs each call
 * as a trace event carrying the identifier, then dispatches by name. Device ids come from getCUID,
 * which reads the cuid field of KDEntityHelper's entity and falls back to an empty string. Dialogs
 * need an activity, which getActivity from WDBasePlugin supplies.
 */
package com.jalnelix.android.wdb.webview.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.lib.statistics.KDEntity;
import com.fenvolin.lib.statistics.KDEntityHelper;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class HZCompatPlugin extends WDBasePlugin {

    /**
     * Supplied by the creator and may be null; only callNativeLogin reads it.
     */
    private WDBJSBridge mJSBridge;

    public HZCompatPlugin(Context context, WDBJSBridge jsBridge) {
        super(context);
        this.mJSBridge = jsBridge;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        // Each entry here has a matching branch in handle; adding an identifier needs both.
        List<String> identifiers = new ArrayList<>();
        identifiers.add("testLossTime");
        identifiers.add("alert");
        identifiers.add("getDeviceId");
        identifiers.add("getDeviceInfo");
        identifiers.add("callNativeLogin");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        // HZ 兼容插件
        // log ut
        TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
        // Event 3507 is committed before dispatch, whichever branch then runs.
        builder.setEventId(3507);
        builder.setArg1(identifier);
        WDUT.commitEvent(builder);

        if ("testLossTime".equals(identifier)) {
            testLossTime(param, callback);
        } else if ("alert".equals(identifier)) {
            alert(param, callback);
        } else if ("getDeviceId".equals(identifier)) {
            getDeviceId(param, callback);
        } else if ("getDeviceInfo".equals(identifier)) {
            getDeviceInfo(param, callback);
        } else if ("callNativeLogin".equals(identifier)) {
            callNativeLogin(param, callback);
        }
    }

    private void testLossTime(JSONObject param, ICallback callback) {
        // optLong yields 0 when timeStamp is missing, so the dialog then shows the full current
        // epoch time in milliseconds.
        long timeStamp = param.optLong("timeStamp");
        // Elapsed milliseconds since the page's stamp: a stamp of 4,200 read at 5,000 shows "800".
        timeStamp = System.currentTimeMillis() - timeStamp;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", "coseTime");
            jsonObject.put("message", timeStamp + "");
            // Goes through alert, so the page is answered with {"result":true} just as for a
            // direct alert call.
            alert(jsonObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void alert(JSONObject jsonObject, ICallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title;
        try {
            // getString throws on a missing key; the catch turns that into null, so the resource
            // title below is used instead.
            title = jsonObject.getString("title");
        } catch (JSONException e) {
            title = null;
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(title)) {
            title = getContext().getString(R.string.dialog_title_system_msg);
        }
        builder.setTitle(title);
        String message;
        try {
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            message = null;
            e.printStackTrace();
        }
        // A missing message leaves null here, so the dialog shows only the title and the button.
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so only the OK button closes the dialog.
        builder.setCancelable(false);
        builder.create();
        builder.show();

        // The reply is sent as soon as the dialog is shown, not when the user presses OK; a null
        // callback is skipped.
        if (callback != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("result", true);
                callback.onSuccess(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getDeviceId(JSONObject param, ICallback callback) {
        String deviceId = getCUID(Globals.getApplication());
        JSONObject object = new JSONObject();
        // An empty id leaves the object empty, so the page still gets a reply, {}.
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                object.put("deviceId", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        callback.onSuccess(object);
    }

    private void getDeviceInfo(JSONObject param, ICallback callback) {
        String appName = Globals.getAppName();
        String appVersion = Globals.getVersionName();
        String deviceId = getCUID(Globals.getApplication());
        try {
            JSONObject jsonObject = new JSONObject();
            // Each empty value becomes the literal string "null", so all three keys are always
            // present in the reply.
            if (TextUtils.isEmpty(appName)) {
                appName = "null";
            }
            jsonObject.put("appName", appName);
            if (TextUtils.isEmpty(appVersion)) {
                appVersion = "null";
            }
            jsonObject.put("appVersion", appVersion);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "null";
            }
            jsonObject.put("deviceId", deviceId);
            callback.onSuccess(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callNativeLogin(JSONObject params, ICallback callback) {
        try {
            if (mJSBridge != null && mJSBridge.getLoginHandler() != null) {
                // The page's params and callback go to the login handler unchanged; any reply
                // comes from it.
                mJSBridge.getLoginHandler().login(getContext(), params, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------- Utils ----------------//
    private static String getCUID(Context context) {
        String cuid = "";
        // Catching Throwable turns any failure in KDEntityHelper into the empty string, as does a
        // null entity or a null cuid.
        try {
            KDEntity kdEntity = KDEntityHelper.getKDEntity(context);
            if (kdEntity != null) {
                return kdEntity.cuid == null ? "" : kdEntity.cuid;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return cuid;
    }

}
