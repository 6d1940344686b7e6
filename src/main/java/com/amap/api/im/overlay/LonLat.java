/*
 * Immutable coordinate pair, longitude first, matching the (lng, lat) order of onSingleTap.
 */
package com.amap.api.im.overlay;

/**
 * A longitude/latitude pair on the indoor map.
 */
public final class LonLat {
	public final double lon;
	public final double lat;

	public LonLat(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}
}
