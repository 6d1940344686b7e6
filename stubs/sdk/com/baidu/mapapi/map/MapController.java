// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.MapController: keeps centre, zoom and switches.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    GeoPoint center = new GeoPoint(39915000, 116404000);
    float zoom = 12;
    boolean clickEnabled = true, overlooking = true, rotation = true, zoomGestures = true, scroll = true;

    public void setCenter(GeoPoint point) { center = point; }
    /**
     * Moves the centre at once, unlike the Baidu controller, which animates there.
     */
    public void animateTo(GeoPoint point) { center = point; }
    public boolean setZoom(float level) { zoom = Math.max(3, Math.min(19, level)); return true; }

    /** Zooms so that the span (micro-degrees) fits a 256-pixel tile at most. */
    public void zoomToSpan(int latSpanE6, int lngSpanE6) {
        double span = Math.max(Math.max(latSpanE6, lngSpanE6) / 1e6, 1e-6);
        setZoom((float) Math.floor(Math.log(360 / span) / Math.log(2)));
    }

    public void enableClick(boolean enabled) { clickEnabled = enabled; }
    public void setOverlookingGesturesEnabled(boolean enabled) { overlooking = enabled; }
    public void setRotationGesturesEnabled(boolean enabled) { rotation = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public GeoPoint getCenter() { return center; }
    public float getZoomLevel() { return zoom; }
}
