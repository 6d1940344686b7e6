/*
 * The priced answer for one room type at a hotel, built on BaseResult, with payment flags, brand,
 * message, order code and the price entries. Only hotel_code, prices and room_type have setters,
 * so those three are the only fields other code can fill in or overwrite once the record exists.
 */
package com.lorrelix.homeinn.server.data;

public class RoomPriceResult extends BaseResult {
	private boolean alipay;
	private boolean balance;
	private String brand;
	private String hotel_code;
	private String message;
	private boolean must_pay_now;
	private String order_code;
	private DetailPrice[] prices;
	private String room_type;

	public boolean isAlipay() {
		return alipay;
	}

	public boolean isBalance() {
		return balance;
	}

	public String getBrand() {
		return brand;
	}

	public String getHotel_code() {
		return hotel_code;
	}

	public void setHotel_code(String hotel_code) {
		this.hotel_code = hotel_code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isMust_pay_now() {
		return must_pay_now;
	}

	public String getOrder_code() {
		return order_code;
	}

	public DetailPrice[] getPrices() {
		return prices;
	}

	public void setPrices(DetailPrice[] prices) {
		this.prices = prices;
	}

	public String getRoom_type() {
		return room_type;
	}

	public void setRoom_type(String room_type) {
		this.room_type = room_type;
	}
}
