/*
 * Answers "requestLocationPermission" with result "0" when location permission is held or granted,
 * and "1" otherwise. A stored denial flag returns "1" at once, unless "force" is non-zero. In that
 * case the flag is cleared and the normal path runs. If the permission is already held, the answer
 * is immediate. If not, GpsManager requests it, with or without a floating prompt depending on
 * "showFloat", and the listener sends the answer.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.app.Activity;
import android.content.Context;

import com.jalnelix.android.wdb.business.common.util.GpsManager;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class LocationPermissionPlugin extends AbsPlugin {

    public LocationPermissionPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("requestLocationPermission");
        return list;
    }

    @Override
    public void handle(String identifier, final JSONObject jsonObject, final ICallback callback) {
        // Throws out of handle, with no callback, when there is no Activity.
        if (getActivity() == null || !(getActivity() instanceof Activity)) {
            throw new IllegalArgumentException("context need Activity instance");
        }
        // Final so the anonymous listeners can fill it. Each path puts "result" once before
        // onSuccess.
        final JSONObject result = new JSONObject();
        if (GpsManager.getLocationPermissionDeny()) {
            // optInt gives 0 when "force" is absent, so by default a stored denial is respected
            // and no system request is made.
            int force = jsonObject.optInt("force");
            if (force == 0) {
                try {
                    result.put("result", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(result);
                return;
            } else {
                // Clears the stored denial so the request below can run.
                GpsManager.saveLocationPermissionDeny(false);
            }
        }
        // A fresh GpsManager is built on every call, so the permission state is read anew each
        // time.
        GpsManager gpsManager = new GpsManager(getActivity(), null);
        if (gpsManager.checkLocationPermission()) {
            try {
                result.put("result", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onSuccess(result);
        } else {
            // An absent "showFloat" reads as 0 and selects the variant without the floating
            // prompt.
            int showFloat = jsonObject.optInt("showFloat");
            if (showFloat == 0) {
                GpsManager.requestLocationPermissionNoFloat(new GpsManager.IRequestPermissionListener() {
                    @Override
                    public void onGranted() {
                        try {
                            result.put("result", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onDenied() {
                        try {
                            result.put("result", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(result);
                    }
                }, getActivity());
            } else {
                GpsManager.requestLocationPermission(new GpsManager.IRequestPermissionListener() {
                    @Override
                    public void onGranted() {
                        try {
                            result.put("result", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onDenied() {
                        try {
                            result.put("result", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(result);
                    }
                }, getActivity());
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
