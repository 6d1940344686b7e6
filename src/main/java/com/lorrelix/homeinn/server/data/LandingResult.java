/*
 * Adds a Pictures value, named landing, to the BaseResult fields.
 */
package com.lorrelix.homeinn.server.data;

public class LandingResult extends BaseResult {
	private Pictures landing;

	public Pictures getLanding() {
		return landing;
	}
}
