// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d.model;

import java.util.List;

/** Made by AMap.addMarker; remove() takes it off the map's marker list. */
public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void destroy() {
        remove();
    }
}
