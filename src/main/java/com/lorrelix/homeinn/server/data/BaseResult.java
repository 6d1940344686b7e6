/*
 * Holds the result text and Int result_code that every subclass answer carries.
 */
package com.lorrelix.homeinn.server.data;

public class BaseResult {
	private String result;
	private int result_code;

	public String getResult() {
		return result;
	}

	public int getResult_code() {
		return result_code;
	}
}
