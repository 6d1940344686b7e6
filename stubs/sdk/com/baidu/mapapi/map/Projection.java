// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.Projection: screen pixels to points around the map centre
// (360 / (256 * 2^zoom) degrees a pixel).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
    private final MapView view;

    Projection(MapView view) { this.view = view; }

    public GeoPoint fromPixels(int x, int y) {
        MapController c = view.getController();
        double degPerPx = 360 / (256 * Math.pow(2, c.zoom));
        int lat = (int) (c.center.getLatitudeE6() - (y - view.getHeight() / 2.0) * degPerPx * 1e6);
        int lng = (int) (c.center.getLongitudeE6() + (x - view.getWidth() / 2.0) * degPerPx * 1e6);
        return new GeoPoint(lat, lng);
    }
}
