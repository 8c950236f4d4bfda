/*
 * Answers "getLocation" with a JSON object of lat, lng, city, province and nation. A cached
 * GpsManager location is returned at once when it has a city. Otherwise a new GpsManager is
 * created with a callback that replies on a fix or an unchanged-location event, and fails on
 * error. Without location permission the page gets a failure right away. Exceptions while building
 * a reply are printed and leave the page without an answer.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.map.geolocation.TencentLocation;
import com.jalnelix.android.wdb.business.common.util.GpsManager;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Description: 获取用户位置信息
 */
@JSBridgeInject
@Export
public class LocationModule extends AbsPlugin {

    public LocationModule(final Context context){
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<String>();
        identifiers.add("getLocation");
        return identifiers;
    }

    @Override
    public void handle(String action, final JSONObject data, final ICallback callback) {

        try {
            GpsManager.LastKnownLocation location = GpsManager.getLastKnownLocation();
            // A cached location with an empty city is treated as missing and triggers a fresh
            // request.
            if(location != null && !TextUtils.isEmpty(location.city)){
                JSONObject lastLocation = new JSONObject();
                lastLocation.put("lat", location.latitude);
                lastLocation.put("lng", location.longitude);
                lastLocation.put("city", location.city);
                lastLocation.put("province", location.province);
                lastLocation.put("nation", location.nation);
                callback.onSuccess(lastLocation);
            }else{
                // onLocationSuccess and onLocationUnChanged build the same payload from the
                // TencentLocation they receive.
                GpsManager.LocationCallback locationCallback = new GpsManager.LocationCallback() {
                    //location success
                    public void onLocationSuccess(TencentLocation location) {
                        try {
                            JSONObject lastLocation = new JSONObject();
                            lastLocation.put("lat", location.getLatitude());
                            lastLocation.put("lng", location.getLongitude());
                            lastLocation.put("city", location.getCity());
                            lastLocation.put("province", location.getProvince());
                            lastLocation.put("nation", location.getNation());
                            callback.onSuccess(lastLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The error text passed in is dropped; the page gets the same fixed message
                    // for failures and exceptions.
                    public void onLocationFail(String error) {
                        try {
                            callback.onFail("cann't locatoin");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void onLocationException(Exception e) {
                        try {
                            callback.onFail("cann't locatoin");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    public void onLocationUnChanged(TencentLocation location) {
                        try {
                            JSONObject lastLocation = new JSONObject();
                            lastLocation.put("lat", location.getLatitude());
                            lastLocation.put("lng", location.getLongitude());
                            lastLocation.put("city", location.getCity());
                            lastLocation.put("province", location.getProvince());
                            lastLocation.put("nation", location.getNation());
                            callback.onSuccess(lastLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                GpsManager gpsManager = new GpsManager(getContext(), locationCallback);
                // The permission is only checked here, never requested, so a missing permission
                // fails at once. The two numbers are passed to requestLocation as given.
                if(gpsManager.checkLocationPermission()) {
                    gpsManager.stopLocation(getContext());
                    gpsManager.requestLocation(300000L, 1000);
                }else{
                    callback.onFail("locatoin without permission");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike the other plugins in this package, which use "WDJSBridge", this one registers under
     * its own module name.
     */
    @Override
    public String module() {
        return "LocationModule";
    }
}
