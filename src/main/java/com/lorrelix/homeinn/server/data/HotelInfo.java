/*
 * Adds a hotel's full detail to the BaseResult fields: address, description, photos, price, four
 * grade averages with sum_avg, reviews as Comment objects and named hotel_msg entries. It shares
 * its simple name with model.HotelInfo, which has different fields, so code using both must
 * qualify one. With getters only, nothing here assigns the fields.
 */
package com.lorrelix.homeinn.server.data;

public class HotelInfo extends BaseResult {
	private String address;
	private String brand;
	private float clean_grade_avg;
	private Comment[] comments;
	private String desp;
	private HotelMsg[] hotel_msg;
	private double lat;
	private double lng;
	private String name;
	private String[] photos;
	private int price;
	private String service;
	private float service_grade_avg;
	private float shower_grade_avg;
	private float sleep_grade_avg;
	/**
	 * Stored as given, not computed from the four grade averages above.
	 */
	private float sum_avg;
	private String tel;

	public String getAddress() {
		return address;
	}

	public String getBrand() {
		return brand;
	}

	public float getClean_grade_avg() {
		return clean_grade_avg;
	}

	/**
	 * Returns the stored array, so changes a caller makes show up here; it is null if never
	 * assigned.
	 */
	public Comment[] getComments() {
		return comments;
	}

	public String getDesp() {
		return desp;
	}

	public HotelMsg[] getHotel_msg() {
		return hotel_msg;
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

	public String getService() {
		return service;
	}

	public float getService_grade_avg() {
		return service_grade_avg;
	}

	public float getShower_grade_avg() {
		return shower_grade_avg;
	}

	public float getSleep_grade_avg() {
		return sleep_grade_avg;
	}

	public float getSum_avg() {
		return sum_avg;
	}

	public String getTel() {
		return tel;
	}

	/**
	 * Static nested, so a HotelMsg holds no link to its enclosing HotelInfo.
	 */
	public static class HotelMsg {
		private String content;
		private String name;

		public String getContent() {
			return content;
		}

		public String getName() {
			return name;
		}
	}
}
