/*
 * Holds the fields of an order reply on top of BaseResult: the order code, brand, a message, the
 * first-day price and three flags, balance, must_pay_now and alipay. Each field is a plain private
 * value with a matching getter and setter and no checks.
 */
package com.lorrelix.homeinn.server.data;

public class OrderResult extends BaseResult {
	private String brand;
	private boolean balance;
	private String order_code;
	/**
	 * An int, so a fractional amount cannot be stored here.
	 */
	private int first_day_price;
	private boolean must_pay_now;
	private boolean alipay;
	private String message;

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public boolean isBalance() {
		return balance;
	}

	public void setBalance(boolean balance) {
		this.balance = balance;
	}

	public String getOrder_code() {
		return order_code;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}

	public int getFirst_day_price() {
		return first_day_price;
	}

	public void setFirst_day_price(int first_day_price) {
		this.first_day_price = first_day_price;
	}

	public boolean isMust_pay_now() {
		return must_pay_now;
	}

	public void setMust_pay_now(boolean must_pay_now) {
		this.must_pay_now = must_pay_now;
	}

	public boolean isAlipay() {
		return alipay;
	}

	public void setAlipay(boolean alipay) {
		this.alipay = alipay;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
