// Stand-in for Tencent's location SDK: hands on to Android's LocationManager (network provider,
// and GPS when allowed); without the location permission a request reports an error.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TencentLocationManager {

    private static TencentLocationManager sInstance;
    private final Context context;
    private final LocationManager manager;
    private final Map<TencentLocationListener, LocationListener> listeners = new ConcurrentHashMap<>();
    private int coordinateType;

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new TencentLocationManager(context);
        }
        return sInstance;
    }

    public TencentLocation getLastKnownLocation() {
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new TencentLocation(context, location);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        LocationListener androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new TencentLocation(context, location), TencentLocation.ERROR_OK, "");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusUpdate(provider, status, "");
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        String provider = request.allowGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            manager.requestLocationUpdates(provider, request.interval, 0, androidListener, Looper.getMainLooper());
            listeners.put(listener, androidListener);
            return 0;
        } catch (RuntimeException e) {
            listener.onLocationChanged(null, 1, String.valueOf(e.getMessage()));
            return 1;
        }
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null) {
            manager.removeUpdates(androidListener);
        }
    }

    public int getCoordinateType() {
        return coordinateType;
    }

    /**
     * Only stored here: fixes stay in Android's WGS84, whereas Tencent's SDK returns them in the
     * chosen coordinate type.
     */
    public void setCoordinateType(int coordinateType) {
        this.coordinateType = coordinateType;
    }
}
