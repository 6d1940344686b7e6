/*
 * Called on the main thread once per loadMap, with NO_DATA when the building has no loaded floors.
 */
package com.amap.api.im.listener;

/**
 * Result of IMIndoorMapFragment.loadMap.
 */
public interface IMMapLoadListener {
	void onMapLoadSuccess();

	void onMapLoadFailure(MapLoadStatus status);
}
