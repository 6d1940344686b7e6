// Stand-in for AMap location SDK's com.amap.api.location.AMapLocationClient. The fix comes from system properties
// (homeinn.location.lat / .lng / .province / .city / .district / .street / .streetNum / .poi / .error), by default
// Shanghai (31.2304, 121.4737, 上海市). startLocation answers on the main looper, once, or every interval until
// stopLocation when the option is not once-only.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final Runnable answer = new Runnable() {
        @Override public void run() {
            if (!option.isOnceLocation()) handler.postDelayed(this, option.getInterval());
            if (listener != null) listener.onLocationChanged(currentFix());
        }
    };

    /**
     * The context is ignored, while the SDK's client needs it to reach the device's location
     * services.
     */
    public AMapLocationClient(Context context) {}

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }
    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }
    public void startLocation() { handler.removeCallbacks(answer); handler.post(answer); }
    public void stopLocation() { handler.removeCallbacks(answer); }

    /** The stand-in's current fix, read from the system properties named above. */
    public static AMapLocation currentFix() {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(Double.parseDouble(System.getProperty("homeinn.location.lat", "31.2304")));
        fix.setLongitude(Double.parseDouble(System.getProperty("homeinn.location.lng", "121.4737")));
        String city = System.getProperty("homeinn.location.city", "上海市");
        fix.setCity(city);
        fix.setProvince(System.getProperty("homeinn.location.province", city));
        fix.setDistrict(System.getProperty("homeinn.location.district", ""));
        fix.setStreet(System.getProperty("homeinn.location.street", ""));
        fix.setStreetNum(System.getProperty("homeinn.location.streetNum", ""));
        fix.setPoiName(System.getProperty("homeinn.location.poi", ""));
        fix.setErrorCode(Integer.parseInt(System.getProperty("homeinn.location.error", "0")));
        return fix;
    }
}
