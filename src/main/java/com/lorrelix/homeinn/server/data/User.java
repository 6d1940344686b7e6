/*
 * The member's record that PreferenceManager.getUser reads from Store. Every field is text,
 * balance and points included, and none of them has a setter.
 */
package com.lorrelix.homeinn.server.data;

public class User extends BaseResult {
	private String balance;
	private String card_type;
	private String coupon;
	private String ctf_code;
	private String email;
	private String name;
	private String phone;
	private String points;

	public String getBalance() {
		return balance;
	}

	public String getCard_type() {
		return card_type;
	}

	public String getCoupon() {
		return coupon;
	}

	public String getCtf_code() {
		return ctf_code;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPoints() {
		return points;
	}
}
