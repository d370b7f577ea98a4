// Stand-in for the AMap location SDK (com.amap.api.location): positions come from android.location.LocationManager.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix (error code 0) copied from an android.location.Location, or a failure with a non-zero
 * AMap error code, an error text and coordinates 0, 0.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private int locationType;
    private String address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /** AMap's source codes: 1 GPS, 6 network (cell/Wi-Fi); 0 for a failure. */
    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    /** Address line 0 from android.location.Geocoder, or "" when none is known or none was asked for. */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
