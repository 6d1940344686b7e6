/*
 * Adds an array of city code strings to BaseResult, with a plain getter and setter.
 */
package com.lorrelix.homeinn.server.data;

public class PromotionCityResult extends BaseResult {
	private String[] city_codes;

	public String[] getCity_codes() {
		return city_codes;
	}

	public void setCity_codes(String[] city_codes) {
		this.city_codes = city_codes;
	}
	
	
}
