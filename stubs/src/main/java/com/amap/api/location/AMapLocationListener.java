// Stand-in for the AMap location SDK (com.amap.api.location): positions come from android.location.LocationManager.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
