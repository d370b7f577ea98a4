// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Geocoder;

/**
 * Not part of AMap: the one android.location.Geocoder of the application that GeocodeSearch,
 * PoiSearch and AMapLocationClient all ask, so a test can feed it (Robolectric keeps a
 * Geocoder's answers per instance): shadowOf(SharedGeocoder.get(app)).setFromLocation(addresses).
 */
public final class SharedGeocoder {
    private static Context owner;
    private static Geocoder geocoder;

    private SharedGeocoder() {
    }

    public static synchronized Geocoder get(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || owner != app) {
            owner = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }
}
