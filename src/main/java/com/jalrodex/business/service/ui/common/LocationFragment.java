/*
 * Fragment that gets one high-accuracy location fix from AMap and hands it to a listener.
 * requestLocation builds the option and client lazily, applies the option and starts;
 * onLocationChanged forwards the result; onDestroy releases the client. The client is built either
 * here or in onActivityCreated, whichever runs first.
 */
package com.jalrodex.business.service.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.jalrodex.common.ui.BaseFragment;

/**
 * description : 高德地图定位
 */
public class LocationFragment extends BaseFragment implements AMapLocationListener {

    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient;

    private OnRequestLocationListener onRequestLocationListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Placeholder view; the fragment shows nothing.
        return new TextView(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client needs getContext, which is available once the fragment is attached. A
        // requestLocation from the activity's onCreate may have built and started one already:
        // it is kept, so onDestroy reaches it.
        if (mLocationClient == null) {
            initOption();
            initClient();
        }
    }

    /**
     * Replaces the listener, so only the latest caller gets the fix. The fragment must be
     * attached, since initClient reads getContext(). Each call applies the option again and starts
     * a new request.
     */
    public void requestLocation(OnRequestLocationListener onRequestLocationListener) {
        this.onRequestLocationListener = onRequestLocationListener;
        if (mLocationOption == null) {
            initOption();
        }
        if (mLocationClient == null) {
            initClient();
        }
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    private void initOption() {
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置只定位一次
        mLocationOption.setOnceLocation(true);
    }

    private void initClient() {
        //初始化定位
        mLocationClient = new AMapLocationClient(getContext().getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Forwards every result unchecked, failed ones included, so the listener must read its
        // error code; with no listener the result is dropped.
        if (onRequestLocationListener != null) {
            onRequestLocationListener.onLocation(aMapLocation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    public interface OnRequestLocationListener {
        void onLocation(AMapLocation aMapLocation);
    }
}
