// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): map state kept in memory, no tiles drawn.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty FrameLayout holding one AMap; getMap() works before and after onCreate. */
public class MapView extends FrameLayout {
    private AMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Pending camera callbacks are dropped. */
    public void onDestroy() {
        if (map != null) {
            map.destroy();
        }
    }
}
