/*
 * Process-wide current floor number, 0 until set; FloorChangeNotifier writes it, and anyone may
 * read it through jniGetCurrentFloorNo.
 */
package com.amap.api.im.mapcore;

/**
 * State of the map core. Without the native renderer, the core's current floor is kept here.
 */
public class IMJniWrapper {
	private static int currentFloorNo = 0;

	public static int jniGetCurrentFloorNo() {
		return currentFloorNo;
	}

	public static void jniSetCurrentFloorNo(int floorNo) {
		currentFloorNo = floorNo;
	}
}
