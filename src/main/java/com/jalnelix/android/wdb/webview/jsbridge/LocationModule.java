/*
 * Answers getLocation with latitude, longitude and city. It first tries GpsManager's last known
 * location. Only when that is absent or lacks a city does it check for fine or coarse location
 * permission and start a fresh request, replying from the location callback. Without either
 * permission it fails at once. An exception in the synchronous path is printed, and the page then
 * gets no reply.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.map.geolocation.TencentLocation;
import com.jalnelix.android.lib.ut.util.DeviceUtil;
import com.jalnelix.android.wdb.webview.util.GpsManager;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Export
public class LocationModule extends AbsPlugin{

    public LocationModule(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "LocationModule";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("getLocation");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, final ICallback callback) {
        try{
            GpsManager.LastKnownLocation location = GpsManager.getLastKnownLocation();
            // A cached location with an empty city counts as missing, even when it has
            // coordinates.
            if(location == null || TextUtils.isEmpty(location.city)){
                boolean isPermission = false;
                if (DeviceUtil.checkPermissions(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || DeviceUtil.checkPermissions(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    isPermission = true;
                }
                if (isPermission) {
                    GpsManager.LocationCallback locationCallback = new GpsManager.LocationCallback() {
                        @Override
                        public void onLocationSuccess(TencentLocation location) {
                            try{
                                JSONObject result = new JSONObject();
                                result.put("lat", location.getLatitude());
                                result.put("lng", location.getLongitude());
                                result.put("city", location.getCity());
                                callback.onSuccess(result);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLocationFail(String errorMsg) {
                            try{
                                callback.onFail("cann't locatoin");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLocationException(Exception e) {
                            try{
                                callback.onFail("cann't locatoin");
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onLocationUnChanged(TencentLocation location) {
                            try{
                                JSONObject result = new JSONObject();
                                result.put("lat", location.getLatitude());
                                result.put("lng", location.getLongitude());
                                result.put("city", location.getCity());
                                callback.onSuccess(result);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    // A new GpsManager is built for each call. stopLocation runs on it before
                    // requestLocation starts the new request.
                    GpsManager gpsManager = new GpsManager(getContext(), locationCallback);
                    gpsManager.stopLocation(getContext());
                    // 5 * 60 * 1000 evaluates to 300000.
                    gpsManager.requestLocation(5 * 60 * 1000, 1000);
                } else {
                    callback.onFail("locatoin without permission");
                }
            }else{
                JSONObject result = new JSONObject();
                result.put("lat", location.latitude);
                result.put("lng", location.longitude);
                result.put("city", location.city);
                callback.onSuccess(result);
            }
        }catch (Exception e){
            // This also catches JSON errors from the cached branch; the callback is not called in
            // that case.
            e.printStackTrace();
        }
    }
}
