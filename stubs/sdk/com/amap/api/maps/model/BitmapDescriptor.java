// Stand-in for AMap 3D map SDK's com.amap.api.maps.model.BitmapDescriptor: a marker icon (bitmap or resource id).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() { return bitmap; }
    public int getResourceId() { return resourceId; }
}
