// Stand-in for AMap 3D map SDK's com.amap.api.maps.UiSettings: keeps the switches the app sets.
package com.amap.api.maps;

public class UiSettings {
    /**
     * One flag covers every non-zoom gesture here, unlike the SDK.
     */
    private boolean zoomControls = true, zoomGestures = true, otherGestures = true;

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isScrollGesturesEnabled() { return otherGestures; }
    public void setAllGesturesEnabled(boolean enabled) { zoomGestures = enabled; otherGestures = enabled; }
}
