/*
 * FloorClickListener calls it after a floor item click has set the current floor.
 */
package com.amap.api.im.listener;

/**
 * Told when a control beside the map (the floor list) changed what the map shows, so the map redraws.
 */
public interface IMMapViewChangedCallBack {
	void onMapViewChanged();
}
