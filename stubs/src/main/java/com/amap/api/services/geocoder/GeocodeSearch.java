// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.SharedGeocoder;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding through SharedGeocoder.get(context).getFromLocation(lat, lon, 1), looked up at
 * once; onRegeocodeSearched is posted to the main looper with rCode 1000 and the first Address, or
 * with a null result and rCode 1900 when the Geocoder is absent, fails or finds nothing.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private static final int SUCCESS = 1000;
    private static final int FAILED = 1900;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        RegeocodeAddress address = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = SharedGeocoder.get(context).getFromLocation(query.getPoint().getLatitude(),
                        query.getPoint().getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = new RegeocodeAddress(found.get(0));
                }
            } catch (IOException e) {
                // Reported as a failure below.
            }
        }
        final RegeocodeResult result = address == null ? null : new RegeocodeResult(query, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result == null ? FAILED : SUCCESS);
                }
            }
        });
    }
}
