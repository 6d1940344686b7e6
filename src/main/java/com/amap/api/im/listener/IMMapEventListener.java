/*
 * Callbacks of the indoor map, with gestures reported as begin, change and end triples.
 * IMIndoorMapFragment.tapFeature calls onSelectedPoi. FloorChangeNotifier calls onFloorChange each
 * time it sets the core's current floor.
 */
package com.amap.api.im.listener;

/**
 * Gestures and events of the indoor map.
 */
public interface IMMapEventListener {
	void onSingleTap(double lng, double lat);

	void onLongPress();

	void onInclineBegin();

	void onIncline(float centerX, float centerY, float shoveAngle);

	void onInclineEnd();

	void onScaleBegin();

	void onScale(float focusX, float focusY, float scaleValue);

	void onScaleEnd();

	void onTranslateBegin();

	void onTranslate(float transX, float transY);

	void onTranslateEnd();

	void onRotateBegin();

	void onRotate(float centerX, float centerY, float rotateAngle);

	void onRotateEnd();

	void onDoubleTap();

	void onFrameDrawOver();

	void onMarkerClick(String markerId);

	void onSelectedPoi(String poiId);

	void onFloorChange(int floorNo);
}
