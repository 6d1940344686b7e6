// Stand-in for AMap search SDK's com.amap.api.services.geocoder.GeocodeSearch. The remote geocoding service is
// not reachable, so reverse geocoding answers only from what the stand-in knows: the area of the location setting
// (see AMapLocationClient.currentFix). A point within 50 km of that fix gets its province/city/district as
// address; any other point gets an empty result (no address).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    /**
     * The query's radius and coordinate type are ignored and no error code is ever reported, while
     * the SDK asks the remote service using both.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(query, addressOf(query.getPoint()));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, 1000);
        });
    }

    private static RegeocodeAddress addressOf(LatLonPoint p) {
        AMapLocation area = AMapLocationClient.currentFix();
        double dLat = Math.toRadians(p.getLatitude() - area.getLatitude());
        double dLng = Math.toRadians(p.getLongitude() - area.getLongitude()) * Math.cos(Math.toRadians(area.getLatitude()));
        if (Math.sqrt(dLat * dLat + dLng * dLng) * 6371000 > 50000) return null;
        String province = area.getProvince(), city = area.getCity(), district = area.getDistrict();
        String address = province + (city.equals(province) ? "" : city) + district;
        return new RegeocodeAddress(province, city, district, address);
    }
}
