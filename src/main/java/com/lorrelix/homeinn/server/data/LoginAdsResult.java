/*
 * Adds the Pictures array of poster images to BaseResult, with a plain getter and setter.
 */
package com.lorrelix.homeinn.server.data;

public class LoginAdsResult extends BaseResult {
	private Pictures[] posters;

	public Pictures[] getPosters() {
		return posters;
	}

	public void setPosters(Pictures[] posters) {
		this.posters = posters;
	}

}
