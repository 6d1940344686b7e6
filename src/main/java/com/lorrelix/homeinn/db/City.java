/*
 * Holds one city of the older lists: code, name, pinyin, coordinates and a type marker, filled by
 * CityDataOperater from the city repository.
 */
package com.lorrelix.homeinn.db;

/** A city row of the older city lists; type marks list rows (a city, or a letter header). */
public class City {
	private String city_code;
	private String city_name;
	private String city_pinyin;
	/**
	 * lat and lng are filled from the repository's gaode_lat and gaode_lng.
	 */
	private double lat;
	private double lng;
	/**
	 * CityDataOperater never sets it, so its cities keep 0.
	 */
	private int type;

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getCity_pinyin() {
		return city_pinyin;
	}

	public void setCity_pinyin(String city_pinyin) {
		this.city_pinyin = city_pinyin;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
