// Stand-in for Baidu location SDK's com.baidu.location.LocationClient: answers on the main looper with the fix
// from the same setting as the AMap stand-in (system properties homeinn.location.lat / .lng / .city, by default
// Shanghai 31.2304, 121.4737, 上海市).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {}

    /**
     * Key and options are ignored and start only sets a flag: fixes come solely from
     * requestLocation, one each, never repeated by scanSpan.
     */
    public void setAK(String key) {}
    public void setLocOption(LocationClientOption option) {}
    public void registerLocationListener(BDLocationListener listener) { listeners.add(listener); }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }

    /** Returns 0 when a request was placed, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) return 1;
        handler.post(() -> {
            if (!started) return;
            BDLocation fix = new BDLocation();
            fix.setLatitude(Double.parseDouble(System.getProperty("homeinn.location.lat", "31.2304")));
            fix.setLongitude(Double.parseDouble(System.getProperty("homeinn.location.lng", "121.4737")));
            fix.setCity(System.getProperty("homeinn.location.city", "上海市"));
            for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(fix);
        });
        return 0;
    }
}
