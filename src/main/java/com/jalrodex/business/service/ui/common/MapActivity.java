/*
 * Shows a location received as LocationInfo on an AMap 2D map together with the device's own
 * position. launch puts the info in the intent; onCreate reads it and an optional traffic flag,
 * fills the title, finds the views, sets up the toolbar, then creates the map view before initMap
 * centres the camera on the location and starts a one-shot location request. When a good fix
 * arrives, onLocationChanged stores the device coordinates and adds markers for both points, and
 * the position button animates back to the device. Lifecycle calls are forwarded to the MapView,
 * and the location client is destroyed with the activity.
 */
package com.jalrodex.business.service.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.common.ui.BaseActivity;

public class MapActivity extends BaseActivity implements AMapLocationListener {

    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mlocationClient;
    private MapView mapView;
    private AMap aMap;
    private ImageButton btnPosition;
    /**
     * Device coordinates from the last good fix; both stay 0.0 until one arrives.
     */
    private double mLatitude;
    private double mLongitude;
    private LocationInfo locationInfo;
    private Toolbar toolbar;
    /**
     * Fraction of the map's maximum zoom: with a maximum of 19 the start zoom is 15.2.
     */
    private static final float ZOOM_FACTOR = 0.8f;
    private boolean showTraffic = false;

    /**
     * Only the location is put in; EXTRA_DATA2 is not set, so traffic stays off for launches
     * through this method.
     */
    public static void launch(Context context, LocationInfo info){
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_DEFAULT_DATA,info);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);
        // The extra must be present: setupTitleView and initMap read it without a null check.
        locationInfo = (LocationInfo) getIntent().getSerializableExtra(EXTRA_DEFAULT_DATA);
        showTraffic = getIntent().getBooleanExtra(EXTRA_DATA2,false);
        setupTitleView();
        // initView must come before setupToolbar and mapView.onCreate, since it looks up the
        // toolbar and map view they use.
        initView();
        setupToolbar();
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // Runs after mapView.onCreate, so getMap is called on a created map view.
        initMap();
    }

    private void initView() {
        mapView = getViewById(R.id.map_view);
        btnPosition = getViewById(R.id.position_btn);
        toolbar = getViewById(R.id.toolbar);
        TextView textView = getViewById(R.id.tv_title);
        textView.setText(R.string.location);
        btnPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed zoom 15; before any fix the camera moves to latitude 0, longitude 0.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15));
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupTitleView() {
        // Without a POI the address becomes the title and the description view is left as laid
        // out; with one, the POI is the title and the address goes below.
        if (locationInfo.getPoi() == null) {
            TextView textView = getViewById(R.id.location_title);
            textView.setText(locationInfo.getAddress());
        } else {
            TextView textView = getViewById(R.id.location_title);
            textView.setText(locationInfo.getPoi());
            TextView descriptionView = getViewById(R.id.location_des);
            descriptionView.setText(locationInfo.getAddress());
        }

        KLog.d("zy",locationInfo.getPoi()+"   "+locationInfo.getAddress());
    }

    /**
     * 开始定位。
     */
    private void startLocation() {
        //初始化client
        mlocationClient = new AMapLocationClient(this);
        // Kept until onDestroy. With once-location set it delivers a single fix.
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位模式为Hight_Accuracy高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置只定位一次
        mLocationOption.setOnceLocation(true);
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        if (amapLocation != null) {
            // Only error code 0 adds markers; each good fix adds both markers anew and removes
            // none, and failures are only logged.
            if (amapLocation.getErrorCode() == 0) {
                mLatitude = amapLocation.getLatitude();
                mLongitude = amapLocation.getLongitude();
                aMap.addMarker(createMyLocationMap());
                aMap.addMarker(createLocationMap());
            } else {
                KLog.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    /**
     * Marker for the shown location, centred on its point and titled with the POI.
     */
    private MarkerOptions createLocationMap() {
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng = new LatLng(locationInfo.getLat(), locationInfo.getLon());

        markerOptions.anchor(0.5f, 0.5f)
                .position(latLng)
                .title(locationInfo.getPoi())
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location))
                .draggable(false).period(50);
        return markerOptions;
    }

    /**
     * Marker for the device position from the last fix, centred and without a title.
     */
    private MarkerOptions createMyLocationMap() {

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(mLatitude, mLongitude)).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.check));
        return markerOptions;

    }

    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();// 初始化map对象
        }
        // The request is started before the camera is placed; the fix arrives later through
        // onLocationChanged, which does not move the camera.
        startLocation();
        LatLng latLng = new LatLng(locationInfo.getLat(), locationInfo.getLon());
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // The second update changes only the zoom, so the camera stays centred on the location set
        // above.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel() * ZOOM_FACTOR));
        aMap.setTrafficEnabled(showTraffic);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();// 此方法必须重写
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);// 此方法必须重写
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // mlocationClient is created in initMap during onCreate, so it exists by the time
        // onDestroy runs.
        mlocationClient.onDestroy();
    }
}
