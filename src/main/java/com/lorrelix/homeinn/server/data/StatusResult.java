/*
 * Adds one int, grand_rate, to BaseResult with a plain getter and setter.
 */
package com.lorrelix.homeinn.server.data;

public class StatusResult extends BaseResult {
	private int grand_rate;

	public int getGrand_rate() {
		return grand_rate;
	}

	public void setGrand_rate(int grand_rate) {
		this.grand_rate = grand_rate;
	}
	
	
}
