/*
 * Response holder that adds the array of Hotel objects in a favorites reply to BaseResult.
 */
package com.lorrelix.homeinn.server.data;

public class FavoriteResult extends BaseResult {
	private Hotel[] collections;

	public Hotel[] getCollections() {
		return collections;
	}

	public void setCollections(Hotel[] collections) {
		this.collections = collections;
	}
	
	
}
