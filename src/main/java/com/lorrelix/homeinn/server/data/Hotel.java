/*
 * Holds one hotel's address, brand, code, coordinates, photos, prices, rating, region and phone
 * behind getters only. It shares its simple name with model.Hotel, so a file using both must
 * qualify one. It is not Serializable, unlike the model classes.
 */
package com.lorrelix.homeinn.server.data;

public class Hotel {
	private String address;
	private int amount;
	private String brand;
	private String hotel_code;
	private double lat;
	private double lng;
	private String name;
	private String[] photos;
	private int price;
	/**
	 * Kept beside price as a separate int; nothing here derives one from the other.
	 */
	private int promotion_price;
	private boolean ready;
	private String region_name;
	private String service;
	private float sum_avg;
	private String tel;

	public String getAddress() {
		return address;
	}

	public int getAmount() {
		return amount;
	}

	public String getBrand() {
		return brand;
	}

	public String getHotel_code() {
		return hotel_code;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getName() {
		return name;
	}

	public String[] getPhotos() {
		return photos;
	}

	public int getPrice() {
		return price;
	}

	public int getPromotion_price() {
		return promotion_price;
	}

	/**
	 * The is prefix makes this the bean property ready.
	 */
	public boolean isReady() {
		return ready;
	}

	public String getRegion_name() {
		return region_name;
	}

	public String getService() {
		return service;
	}

	public float getSum_avg() {
		return sum_avg;
	}

	public String getTel() {
		return tel;
	}
}
