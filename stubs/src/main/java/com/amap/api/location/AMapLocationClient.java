// Stand-in for the AMap location SDK (com.amap.api.location): positions come from android.location.LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.SharedGeocoder;

import java.io.IOException;
import java.util.List;

/**
 * Reports positions of the application context's LocationManager (GPS and network providers) on
 * the main looper. startLocation first reports the last known location, if any. Once-mode stops
 * there; without a last known location it asks each provider for one update and reports AMap
 * error 13 if none comes within 30 s. Continuous mode also asks for updates every interval until
 * stopLocation/onDestroy. Without location permission the result is AMap error 12. The address is
 * line 0 of SharedGeocoder.get(context).getFromLocation(lat, lon, 1), if the option asks for one.
 */
public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long ONCE_TIMEOUT_MS = 30000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.isOnceLocation()) {
                stopLocation();
            }
            deliver(toAMapLocation(location));
        }
    };

    private final Runnable onceTimeout = new Runnable() {
        @Override
        public void run() {
            stopLocation();
            deliver(failure(13, "no GPS or network fix within " + ONCE_TIMEOUT_MS + " ms"));
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        try {
            final Location last = lastKnownLocation();
            if (last != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(toAMapLocation(last));
                    }
                });
                if (option.isOnceLocation()) {
                    return;
                }
            }
            for (String provider : PROVIDERS) {
                if (option.isOnceLocation()) {
                    locationManager.requestSingleUpdate(provider, updates, Looper.getMainLooper());
                } else {
                    locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, updates,
                            Looper.getMainLooper());
                }
            }
            if (option.isOnceLocation()) {
                handler.postDelayed(onceTimeout, ONCE_TIMEOUT_MS);
            }
        } catch (SecurityException e) {
            stopLocation();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(failure(12, "missing location permission"));
                }
            });
        }
    }

    /** Drops pending results and update requests. */
    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The newer of the two providers' last locations; the GPS one when the option puts GPS first. */
    private Location lastKnownLocation() {
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || (network != null && !option.isGpsFirst() && network.getTime() > gps.getTime())) {
            return network;
        }
        return gps;
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation result = new AMapLocation(location);
        result.setLocationType(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 6);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = SharedGeocoder.get(context).getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                    result.setAddress(found.get(0).getAddressLine(0));
                }
            } catch (IOException e) {
                // No address: it stays "".
            }
        }
        return result;
    }

    private static AMapLocation failure(int errorCode, String errorInfo) {
        AMapLocation result = new AMapLocation("lbs");
        result.setErrorCode(errorCode);
        result.setErrorInfo(errorInfo);
        return result;
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
