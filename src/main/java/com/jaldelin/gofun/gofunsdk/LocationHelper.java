/*
 * Returns the newest last-known fix among enabled providers as a small JSON text for the page's JS
 * bridge, without requesting a new fix. Either fine or coarse permission is enough. Without both,
 * or with no cached fix, it returns the empty string.
 */
package com.jaldelin.gofun.gofunsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/** The device's last known position for the GoFun page's JS bridge, as {"latitude":..,"longitude":..}; "" without one. */
public final class LocationHelper {
    public static String locate(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists enabled providers only.
        for (String provider : manager.getProviders(true)) {
            @SuppressWarnings("MissingPermission")
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix by time wins, so a fix at time 1500 replaces one at 1000.
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        if (best == null) return "";
        // Numbers use Java's double text, e.g. {"latitude":39.9,"longitude":116.4}.
        return "{\"latitude\":" + best.getLatitude() + ",\"longitude\":" + best.getLongitude() + "}";
    }
}
