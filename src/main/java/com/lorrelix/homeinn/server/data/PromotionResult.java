/*
 * Adds promotion data to BaseResult: a time value, a has_promotion flag, a start hour and a Hotel
 * array, each with a plain getter and setter.
 */
package com.lorrelix.homeinn.server.data;

public class PromotionResult extends BaseResult {
	/**
	 * A long, so values beyond the int range fit.
	 */
	private long current_time;
	private boolean has_promotion;
	private int start_hour;
	private Hotel[] hotels;

	public long getCurrent_time() {
		return current_time;
	}

	public void setCurrent_time(long current_time) {
		this.current_time = current_time;
	}

	public boolean isHas_promotion() {
		return has_promotion;
	}

	public void setHas_promotion(boolean has_promotion) {
		this.has_promotion = has_promotion;
	}

	public int getStart_hour() {
		return start_hour;
	}

	public void setStart_hour(int start_hour) {
		this.start_hour = start_hour;
	}

	public Hotel[] getHotels() {
		return hotels;
	}

	public void setHotels(Hotel[] hotels) {
		this.hotels = hotels;
	}
}
