// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;
import android.view.View;

/** A marker icon: the bitmap, drawable resource id or view it was made from (a view is not rendered). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final View view;

    BitmapDescriptor(Bitmap bitmap, int resourceId, View view) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.view = view;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** 0 unless made by fromResource. */
    public int getResourceId() {
        return resourceId;
    }

    public View getView() {
        return view;
    }
}
