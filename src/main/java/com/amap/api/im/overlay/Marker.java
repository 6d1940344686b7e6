package com.amap.api.im.overlay;

import android.graphics.Bitmap;

/**
 * Marker on an indoor map. Each setter returns this, so calls can be chained.
 */
public final class Marker {
	LonLat mPosition;
	Bitmap mBitmap;
	int mXoffset = 0;
	int mYoffset = 0;
	int mFloorindex = 1;
	String mID;
	
	/**
	 * Starts empty rather than null, so getImageKey returns a string until setIcon stores whatever
	 * key it is given.
	 */
	String mImageKey = "";

	/**
	 * 构建
	 * 
	 * @param id
     */
	public Marker(String id) {
		mID = id;
	}

	/**
	 * 返回icon的偏移值
	 * 
	 * @return
     */
	public final int[] getAnchor() {
		// Returns a new {x, y} array on each call. Changing it does not move the marker.
		return new int[] { mXoffset, mYoffset };
	}

	/**
	 * 返回标记所在楼层
	 * 
	 * @return 楼层ID
     */
	public final int getFloorIndex() {
		return mFloorindex;
	}

	/**
	 * 返回图标ID
	 * 
	 * @return 图标ID
     */
	public final String getID() {
		return mID;
	}

	/**
	 * 返回icon
	 * 
	 * @return Bitmap
     */
	public final Bitmap getIcon() {
		return mBitmap;
	}

	public final String getImageKey() {
		return mImageKey;
	}

	/**
	 * 返回图标经纬度
	 * 
	 * @return LonLat类型经纬度
     */
	public final LonLat getPosition() {
		return mPosition;
	}

	/**
	 * 设置icon的偏移值
	 * 
	 * @param x 偏移X值
	 * @param y 偏移Y值
     */
	public final Marker setAnchor(int x, int y) {
		mXoffset = x;
		mYoffset = y;
		return this;
	}

	/**
	 * 设置标记所在楼层
	 * 
	 * @param index 楼层ID
     */
	public final Marker setFloorIndex(int index) {
		mFloorindex = index;
		return this;
	}


	/**
	 * 设置icon
	 * 
	 * @param bitmap 标记Marker的图片
	 * @param key 标记Marker图片的键值，相同键值表示相同的图片
     */
	public final Marker setIcon(Bitmap bitmap, String key) {
		mBitmap = bitmap;
		// Equal keys are meant to denote the same image, so the key should change whenever the
		// bitmap does.
		mImageKey = key;
		return this;
	}

	/**
	 * 设置图标经纬度
	 * 
	 * @param lonLat 经纬度
     */
	public final Marker setPosition(LonLat lonLat) {
		mPosition = lonLat;
		return this;
	}

}
