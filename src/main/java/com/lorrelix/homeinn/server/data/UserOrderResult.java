/*
 * A member's order list on top of BaseResult, where each entry is a nested Order with hotel, stay,
 * contact, price, payment and refund details plus map coordinates. Nothing here writes a field,
 * since there are only getters. Prices are whole ints, and dates and times are kept as text
 * without parsing.
 */
package com.lorrelix.homeinn.server.data;

public class UserOrderResult extends BaseResult {
	private Order[] orders;

	/**
	 * The array itself, or null if the field was never set.
	 */
	public Order[] getOrders() {
		return orders;
	}

	public static class Order {
		private String address;
		private boolean alipay;
		private String arrd_time;
		private boolean balance;
		private String brand;
		private boolean can_refund;
		private String contact_name;
		private String contact_phone;
		private String end_date;
		/**
		 * The price fields are ints, so they cannot hold a fractional amount.
		 */
		private int first_day_price;
		private int grant_rate;
		private String hotel_code;
		private String hotel_name;
		private boolean is_promotion;
		/**
		 * lat and lng are primitives, so an order whose coordinates were never set reads 0.0 for
		 * both.
		 */
		private double lat;
		private double lng;
		private String order_code;
		private String order_status;
		private String room_name;
		private String start_date;
		private String tel;
		private int total_price;

		public String getAddress() {
			return address;
		}

		public boolean isAlipay() {
			return alipay;
		}

		public String getArrd_time() {
			return arrd_time;
		}

		public boolean isBalance() {
			return balance;
		}

		public String getBrand() {
			return brand;
		}

		public boolean isCan_refund() {
			return can_refund;
		}

		public String getContact_name() {
			return contact_name;
		}

		public String getContact_phone() {
			return contact_phone;
		}

		public String getEnd_date() {
			return end_date;
		}

		public int getFirst_day_price() {
			return first_day_price;
		}

		public int getGrant_rate() {
			return grant_rate;
		}

		public String getHotel_code() {
			return hotel_code;
		}

		public String getHotel_name() {
			return hotel_name;
		}

		public boolean isIs_promotion() {
			return is_promotion;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}

		public String getOrder_code() {
			return order_code;
		}

		public String getOrder_status() {
			return order_status;
		}

		public String getRoom_name() {
			return room_name;
		}

		public String getStart_date() {
			return start_date;
		}

		public String getTel() {
			return tel;
		}

		public int getTotal_price() {
			return total_price;
		}
	}
}
