// Stand-in for Baidu location SDK's com.baidu.location.BDLocation: a fix and its city.
package com.baidu.location;

public class BDLocation {
    private double latitude, longitude;
    private String city;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
}
