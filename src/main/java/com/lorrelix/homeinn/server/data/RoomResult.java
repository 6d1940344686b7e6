/*
 * Carries an array of Room records on top of BaseResult.
 */
package com.lorrelix.homeinn.server.data;

public class RoomResult extends BaseResult {
	private Room[] rooms;

	public Room[] getRooms() {
		return rooms;
	}
}
