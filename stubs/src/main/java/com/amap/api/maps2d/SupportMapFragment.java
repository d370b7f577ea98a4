// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d;

/** Used by the app only as a field type that is never assigned. */
public class SupportMapFragment {
}
