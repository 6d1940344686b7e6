// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.OverlayItem: a point with a marker drawable.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    private final GeoPoint point;
    private final String title, snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() { return point; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Drawable getMarker() { return marker; }
    public void setMarker(Drawable marker) { this.marker = marker; }
}
