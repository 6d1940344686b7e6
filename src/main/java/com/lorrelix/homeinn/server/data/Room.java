/*
 * One room's record with counts, prices, promotion details and names; it has no setters, so it can
 * only be read through its getters.
 */
package com.lorrelix.homeinn.server.data;

public class Room {
	private boolean[] activity;
	private int amount;
	private boolean has_promotion;
	private int[] price;
	private int promotion_price;
	private String promotion_code;
	private String room_name;
	private String room_type;

	/**
	 * Returns the stored array itself, not a copy, so a caller's edits change this record;
	 * getPrice does the same.
	 */
	public boolean[] getActivity() {
		return activity;
	}

	public int getAmount() {
		return amount;
	}

	public boolean isHas_promotion() {
		return has_promotion;
	}

	public int[] getPrice() {
		return price;
	}

	public int getPromotion_price() {
		return promotion_price;
	}

	public String getPromotion_code() {
		return promotion_code;
	}

	public String getRoom_name() {
		return room_name;
	}

	public String getRoom_type() {
		return room_type;
	}
}
