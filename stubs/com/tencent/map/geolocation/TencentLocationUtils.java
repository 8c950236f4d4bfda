// Stand-in for Tencent's location SDK: the distance in metres between two fixes.
package com.tencent.map.geolocation;

public class TencentLocationUtils {

    public static double distanceBetween(TencentLocation a, TencentLocation b) {
        return a.location.distanceTo(b.location);
    }
}
