// Stand-in for the AMap location SDK (com.amap.api.location): positions come from android.location.LocationManager.
package com.amap.api.location;

/**
 * Chainable location settings that AMapLocationClient reads when starting.
 */
public class AMapLocationClientOption {
    private boolean onceLocation;
    private boolean gpsFirst;
    private long interval = 2000;
    private boolean needAddress = true;

    public enum AMapLocationMode {
        /**
         * Unlike AMap, which also has Battery_Saving and Device_Sensors, only this mode exists.
         */
        Hight_Accuracy
    }

    /** Both the GPS and the network provider are always asked, as in high-accuracy mode. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public boolean isGpsFirst() {
        return gpsFirst;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }
}
