// Stand-in for Tencent's location SDK: how a location is asked for (interval, GPS allowed).
package com.tencent.map.geolocation;

public class TencentLocationRequest {

    long interval = 1000;
    boolean allowGps = true;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /**
     * Ignored here; in Tencent's SDK the level picks which fields fixes fill.
     */
    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public TencentLocationRequest setAllowGPS(boolean allowGps) {
        this.allowGps = allowGps;
        return this;
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
