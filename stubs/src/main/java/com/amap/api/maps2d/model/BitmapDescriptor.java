// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d.model;

/** A marker icon; icons are not drawn here, so it holds nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
