// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.LocationData.
package com.baidu.mapapi.map;

public class LocationData {
    public double latitude, longitude;
    public float direction;
}
