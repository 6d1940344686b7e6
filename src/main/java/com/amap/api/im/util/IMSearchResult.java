/*
 * Feature record built by IMDataManager.load. Its fields are public and mutable, and searches
 * return the held objects themselves, so changing one changes the loaded data.
 */
package com.amap.api.im.util;

/**
 * A feature (POI) of the building: its id, name, category code and floor.
 */
public class IMSearchResult {
	public String id;
	public String name;
	public String catagory;
	public int floorNo;

	public IMSearchResult(String id, String name, String catagory, int floorNo) {
		this.id = id;
		this.name = name;
		this.catagory = catagory;
		this.floorNo = floorNo;
	}
}
