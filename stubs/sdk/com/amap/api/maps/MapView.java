// Stand-in for AMap 3D map SDK's com.amap.api.maps.MapView (the real one renders with native code).
// A plain FrameLayout that holds one AMap; the map counts as loaded once the view is attached.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map = new AMap();

    public MapView(Context context) { this(context, null); }
    public MapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        post(map::loaded);
    }

    public AMap getMap() { return map; }
    /**
     * These lifecycle calls do nothing here; the SDK's MapView needs them to run its map.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
}
