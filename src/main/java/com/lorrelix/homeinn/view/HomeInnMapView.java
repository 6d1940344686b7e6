/*
 * Shows hotels as price-tag markers on a Baidu map around a reference point, plus a separate
 * marker for a chosen point. setLoactionData stores the reference coordinates. setHotels then uses
 * them to sort by distance, frame the zoom and center the map, so setLoactionData should be called
 * first. Tapping a marker shows a bubble popup whose clicks go to OnPopupClickListener. A long
 * press moves the point marker and reports it to OnLongLocationListener.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;

public class HomeInnMapView extends MapView {

	private MapController mMapController;
	private Hotel[] mHotels;
	private LocationData locData;
	private GeoPoint location;
	private PopupWindow detailPopup;
	private View popupContent;
	private GestureDetector gestureDetector;
	private float touchX, touchY;
	private OnLongLocationListener onLongLocationListener;
	private OnPopupClickListener onPopupClickListener;
	/**
	 * The reference point in degrees, read by DistanceComparator, setupZoomLevel and setHotels.
	 */
	private double locationLat, locationLng;
	/**
	 * The user position from setCurrentPos. It is 0,0 when the located city differs from the
	 * selected one, and in that case the popup shows no distance.
	 */
	private double culat, culng;
	private int popupWidth, popupHeight;
	/**
	 * Counts the hotels skipped for unusable coordinates in the last setHotels call. onTap adds it
	 * to marker indexes.
	 */
	private int wrongNum = 0;
	/**
	 * Gates the long-press handler. setSingleHotel clears it.
	 */
	private boolean isLongClick = true;

	public void setOnLongLocationListener(OnLongLocationListener listener) {
		this.onLongLocationListener = listener;
	}

	public void setOnPopupClickListener(OnPopupClickListener onPopupClickListener) {
		this.onPopupClickListener = onPopupClickListener;
	}

	public HomeInnMapView(Context context) {
		this(context, null);
	}

	public HomeInnMapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initial(context);
	}

	public HomeInnMapView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initial(context);
	}

	private void initial(Context context) {
		setDoubleClickZooming(false);
		gestureDetector = new GestureDetector(context, new LongGestureDetector());
		popupContent = LayoutInflater.from(context).inflate(
				R.layout.location_bubble_popup, null, false);
		popupWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_width);
		popupHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_height);
		detailPopup = new PopupWindow(popupContent);
		detailPopup.setWidth(popupWidth);
		detailPopup.setHeight(popupHeight);
		detailPopup.setTouchable(true);
		detailPopup.setOutsideTouchable(true);
		// Every touch closes the popup and stores its position, because onLongPress converts the
		// stored touchX/touchY to a map point.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closePopup();
				touchX = event.getX();
				touchY = event.getY();
				return gestureDetector.onTouchEvent(event);
			}
		});
		popupContent.setFocusableInTouchMode(true);
		popupContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hotel h = (Hotel) v.getTag();
				if (onPopupClickListener != null) {
					onPopupClickListener.onPopupClick(h);
				}
			}
		});
		mMapController = getController();

		locData = new LocationData();
		if (location != null) {
			mMapController.setCenter(location);
		}
		// The overlay fields are initialized before the constructor body runs, so they already
		// exist here even though they are declared further down.
		getOverlays().add(locationOverlay);
		getOverlays().add(hotelTagOverlay);
	}

	private void setupPopup(Hotel hotel) {
		TextView hotelName, distance, status;
		hotelName = (TextView) popupContent.findViewById(R.id.hotel_pop_bubble_name);
		distance = (TextView) popupContent.findViewById(R.id.hotel_pop_bubble_distance);
		status = (TextView) popupContent.findViewById(R.id.hotel_pop_bubble_tag);
		hotelName.setText(hotel.getName());
		double hlat = hotel.getLat();
		double hlng = hotel.getLng();
		setCurrentPos();
		// A distance shows only when a current position is known and the Utils.gps2m value is
		// under 50. It has two decimals, so 3.456 becomes 3.46km.
		if (culat != 0 && culng != 0) {
			float km = Utils.gps2m(culat, culng, hlat, hlng);
			if (km < 50)
				distance.setText(String.format("%.2f", km) + "km");
			else
				distance.setText("");
		} else {
			distance.setText("");
		}
		status.setText((hotel.getAmount() == 0 ? "满房" : "有房"));
		popupContent.setTag(hotel);
	}

	/**
	 * This runs on every layout pass. Each pass resets the zoom: to the hotel span when a list is
	 * set, otherwise to level 16.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHotels != null) {
			setupZoomLevel();
		} else {
			setZoomLevel(16);
		}
	}

	/**
	 * Stores the array unsorted and draws no markers. onLayout still uses it for the zoom span.
	 */
	public void setHotels(Hotel[] hotels) {
		this.mHotels = hotels;
	}

	/**
	 * Sorts a copy, so the caller's array order is untouched. Only hotels with nonzero coordinates
	 * and lat not above lng get markers, and the rest are counted in wrongNum. DistanceComparator
	 * gives exactly those skipped hotels -1, so they sort to the front. Overlay item i then
	 * matches mHotels[wrongNum + i]. Changing only one of the two tests breaks this mapping.
	 */
	public void setHotels(Hotel[] hotels,boolean isPromotion) {
		wrongNum = 0;
		mHotels = new Hotel[hotels.length];
		System.arraycopy(hotels, 0, mHotels, 0, hotels.length);
		Arrays.sort(mHotels, new DistanceComparator());
		mMapController.setOverlookingGesturesEnabled(true);
		mMapController.setRotationGesturesEnabled(true);
		mMapController.setZoomGesturesEnabled(true);
		mMapController.setScrollGesturesEnabled(true);
		setupZoomLevel();
		setLocation(locationLat, locationLng);
		hotelTagOverlay.removeAll();
		for (Hotel hotel : mHotels) {

			if (hotel.getLat() != 0 && hotel.getLng() != 0
					&& hotel.getLat() <= hotel.getLng()) {
				Bitmap b = Utils.createHotelTag(getContext(), hotel.getBrand(), isPromotion? hotel.getPromotion_price():hotel.getPrice(), PreferenceManager.getUserStatus(),
						hotel.getAmount() <= 0);
				double lat = hotel.getLat();
				double lng = hotel.getLng();
				// GeoPoint takes integer microdegrees, so 31.2304 becomes 31230400.
				GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
				OverlayItem item = new OverlayItem(geoPoint, "", "");
				item.setMarker(new BitmapDrawable(getContext().getResources(), b));
				hotelTagOverlay.addItem(item);
			} else {
				wrongNum++;
			}
		}
		refresh();
	}

	/**
	 * Clears mHotels so marker taps show no popup and onLayout keeps zoom 16. It also freezes
	 * gestures and long press.
	 */
	public void setSingleHotel(HotelInfo hotel) {
		mHotels = null;
		isLongClick = false;
		mMapController.setOverlookingGesturesEnabled(false);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setZoomGesturesEnabled(false);
		mMapController.setScrollGesturesEnabled(false);
		setZoomLevel(16);
		hotelTagOverlay.removeAll();
		Bitmap b = Utils.createHotelTag(getContext(), hotel.getBrand(), hotel.getPrice(),
				PreferenceManager.getUserStatus(), false);
		double lat = hotel.getLat();
		double lng = hotel.getLng();
		GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
		OverlayItem item = new OverlayItem(geoPoint, "", "");
		item.setMarker(new BitmapDrawable(getContext().getResources(), b));
		hotelTagOverlay.addItem(item);
		refresh();
	}

	public void closePopup() {
		if (detailPopup != null)
			detailPopup.dismiss();
	}

	private void showPopup(View v) {
		int parentWidth = getMeasuredWidth(), parentHeight = getMeasuredHeight();
		int delta = getContext().getResources().getDimensionPixelSize(R.dimen.popup_delta);
		// Anchored to the map view itself, the x offset centers the popup. The y offset lifts the
		// popup's lower edge to delta above the vertical center, where onTap moved the hotel. For
		// example, a height of 800, popup of 100 and delta of 20 give an offset of -520, which
		// spans 280 to 380 from the top.
		detailPopup.showAsDropDown(v, (parentWidth - popupWidth) / 2, -(parentHeight / 2)
				- popupHeight - delta);
	}

	private void setCurrentPos() {
		BDLocation cLoa = ((HomeInnApplication) getContext().getApplicationContext())
				.getLocation();
		// The position is updated only when a city is selected. Otherwise culat and culng keep
		// their last values.
		City city = ((HomeInnApplication) getContext().getApplicationContext()).getSelCity();
		if (city != null) {
			if (Utils.isLoacationCity(cLoa, city)) {
				culat = cLoa.getLatitude();
				culng = cLoa.getLongitude();
			} else {
				culat = 0;
				culng = 0;
			}
		}
	}

	public void setLongClicked(boolean isLong) {
		isLongClick = isLong;
	}

	public void setController(boolean canContorl) {
		mMapController.enableClick(canContorl);
		mMapController.setOverlookingGesturesEnabled(canContorl);
		mMapController.setRotationGesturesEnabled(canContorl);
		mMapController.setZoomGesturesEnabled(canContorl);
		mMapController.setScrollGesturesEnabled(canContorl);
	}

	public void setLocation(double lat, double lng) {
		location = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
		mMapController.animateTo(location);
		closePopup();
	}

	/**
	 * Because mHotels is sorted, its last entry is the farthest from the reference point. Doubling
	 * that offset gives a span centered on the reference that reaches the farthest hotel, so 0.01°
	 * gives 20000 microdegrees.
	 */
	private void setupZoomLevel() {
		if (mHotels != null && mHotels.length > 0) {
			int latSpan = (int) (Math.abs(this.locationLat - mHotels[mHotels.length - 1].getLat()) * 1e6);
			int lngSpan = (int) (Math.abs(this.locationLng - mHotels[mHotels.length - 1].getLng()) * 1e6);
			mMapController.zoomToSpan(latSpan * 2, lngSpan * 2);
		}
	}

	public void setZoomLevel(int zoomLevel) {
		mMapController.setZoom(zoomLevel);
	}

	public void setLocationPoint(double lat, double lng) {
		// A zero latitude or longitude clears the point marker.
		if (lat != 0 && lng != 0) {
			locData.latitude = lat;
			locData.longitude = lng;
			locData.direction = 0f;
			locationOverlay.setData(locData);
		} else {
			locationOverlay.setData(null);
		}
		refresh();
	}

	public void setLoactionData(double lat, double lng) {
		locationLat = lat;
		locationLng = lng;
	}

	private MyLocationOverlay locationOverlay = new MyLocationOverlay(this);
	private HotelTagOverlay hotelTagOverlay = new HotelTagOverlay(null, this);

	/** 酒店Overlay */
	private class HotelTagOverlay extends ItemizedOverlay<OverlayItem> {

		public HotelTagOverlay(Drawable drawable, MapView mapView) {
			super(drawable, mapView);
		}

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			return super.onTap(geoPoint, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			// The index counts only drawn markers. Adding wrongNum skips the leading hotels with
			// unusable coordinates.
			if (mHotels != null && wrongNum + index < mHotels.length) {
				setupPopup(mHotels[wrongNum + index]);
				double lat = mHotels[wrongNum + index].getLat();
				double lng = mHotels[wrongNum + index].getLng();
				GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
				mMapController.animateTo(geoPoint);

				showPopup(HomeInnMapView.this);
			}
			return super.onTap(index);
		}

	}

	/** 长按监听 */
	private class LongGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			super.onShowPress(e);
			if (isLongClick) {
				// Uses the position stored by the touch listener, and divides microdegrees by 1e6
				// to get back to degrees.
				GeoPoint geoPoint = getProjection().fromPixels((int) touchX, (int) touchY);
				mMapController.animateTo(geoPoint);
				setLocationPoint(geoPoint.getLatitudeE6() / 1e6, geoPoint.getLongitudeE6() / 1e6);
				if (onLongLocationListener != null)
					onLongLocationListener.onLongLocation(geoPoint.getLatitudeE6() / 1e6,
							geoPoint.getLongitudeE6() / 1e6);
			}
		}

	}

	/** 距离排序 */
	private class DistanceComparator implements Comparator<Hotel> {

		@Override
		public int compare(Hotel arg0, Hotel arg1) {
			double lat0 = arg0.getLat(), lng0 = arg0.getLng();
			Float dis0;
			// Uses the same coordinate test as setHotels. Failing hotels get -1 so they sort
			// first, and the others get the distance from the reference point, recomputed on every
			// comparison.
			if (lat0 == 0 || lng0 == 0 || lat0 > lng0)
				dis0 = -1f;
			else
				dis0 = Utils.gps2m(locationLat, locationLng, lat0, lng0);

			double lat1 = arg1.getLat(), lng1 = arg1.getLng();
			Float dis1;
			if (lat1 == 0 || lng1 == 0 || lat1 > lng1)
				dis1 = -1f;
			else
				dis1 = Utils.gps2m(locationLat, locationLng, lat1, lng1);

			return dis0.compareTo(dis1);
		}

	}

	/** 长按监听回调 */
	public static interface OnLongLocationListener {

		/**
		 * Receives the long-pressed point in degrees.
		 */
		void onLongLocation(double lat, double lng);

	}

	/** 点击Popup回调 */
	public static interface OnPopupClickListener {

		/**
		 * Receives the hotel whose popup was clicked.
		 */
		void onPopupClick(Hotel hotel);

	}
}
