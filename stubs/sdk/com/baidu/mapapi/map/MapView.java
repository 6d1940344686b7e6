// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.MapView (the real one renders with native code): a plain
// FrameLayout that keeps its controller (centre, zoom) and overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<>();
    private boolean doubleClickZooming = true;

    public MapView(Context context) { super(context); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
    public MapView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public MapController getController() { return controller; }
    public List<Overlay> getOverlays() { return overlays; }
    public Projection getProjection() { return new Projection(this); }
    public void refresh() { invalidate(); }
    /**
     * The flag is stored but nothing reads it, so double taps never zoom here, unlike Baidu's
     * MapView.
     */
    public void setDoubleClickZooming(boolean enabled) { doubleClickZooming = enabled; }
    public void onResume() {}
    public void onPause() {}
    public void destroy() { overlays.clear(); }
}
