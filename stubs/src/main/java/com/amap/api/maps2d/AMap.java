// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: camera, markers and settings in memory. moveCamera/animateCamera change
 * the camera at once (zoom kept within 3..19) and post onCameraChange and onCameraChangeFinish with
 * the new position to the main looper.
 */
public class AMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    private static final double TILE_SIZE = 256;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10f, 0f, 0f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;

    AMap(View view) {
        this.view = view;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    /** Kept only: nothing clicks the undrawn map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** No traffic layer is drawn. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            zoom = fitZoom(sw, ne, update.padding);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
        }
        final CameraPosition position = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
        camera = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                    cameraChangeListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    /** Web Mercator zoom at which the span fits the view; a single point gives an infinite zoom. */
    private float fitZoom(LatLng sw, LatLng ne, int padding) {
        double width = Math.max(1, view.getWidth() - 2 * padding);
        double height = Math.max(1, view.getHeight() - 2 * padding);
        double lonFraction = (ne.longitude - sw.longitude) / 360;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(width / TILE_SIZE / lonFraction), log2(height / TILE_SIZE / latFraction));
        return (float) zoom;
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
