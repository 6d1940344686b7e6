/*
 * Tag object of each floor item; FloorClickListener reads floorNo from it to know which floor was
 * clicked.
 */
package com.amap.api.im.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views and floor number of one item of an IMFloorListView, kept as the item's tag.
 */
class ViewHolder {
	final IMFloorListView owner;
	ImageView flagView;
	TextView nanoView;
	int floorNo;

	ViewHolder(IMFloorListView owner) {
		this.owner = owner;
	}
}
