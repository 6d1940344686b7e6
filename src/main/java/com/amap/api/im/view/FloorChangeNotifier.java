/*
 * Single static path for floor changes used by loadMap and switchFloorByFloorNo.
 * notifyFloorChanged first stores the floor in IMJniWrapper and then tells the one listener last
 * given to setListener, if any.
 */
package com.amap.api.im.view;

import com.amap.api.im.listener.IMMapEventListener;
import com.amap.api.im.mapcore.IMJniWrapper;

/**
 * Switches the map core to a floor and tells the map's event listener.
 */
class FloorChangeNotifier {
	private static IMMapEventListener listener;

	static void setListener(IMMapEventListener mapEventListener) {
		listener = mapEventListener;
	}

	static void notifyFloorChanged(int floorNo) {
		// Stored before the callback so that the listener reads the new floor from
		// jniGetCurrentFloorNo.
		IMJniWrapper.jniSetCurrentFloorNo(floorNo);
		if (listener != null) {
			listener.onFloorChange(floorNo);
		}
	}
}
