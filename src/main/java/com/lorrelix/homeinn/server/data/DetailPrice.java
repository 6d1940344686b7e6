/*
 * Pairs a date with an int array of prices; unlike the other classes here, it has setters.
 */
package com.lorrelix.homeinn.server.data;

public class DetailPrice {
	private String date;
	private int[] price;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int[] getPrice() {
		return price;
	}

	/**
	 * Keeps the caller's array, not a copy.
	 */
	public void setPrice(int[] price) {
		this.price = price;
	}
}
