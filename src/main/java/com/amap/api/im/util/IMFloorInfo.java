/*
 * Immutable floor entry built by IMDataManager.load from each floor's "no" and "name"; floorNo is
 * the key used to switch floors and to search features.
 */
package com.amap.api.im.util;

/**
 * A floor of a building: its number and its name ("1F", "B1").
 */
public class IMFloorInfo {
	private final int floorNo;
	private final String floorNona;

	public IMFloorInfo(int floorNo, String floorNona) {
		this.floorNo = floorNo;
		this.floorNona = floorNona;
	}

	public int getFloorNo() {
		return floorNo;
	}

	public String getFloorNona() {
		return floorNona;
	}
}
