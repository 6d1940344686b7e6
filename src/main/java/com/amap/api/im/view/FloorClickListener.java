/*
 * Shared click handler for the items of an IMFloorListView. It reads the clicked item's floor
 * number from its ViewHolder tag and passes it to the list's setCurrentFloor, then calls the
 * list's view-changed callback if one is set.
 */
package com.amap.api.im.view;

import android.view.View;

/**
 * A click on a floor item makes its floor the current one and asks the map to redraw.
 */
class FloorClickListener implements View.OnClickListener {
	private final IMFloorListView floorListView;

	FloorClickListener(IMFloorListView floorListView) {
		this.floorListView = floorListView;
	}

	@Override
	public void onClick(View item) {
		// The tag must be the item's ViewHolder; any other tag throws ClassCastException, and a
		// missing tag throws NullPointerException on the next line.
		ViewHolder holder = (ViewHolder) item.getTag();
		floorListView.setCurrentFloor(holder.floorNo);
		if (floorListView.mapViewChangedCallback != null) {
			floorListView.mapViewChangedCallback.onMapViewChanged();
		}
	}
}
