/*
 * Fragment that shows one building's indoor map from the floors IMDataManager has loaded.
 * onCreateView makes an empty FrameLayout as the drawing surface, which refreshMap invalidates.
 * loadMap reads the floors at once and then, on the next main-thread turn, either reports NO_DATA
 * or keeps them, makes the first floor current and reports success. Floor switches go through
 * FloorChangeNotifier so that IMJniWrapper and the event listener stay in step; the remaining
 * setters only record settings and feature colours.
 */
package com.amap.api.im.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.im.data.IMDataManager;
import com.amap.api.im.listener.IMMapEventListener;
import com.amap.api.im.listener.IMMapLoadListener;
import com.amap.api.im.listener.MapLoadStatus;
import com.amap.api.im.util.IMAssetsManager;
import com.amap.api.im.util.IMFloorInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indoor map of one building, drawn from the building data that IMDataManager holds. It keeps the floors, the
 * current floor, the located floor, the zoom level and the colour of each feature. A tap on a feature reaches the
 * event listener as onSelectedPoi (tapFeature).
 */
public class IMIndoorMapFragment extends Fragment {
	/**
	 * Main-thread handler that loadMap uses to defer its result callback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onCreateView runs; refreshMap does nothing before that.
	 */
	private FrameLayout mapSurface;
	private IMMapEventListener mapEventListener;
	private List<IMFloorInfo> floorInfos;
	/**
	 * Colour per feature id as an ARGB int; a later call for the same id replaces the earlier
	 * colour.
	 */
	private final Map<String, Integer> featureColors = new HashMap<String, Integer>();
	private boolean logoShown = true;
	private boolean inclineEnabled = true;
	private boolean floorViewShown = false;
	/**
	 * Integer.MIN_VALUE means no location floor; clearLocationOnFloorView restores it.
	 */
	private int locationFloorNo = Integer.MIN_VALUE;
	/**
	 * Starts at 18; zoomIn raises it by one, up to 21.
	 */
	private int zoomLevel = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapSurface = new FrameLayout(inflater.getContext());
		return mapSurface;
	}

	public void setStyleDirectory(String styleDirectory) {
		IMAssetsManager.setStyleDirectory(styleDirectory);
	}

	public void hideAmapLogo() {
		logoShown = false;
	}

	public void setMapInclineEnable(boolean enabled) {
		inclineEnabled = enabled;
	}

	public void setMapEventListener(IMMapEventListener listener) {
		mapEventListener = listener;
		// FloorChangeNotifier is static, so the last fragment to set a listener receives the floor
		// changes of all fragments.
		FloorChangeNotifier.setListener(listener);
	}

	public void loadMap(String buildingId, final IMMapLoadListener listener) {
		// Takes a copy now, so data loaded after this call does not count; an id other than the
		// loaded building's gives an empty list.
		final List<IMFloorInfo> floors = IMDataManager.getInstance().getFloorInfoList(buildingId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// NO_DATA also covers a building whose file loaded but listed no floors.
				if (floors.isEmpty()) {
					listener.onMapLoadFailure(MapLoadStatus.NO_DATA);
					return;
				}
				floorInfos = floors;
				// The first floor in file order becomes current, and onFloorChange fires before
				// onMapLoadSuccess.
				FloorChangeNotifier.notifyFloorChanged(floors.get(0).getFloorNo());
				listener.onMapLoadSuccess();
			}
		});
	}

	/**
	 * Null until a loadMap succeeds.
	 */
	public List<IMFloorInfo> getCurrentFloorInfoList() {
		return floorInfos;
	}

	public void setFeatureColor(String featureId, int color) {
		featureColors.put(featureId, color);
	}

	public void setFeatureColor(List<String> featureIds, int color) {
		for (String id : featureIds) {
			featureColors.put(id, color);
		}
	}

	/** The colour as text, "0xAARRGGBB". */
	public void setFeatureColor(String featureId, String color) {
		// Skips the two-character prefix and parses through long because ARGB values with an alpha
		// of 0x80 or more exceed int. E.g. "0xFF00FF00" parses to 4278255360, and the cast gives
		// -16711936, the same bit pattern.
		setFeatureColor(featureId, (int) Long.parseLong(color.substring(2), 16));
	}

	public void setFeatureColor(List<String> featureIds, String color) {
		setFeatureColor(featureIds, (int) Long.parseLong(color.substring(2), 16));
	}

	/**
	 * Null for a feature that has no colour set.
	 */
	public Integer getFeatureColor(String featureId) {
		return featureColors.get(featureId);
	}

	public void refreshMap() {
		if (mapSurface != null) {
			mapSurface.invalidate();
		}
	}

	public void zoomIn() {
		// E.g. 20 becomes 21, and 21 stays 21.
		zoomLevel = Math.min(zoomLevel + 1, 21);
		refreshMap();
	}

	/** The zoom buttons, scale bar, compass and floor tool bar belong to the native renderer's overlay. */
	public void initZoomView() {
	}

	public void initPlottingScale() {
	}

	public void initCompass() {
	}

	public void initSwitchFloorToolBar() {
	}

	public void showFloorView() {
		floorViewShown = true;
	}

	public void showLocationOnFloorView(int floorNo) {
		locationFloorNo = floorNo;
	}

	public void clearLocationOnFloorView() {
		locationFloorNo = Integer.MIN_VALUE;
	}

	/**
	 * Any number is accepted, including one that is not among the loaded floors.
	 */
	public void switchFloorByFloorNo(int floorNo) {
		FloorChangeNotifier.notifyFloorChanged(floorNo);
		refreshMap();
	}

	/** A tap on the feature with this id. */
	public void tapFeature(String featureId) {
		// Without a listener, the tap is dropped.
		if (mapEventListener != null) {
			mapEventListener.onSelectedPoi(featureId);
		}
	}
}
