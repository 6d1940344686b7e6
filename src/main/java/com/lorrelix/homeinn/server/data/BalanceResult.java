/*
 * Adds a balance, kept as a String, to the BaseResult fields.
 */
package com.lorrelix.homeinn.server.data;

public class BalanceResult extends BaseResult {
	private String balance;

	public String getBalance() {
		return balance;
	}
}
