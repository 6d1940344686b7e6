// Stand-in for AMap location SDK's com.amap.api.location.AMapLocationClientOption (setters return void here so
// that Kotlin's property syntax in the callers applies).
package com.amap.api.location;

/**
 * Only onceLocation and interval are read by AMapLocationClient here; the SDK also uses the other
 * options when locating.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean needAddress = true, onceLocation, mockEnable, gpsFirst, wifiScan = true, wifiActiveScan = true;
    private long gpsFirstTimeout = 30000, interval = 2000;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public void setLocationMode(AMapLocationMode mode) { locationMode = mode; }
    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean b) { needAddress = b; }
    public boolean isOnceLocation() { return onceLocation; }
    public void setOnceLocation(boolean b) { onceLocation = b; }
    public boolean isMockEnable() { return mockEnable; }
    public void setMockEnable(boolean b) { mockEnable = b; }
    public boolean isGpsFirst() { return gpsFirst; }
    public void setGpsFirst(boolean b) { gpsFirst = b; }
    public long getGpsFirstTimeout() { return gpsFirstTimeout; }
    public void setGpsFirstTimeout(long ms) { gpsFirstTimeout = ms; }
    public boolean isWifiScan() { return wifiScan; }
    public void setWifiScan(boolean b) { wifiScan = b; }
    public boolean isWifiActiveScan() { return wifiActiveScan; }
    public void setWifiActiveScan(boolean b) { wifiActiveScan = b; }
    public long getInterval() { return interval; }
    public void setInterval(long ms) { interval = ms; }
}
