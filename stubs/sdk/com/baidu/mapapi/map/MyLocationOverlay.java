// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.MyLocationOverlay: keeps the location it shows.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
    private LocationData data;

    public MyLocationOverlay(MapView mapView) {}

    public void setData(LocationData data) { this.data = data; }
    public LocationData getMyLocation() { return data; }
}
