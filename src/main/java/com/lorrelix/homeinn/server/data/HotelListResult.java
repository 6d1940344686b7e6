/*
 * Adds a Hotel array to the BaseResult fields; setHotels stores the given array, not a copy.
 */
package com.lorrelix.homeinn.server.data;

public class HotelListResult extends BaseResult {
	private Hotel[] hotels;

	public Hotel[] getHotels() {
		return hotels;
	}

	public void setHotels(Hotel[] hotels) {
		this.hotels = hotels;
	}
}
