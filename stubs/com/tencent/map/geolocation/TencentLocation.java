// Stand-in for Tencent's location SDK (it needs native libraries): a fix from Android's
// LocationManager; place names from Android's Geocoder ("" when it has none).
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;
import java.util.Locale;

public class TencentLocation {

    public static final int ERROR_OK = 0;

    final Location location;
    private final Context context;
    private Address address;

    TencentLocation(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public String getCity() {
        return address() == null ? "" : String.valueOf(address.getLocality());
    }

    public String getProvince() {
        return address() == null ? "" : String.valueOf(address.getAdminArea());
    }

    public String getNation() {
        return address() == null ? "" : String.valueOf(address.getCountryName());
    }

    private Address address() {
        if (address == null && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(getLatitude(), getLongitude(), 1);
                address = list == null || list.isEmpty() ? null : list.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return address;
    }
}
