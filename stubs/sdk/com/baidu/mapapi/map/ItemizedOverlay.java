// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.ItemizedOverlay: keeps its items; tap(index) is what a
// tap on an item does (onTap(index)).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
    private final List<T> items = new ArrayList<>();

    /**
     * Both arguments are ignored, unlike Baidu's overlay, which draws items lacking a marker with
     * defaultMarker.
     */
    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {}

    public void addItem(T item) { items.add(item); }
    public boolean removeAll() { items.clear(); return true; }
    public ArrayList<T> getAllItem() { return new ArrayList<>(items); }
    public int size() { return items.size(); }

    public boolean onTap(GeoPoint point, MapView mapView) { return false; }
    protected boolean onTap(int index) { return true; }

    public boolean tap(int index) { return onTap(index); }
}
