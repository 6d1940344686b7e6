// Stand-in for Baidu location SDK's com.baidu.location.LocationClientOption: keeps the options set.
package com.baidu.location;

public class LocationClientOption {
    private boolean openGps, disableCache, poiExtraInfo;
    private String addrType, coorType;
    private int scanSpan, poiNumber;
    private float poiDistance;

    public void setOpenGps(boolean open) { openGps = open; }
    public void setAddrType(String type) { addrType = type; }
    public void setCoorType(String type) { coorType = type; }
    public void setScanSpan(int ms) { scanSpan = ms; }
    public void disableCache(boolean disable) { disableCache = disable; }
    public void setPoiNumber(int n) { poiNumber = n; }
    public void setPoiDistance(float metres) { poiDistance = metres; }
    public void setPoiExtraInfo(boolean extra) { poiExtraInfo = extra; }
    public int getScanSpan() { return scanSpan; }
}
