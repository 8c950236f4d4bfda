/*
 * Runs single Tencent location requests and reports each result to the instance's own callback and
 * to a static list of callbacks shared by all instances. requestLocation marks the instance as
 * locating, adds it to locatingManagers and registers its listener. The first onLocationChanged
 * unregisters the listener and clears that state. It then stores the fix under "loc_info" and
 * "loc_lasttime" and reports success, unchanged or failure. setCoordinateType stops every locating
 * instance before changing the type. getLastKnownLocation reads back the stored string without
 * making a request.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class GpsManager {
    private static final Logger logger = LogUtil.getLogger();

    private Context mContext;
    private LocationCallback mLocationCallback;
    private LocationListener mLocationListener;

    /**
     * Fix the Tencent manager already held when the request started. It is compared with the new
     * fix to choose between unchanged and success.
     */
    private TencentLocation mLastKnownLocation;
    /**
     * Time (ms) and distance limits from requestLocation. A fix counts as unchanged only when both
     * stay under their limit.
     */
    private long mTimeInterval;
    private int mDisInterval;
    /**
     * volatile, so a write made in the listener is visible to isLocating calls on other threads.
     */
    private volatile boolean mIsLocating;
    /**
     * Every event from every instance reaches these, after the instance's own callback. They stay
     * registered until removeCallbacks clears all of them.
     */
    private static List<LocationCallback> locationCallbacks = new ArrayList<LocationCallback>();
    /**
     * Instances with a request in flight, so setCoordinateType can stop them.
     */
    private static List<GpsManager> locatingManagers = new ArrayList<GpsManager>();

    public interface LocationCallback {
        void onLocationSuccess(TencentLocation tencentLocation);

        void onLocationFail(String reason);

        void onLocationUnChanged(TencentLocation tencentLocation);

        void onLocationException(Exception e);
    }

    public GpsManager(Context context, LocationCallback listener) {
        mContext = context;
        mLocationCallback = listener;
        mLocationListener = new LocationListener();
    }

    /**
     * Duplicates are not checked, so a callback added twice gets every event twice.
     */
    public static void addLocationCallback(LocationCallback locationCallback) {
        locationCallbacks.add(locationCallback);
    }

    public static void removeCallbacks() {
        locationCallbacks.clear();
    }

    public static boolean isEnable(Context cxt) {
        LocationManager alm = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }

    public static class LastKnownLocation {
        public double longitude;
        public double latitude;
        public String city;
    }

    /**
     * Splits the string saved by onLocationChanged (longitude, latitude, altitude, city) and skips
     * altitude. Returns null when nothing is saved, when there are fewer than four fields or when
     * a number fails to parse. Example: "120.1,30.2,5.0,Hangzhou" gives 120.1, 30.2 and
     * "Hangzhou".
     */
    public static LastKnownLocation getLastKnownLocation() {
        LastKnownLocation location = null;
        try {
            String locInfo = FileUtil.loadString(Globals.getApplication(), "loc_info");
            if (!TextUtils.isEmpty(locInfo)) {
                String[] infos = locInfo.split(",");
                if (infos.length > 3) {
                    location = new LastKnownLocation();
                    location.longitude = Double.parseDouble(infos[0]);
                    location.latitude = Double.parseDouble(infos[1]);
                    location.city = infos[3];
                }
            }
        } catch (Exception e) {

        }

        return location;
    }

    public boolean isLocating() {
        return mIsLocating;
    }

    public void requestLocation(long timeInterval, int disInterval) {
        // Calls made while a request is pending are ignored, and the new limits are not applied.
        if (!isLocating()) {
            mIsLocating = true;
            locatingManagers.add(this);
            mTimeInterval = timeInterval;
            mDisInterval = disInterval;

            try {
                TencentLocationManager locationManager = TencentLocationManager.getInstance(mContext);
                // Taken before the new request so the listener has something to compare the fresh
                // fix against.
                mLastKnownLocation = locationManager.getLastKnownLocation();
                TencentLocationRequest request = TencentLocationRequest.create();
                request.setRequestLevel(3);
                locationManager.requestLocationUpdates(request, mLocationListener);
            } catch (Exception e) {
                logger.e("startLocation exception", e);
                mIsLocating = false;
                locatingManagers.remove(this);
                if (null != mLocationCallback) {
                    mLocationCallback.onLocationException(e);
                }
                if (locationCallbacks != null) {
                    for (int i = 0; i < locationCallbacks.size(); i++) {
                        locationCallbacks.get(i).onLocationException(e);
                    }
                }
            }
        }
    }

    /**
     * Works whether or not a request is pending, and clears the locating state even when
     * removeUpdates throws.
     */
    public void stopLocation(Context context) {
        try {
            if (null != mLocationListener) {
                TencentLocationManager.getInstance(context).removeUpdates(mLocationListener);
            }
        } catch (Exception e) {
            logger.e("stopLocation exception", e);
        }

        mIsLocating = false;
        locatingManagers.remove(this);
    }

    private class LocationListener implements TencentLocationListener {

        @Override
        public void onLocationChanged(TencentLocation location, int errorno, String lbs) {
            try {
                TencentLocationManager.getInstance(mContext).removeUpdates(this);
            } catch (Exception e) {
                logger.e("stopLocation exception", e);
            }

            mIsLocating = false;
            locatingManagers.remove(GpsManager.this);

            if (errorno == TencentLocation.ERROR_OK) {
                boolean isChanged = true;

                // All instances share the file keys, so this time may come from another instance's
                // fix.
                long lastTime = FileUtil.loadLong(mContext, "loc_lasttime");
                if (null != mLastKnownLocation) {
                    // Unchanged requires a previous fix, less than mTimeInterval ms since the last
                    // saved fix, and a distance under mDisInterval. Example: with limits 60000 and
                    // 100, a fix 30 s later and 50 away is unchanged, while a fix 90 s later is a
                    // success.
                    if ((System.currentTimeMillis() - lastTime) < mTimeInterval
                            && (null != location && (TencentLocationUtils.distanceBetween(mLastKnownLocation, location) < mDisInterval))) {
                        isChanged = false;
                    }
                }
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                double altitude = location.getAltitude();

                String city = location.getCity();

                String currentLoc = longitude + "," + latitude + "," + altitude + "," + city;

                // Saved even when the fix is unchanged, so loc_lasttime moves forward on every
                // good fix and the time window restarts.
                FileUtil.saveString(mContext, "loc_info", currentLoc);

                FileUtil.saveLong(mContext, "loc_lasttime", System.currentTimeMillis());
                logger.d("Location OK! longitute:" + longitude + ", latitude:" + latitude + ", altitude" + altitude);

                if (!isChanged) {
                    if (null != mLocationCallback) {
                        mLocationCallback.onLocationUnChanged(location);
                    }
                    if (locationCallbacks != null) {
                        for (int i = 0; i < locationCallbacks.size(); i++) {
                            locationCallbacks.get(i).onLocationUnChanged(location);
                        }
                    }
                } else {
                    if (null != mLocationCallback) {
                        mLocationCallback.onLocationSuccess(location);
                    }
                    if (locationCallbacks != null) {
                        for (int i = 0; i < locationCallbacks.size(); i++) {
                            locationCallbacks.get(i).onLocationSuccess(location);
                        }
                    }
                }

            } else {
                // For any error code, the lbs string is passed on as the reason.
                logger.d("Location FAILED!");
                if (null != mLocationCallback) {
                    mLocationCallback.onLocationFail(lbs);
                }
                if (locationCallbacks != null) {
                    for (int i = 0; i < locationCallbacks.size(); i++) {
                        locationCallbacks.get(i).onLocationFail(lbs);
                    }
                }
            }
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
        }
    }

    /**
     * Only acts when the type differs. It loops over a copy because stopLocation removes entries
     * from locatingManagers. Stopped instances get no callback.
     */
    public static void setCoordinateType(int coordinateType, Context context) {
        try {
            TencentLocationManager locationManager = TencentLocationManager.getInstance(context);
            if (locationManager.getCoordinateType() != coordinateType) {
                for (GpsManager manager : new ArrayList<GpsManager>(locatingManagers)) {
                    manager.stopLocation(context);
                }

                locationManager.setCoordinateType(coordinateType);
            }

        } catch (Exception e) {
            logger.e("set coordinate type exception", e);
        }
    }

}
