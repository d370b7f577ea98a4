package com.jalrodex.business.service.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * One high-accuracy location fix through the AMap location client.
 */
public class MapUtils {

    /**
     * Asks for one fix. The listener gets failed fixes too, so it has to check the error code. The
     * client is released after the first result.
     */
    public void getLonLat(Context context, final LonLatListener listener) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        final AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                client.stopLocation();
                client.onDestroy();
                if (listener != null) {
                    listener.getLonLat(aMapLocation);
                }
            }
        });
        client.startLocation();
    }

    public interface LonLatListener {
        void getLonLat(AMapLocation location);
    }
}
