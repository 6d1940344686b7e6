/*
 * Adds the auth_token and card_code strings of a registration reply to BaseResult, each held
 * unchecked with its getter and setter.
 */
package com.lorrelix.homeinn.server.data;

public class RegResult extends BaseResult {
	private String auth_token;
	private String card_code;

	public String getAuth_token() {
		return auth_token;
	}

	public void setAuth_token(String auth_token) {
		this.auth_token = auth_token;
	}

	public String getCard_code() {
		return card_code;
	}

	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}
}
