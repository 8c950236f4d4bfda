// Stand-in for the buyer app's location helper: a fix from the location SDK (Android's
// LocationManager), kept as the last known location; the location permission checked with
// Android and answered at once, a refusal remembered in the preferences.
package com.jalnelix.android.wdb.business.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.fenvolin.Globals;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class GpsManager {

    private static final String KEY_LOCATION = "gps_last_location";
    private static final String KEY_DENY = "gps_permission_deny";

    private final Context context;
    private final LocationCallback callback;
    private final TencentLocationListener listener = new TencentLocationListener() {
        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            stopLocation(context);
            if (callback == null) {
                return;
            }
            if (error != TencentLocation.ERROR_OK) {
                callback.onLocationFail(reason);
                return;
            }
            FileUtil.saveString(context, KEY_LOCATION, location.getLatitude() + "," + location.getLongitude() + ","
                    + location.getCity() + "," + location.getProvince() + "," + location.getNation());
            callback.onLocationSuccess(location);
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
        }
    };

    public interface LocationCallback {
        void onLocationSuccess(TencentLocation location);

        void onLocationFail(String error);

        void onLocationException(Exception e);

        void onLocationUnChanged(TencentLocation location);
    }

    public interface IRequestPermissionListener {
        void onGranted();

        void onDenied();
    }

    public static class LastKnownLocation {
        public double latitude;
        public double longitude;
        public String city;
        public String province;
        public String nation;
    }

    public GpsManager(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static LastKnownLocation getLastKnownLocation() {
        String[] parts = FileUtil.loadString(Globals.getApplication(), KEY_LOCATION).split(",", -1);
        if (parts.length != 5) {
            return null;
        }
        LastKnownLocation location = new LastKnownLocation();
        location.latitude = Double.parseDouble(parts[0]);
        location.longitude = Double.parseDouble(parts[1]);
        location.city = parts[2];
        location.province = parts[3];
        location.nation = parts[4];
        return location;
    }

    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocation(long timeInterval, int disInterval) {
        try {
            TencentLocationManager.getInstance(context)
                    .requestLocationUpdates(TencentLocationRequest.create().setInterval(timeInterval), listener);
        } catch (Exception e) {
            if (callback != null) {
                callback.onLocationException(e);
            }
        }
    }

    public void stopLocation(Context context) {
        TencentLocationManager.getInstance(context).removeUpdates(listener);
    }

    public static boolean getLocationPermissionDeny() {
        return FileUtil.loadInt(Globals.getApplication(), KEY_DENY, 0) == 1;
    }

    public static void saveLocationPermissionDeny(boolean deny) {
        FileUtil.saveInt(Globals.getApplication(), KEY_DENY, deny ? 1 : 0);
    }

    public static void requestLocationPermission(IRequestPermissionListener listener, Activity activity) {
        if (new GpsManager(activity, null).checkLocationPermission()) {
            listener.onGranted();
        } else {
            saveLocationPermissionDeny(true);
            listener.onDenied();
        }
    }

    public static void requestLocationPermissionNoFloat(IRequestPermissionListener listener, Activity activity) {
        requestLocationPermission(listener, activity);
    }
}
