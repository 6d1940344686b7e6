/*
 * Adapts two unrelated hotel lists that share only the context and inflater, each with its own
 * fields. The ListView path copies and sorts an array in setData, refreshes the position from the
 * application's location, and builds rows in getView. Empty data falls back to one of two prebuilt
 * views. The RecyclerView path stores the hotels, ads, banner, filter and location through setData
 * and setLocation. getItemCount and onBindViewHolder then split positions into optional head rows,
 * ads and hotels. Row taps go to Kotlin callbacks supplied by the caller.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Hotel list adapter, in two versions: the older ListView one (server.data hotels, the getView
 * part) and the RecyclerView one of the current hotel lists (model hotels, the onBindViewHolder
 * part: a sell banner, a "recommended instead" row when the filters matched nothing, list ads,
 * then the hotels with their distance). When there are no hotels it still reports one row, and that row is the "no
 * data" view or the retry view, depending on the mode set through noDateType.
 */
public class HotelItemAdapter extends ListRowAdapter {

	/**
	 * Modes for getView's empty state, chosen through noDateType; any other value hides both
	 * prebuilt views.
	 */
	public static final int MODE_NODATE = 1110;
	public static final int MODE_RETRY = 1620;

	/**
	 * Keys read by sortData; an unknown key sorts the same way as SORT_BY_AMOUNT.
	 */
	public static final int SORT_BY_AMOUNT = 34603009;
	public static final int SORT_BY_PRICE = 34603010;
	public static final int SORT_BY_SCORE = 34603011;
	public static final int SORT_BY_DISTANCE = 34603012;
	public static final int SORT_BY_READY = 34603013;

	private Context mContext;
	private LayoutInflater inflater;
	private AQuery aQuery;
	private Hotel mData[];
	/**
	 * Reference point for distances; -1 in either coordinate means no point is known, and distance
	 * is then not computed.
	 */
	private double culat;
	private double culng;

	/**
	 * Read only when mData is empty.
	 */
	private int nodateMode = MODE_NODATE;
	private View noDateView;
	private View retryView;
	private OnCallListener onCallListener;
	private OnRetryListener onRetryListener;
	private OnNearbyClickListener onNearbyClickListener;
	private boolean  isNearByShow = true;

	/**
	 * Prebuilds the no-data view, with its refresh button hidden, and the retry view, both
	 * starting out GONE. getView returns these same instances, so each exists once per adapter.
	 * The retry and call buttons forward to whichever listener is set when they are clicked, not
	 * when the view is built.
	 */
	public HotelItemAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		mData = new Hotel[0];
		aQuery = new AQuery(context);
		setCurrentPos();
		noDateView = inflater.inflate(R.layout.include_no_data_retry_view, null, false);
		((TextView) noDateView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_hotel);
		noDateView.findViewById(R.id.no_data_refresh_btn).setVisibility(View.GONE);
		noDateView.setVisibility(View.GONE);

		retryView = inflater.inflate(R.layout.include_retry_view, null, false);
		retryView.setVisibility(View.GONE);
		retryView.findViewById(R.id.no_date_retry_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRetryListener != null) {
					onRetryListener.onRetry();
				}
			}
		});
		retryView.findViewById(R.id.no_date_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCallListener != null) {
					onCallListener.onCall();
				}
			}
		});
	}

	// RecyclerView side, for the current hotel lists.
	private com.lorrelix.homeinn.model.Hotel[] hotels = new com.lorrelix.homeinn.model.Hotel[0];
	private com.lorrelix.homeinn.model.Hotel[] ads = new com.lorrelix.homeinn.model.Hotel[0];
	private com.lorrelix.homeinn.model.HotelListData.BannerItem sellBanner;
	private String filter = "";
	private int filterCode;
	private boolean isDevice;
	private Function2<? super com.lorrelix.homeinn.model.Hotel, ? super Float, Unit> onHotelClick;
	private Function1<? super com.lorrelix.homeinn.model.HotelListData.BannerItem, Unit> onBannerClick;
	private Function1<? super com.lorrelix.homeinn.model.Hotel, Unit> onHotelLinkClick;
	private Function0<Unit> onFilterReset;

	/**
	 * Sets only the fields the RecyclerView path reads. The location starts at -1, so no distance
	 * is shown until setLocation is called.
	 */
	public HotelItemAdapter(Context context, DisplayMetrics metrics, Function2<? super com.lorrelix.homeinn.model.Hotel, ? super Float, Unit> onHotelClick) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		mData = new Hotel[0];
		culat = -1;
		culng = -1;
		this.onHotelClick = onHotelClick;
	}

	public HotelItemAdapter setOnBannerClick(Function1<? super com.lorrelix.homeinn.model.HotelListData.BannerItem, Unit> l) {
		onBannerClick = l;
		return this;
	}

	public HotelItemAdapter setOnHotelLinkClick(Function1<? super com.lorrelix.homeinn.model.Hotel, Unit> l) {
		onHotelLinkClick = l;
		return this;
	}

	public HotelItemAdapter setOnFilterReset(Function0<Unit> l) {
		onFilterReset = l;
		return this;
	}

	/**
	 * filterCode 1 (is_rec) means the hotels are recommended because the filters matched none; the
	 * filter text is then shown with a reset button. Null hotels empty the list.
	 */
	public void setData(com.lorrelix.homeinn.model.Hotel[] hotels, String filter, int filterCode,
						com.lorrelix.homeinn.model.HotelListData.BannerItem sellBanner, com.lorrelix.homeinn.model.Hotel[] ads) {
		this.hotels = hotels == null ? new com.lorrelix.homeinn.model.Hotel[0] : hotels;
		this.filter = filter == null ? "" : filter;
		this.filterCode = filterCode;
		this.sellBanner = sellBanner;
		this.ads = ads == null ? new com.lorrelix.homeinn.model.Hotel[0] : ads;
		notifyDataSetChanged();
	}

	public void setData(com.lorrelix.homeinn.model.Hotel[] hotels, String filter, int isRec) {
		setData(hotels, filter, isRec, null, null);
	}

	/** isDevice: the point is the device's position (else a searched place); -1 means none. */
	public void setLocation(boolean isDevice, double lat, double lng) {
		this.isDevice = isDevice;
		culat = lat;
		culng = lng;
		notifyDataSetChanged();
	}

	public void updateLocation(boolean isDevice, double lat, double lng) {
		setLocation(isDevice, lat, lng);
	}

	/**
	 * A banner counts only when it has a non-empty image; otherwise it takes no row.
	 */
	private boolean hasBanner() {
		return sellBanner != null && sellBanner.getImage() != null && !sellBanner.getImage().isEmpty();
	}

	/**
	 * One row for the banner and one for the reset row; for example, a banner with filterCode 1
	 * gives 2, and the ads start at position 2.
	 */
	private int headCount() {
		return (hasBanner() ? 1 : 0) + (filterCode == 1 ? 1 : 0);
	}

	@Override
	public int getItemCount() {
		// Unlike getCount, an empty list reports 0 rows here, with no placeholder.
		return headCount() + ads.length + hotels.length;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(parent);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The banner, when present, always takes position 0.
		if (hasBanner() && position == 0) {
			final com.lorrelix.homeinn.model.HotelListData.BannerItem banner = sellBanner;
			holder.bind(null, null, null, banner.getImage()).onClick(() -> invoke1(onBannerClick, banner));
			return;
		}
		// The reset row is the last head row: position 1 after a banner, or position 0 without
		// one.
		if (filterCode == 1 && position == headCount() - 1) {
			holder.bind(mContext.getString(R.string.label_no_hotel), filter, null, null);
			holder.action("重置筛选", () -> {
				if (onFilterReset != null) onFilterReset.invoke();
				return Unit.INSTANCE;
			});
			return;
		}
		// Worked example with 2 head rows and 2 ads: positions 2 and 3 are ads 0 and 1, and
		// position 4 is hotels[0].
		int index = position - headCount();
		if (index < ads.length) {
			final com.lorrelix.homeinn.model.Hotel ad = ads[index];
			holder.bind(ad.getName(), ad.getBusiness_area(), null, ad.getPhoto()).onClick(() -> invoke1(onHotelLinkClick, ad));
			return;
		}
		final com.lorrelix.homeinn.model.Hotel hotel = hotels[index - ads.length];
		// With no known point the distance is -1f, which both hides the distance text and is
		// passed to onHotelClick as is.
		final float distance = culat == -1 || culng == -1 ? -1f : RowHolder.km(culat, culng, hotel.getLat(), hotel.getLng());
		// A disabled hotel shows the room-full text whatever its price; a negative price shows the
		// no-price text; otherwise the price is prefixed with ¥.
		String price = !hotel.getEnable() ? mContext.getString(R.string.label_room_full)
				: hotel.getPrice() < 0 ? mContext.getString(R.string.text_no_price) : "¥" + hotel.getPrice() + "起";
		// The distance replaces the business area only when it is strictly between 0 and 50. The
		// prefix depends on isDevice, and the value has two decimals, e.g. 3.456 becomes "3.46km".
		String where = distance > 0 && distance < 50 ? (isDevice ? "距您" : "距该地") + String.format("%.2f", distance) + "km" : hotel.getBusiness_area();
		// A score of 0 adds nothing to the price line.
		holder.bind(hotel.getName(), where, price + (hotel.getSum_avg() != 0 ? "  " + hotel.getSum_avg() + "分" : ""), hotel.getPhoto())
				.onClick(() -> {
					if (onHotelClick != null) onHotelClick.invoke(hotel, distance);
					return Unit.INSTANCE;
				});
	}

	/**
	 * Lets a callback field be unset: a null function is skipped, and the lambdas still get the
	 * Unit they must return.
	 */
	private static <T> Unit invoke1(Function1<? super T, Unit> f, T t) {
		if (f != null) f.invoke(t);
		return Unit.INSTANCE;
	}

	public void setOnCallListener(OnCallListener onCallListener) {
		this.onCallListener = onCallListener;
	}

	public void setOnRetryListener(OnRetryListener onRetryListener) {
		this.onRetryListener = onRetryListener;
	}

	public void setOnNearbyClickListener(OnNearbyClickListener listener) {
		onNearbyClickListener = listener;
	}

	public void setNearByShow(boolean isShow) {
		this.isNearByShow = isShow;
	}

	/**
	 * Works on a shallow copy, so sorting never reorders the caller's array. The second, stable
	 * sort on readiness puts ready hotels first while keeping the chosen order within each group.
	 */
	public void setData(Hotel[] data, int sortBy) {
		mData = new Hotel[data.length];
		System.arraycopy(data, 0, mData, 0, data.length);
		setCurrentPos();
		sortData(sortBy);
		sortData(SORT_BY_READY);
		notifyDataSetChanged();
		notifyListChanged();
	}

	/**
	 * The position is re-read from the application on every legacy setData. A missing location
	 * sets both coordinates to -1.
	 */
	private void setCurrentPos() {
		if (((HomeInnApplication) mContext.getApplicationContext()).getLocation() == null) {
			culat = -1;
			culng = -1;
		} else {
			culat = ((HomeInnApplication) mContext.getApplicationContext()).getLocation().getLatitude();
			culng = ((HomeInnApplication) mContext.getApplicationContext()).getLocation().getLongitude();
		}
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, so getView can show the no-data or retry view;
		// getItem returns null for it.
		return mData.length == 0 ? 1 : mData.length;
	}

	@Override
	public Hotel getItem(int position) {
		return mData.length == 0 ? null : mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		System.out.println("model is = " + (nodateMode == MODE_RETRY) + "  " + (nodateMode == MODE_NODATE) + " type = " + nodateMode);
		if (mData.length <= 0) {// to handle no data view
			if (nodateMode == MODE_NODATE) {
				noDateView.setVisibility(View.VISIBLE);
				return noDateView;
			} else if (nodateMode == MODE_RETRY) {
				retryView.setVisibility(View.VISIBLE);
				return retryView;
			} else {
				noDateView.setVisibility(View.GONE);
				retryView.setVisibility(View.GONE);
				return noDateView;
			}
		}
		// A recycled view that has no nearby button, such as one of the empty-state views handed
		// back, is replaced by a fresh hotel row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_hotel, null);
		}
		if (convertView.findViewById(R.id.hotel_item_nearby_btn) == null) {
			convertView = inflater.inflate(R.layout.item_hotel, null);
		}
		Hotel hotel = mData[position];
		int amount = hotel.getAmount();
		TextView tv_name = (TextView) convertView.findViewById(R.id.text_hotel_name);
		TextView tv_distance = (TextView) convertView.findViewById(R.id.text_hotel_distance);
		TextView tv_area_name = (TextView) convertView.findViewById(R.id.text_hotel_area);
		TextView tv_price = (TextView) convertView.findViewById(R.id.text_hotel_price);
		TextView tv_scoore = (TextView) convertView.findViewById(R.id.text_hotel_score);
		Button nearBybutton = (Button) convertView.findViewById(R.id.hotel_item_nearby_btn);
		// The hotel travels in the button's tag, so the listener reports the hotel this row was
		// last bound to.
		nearBybutton.setTag(hotel);
		nearBybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onNearbyClickListener != null) {
					onNearbyClickListener.onNearbyClick((Hotel) v.getTag());
				}
			}
		});
		// Only hotels with an amount of 0 get the full background, and only they can show the
		// nearby button, subject to isNearByShow.
		if (amount == 0) {// full background
			convertView.setBackgroundResource(R.drawable.hotel_full_tag);
			if (isNearByShow) nearBybutton.setVisibility(View.VISIBLE);
			else nearBybutton.setVisibility(View.GONE);
		} else {
			convertView.setBackgroundResource(0);
			nearBybutton.setVisibility(View.GONE);
		}
		int defRes;
		// A null or unknown brand falls back to the same default image.
		String brand = hotel.getBrand();
		if (brand == null) {
			defRes = R.drawable.defult_rujia_image;
		} else if (brand.equals("rujia")) {
			defRes = R.drawable.default_icon_rutel;
		} else if (brand.equals("heyi")) {
			defRes = R.drawable.default_icon_yitel;
		} else if (brand.equals("motai")) {
			defRes = R.drawable.default_icon_motel;
		} else {
			defRes = R.drawable.defult_rujia_image;
		}
		Bitmap defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), defRes);

		// AQuery loads the first photo and shows the brand's default bitmap while it loads or if
		// it fails; a hotel with no photos shows only the default.
		if (hotel.getPhotos().length != 0) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(hotel.getPhotos()[0], false, true, 0, 0, defaultBitmap, -1);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(defRes);
		}

		// Each of the four codes found in the service string switches its own icon on; every icon
		// is also set GONE when absent, so recycled rows keep no stale icons.
		String service = hotel.getService();
		if (service.contains("500")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_wifi)).visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_wifi)).visibility(View.GONE);
		}
		if (service.contains("501")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_park)).visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_park)).visibility(View.GONE);
		}
		if (service.contains("502")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_act)).visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_act)).visibility(View.GONE);
		}
		if (service.contains("503")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_promo)).visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_promo)).visibility(View.GONE);
		}

		tv_name.setText(hotel.getName());
		double hlat = hotel.getLat();
		double hlng = hotel.getLng();
		float distance;
		if (culat == -1 || culng == -1) {
			distance = -1;
		} else {
			distance = Utils.gps2m(culat, culng, hlat, hlng);
		}
		// Same 0 to 50 window as the RecyclerView side; a distance of -1 leaves the text empty.
		if (distance > 0 & distance < 50) {
			tv_distance.setText("距您:" + String.format("%.2f", distance) + "km");
		} else {
			tv_distance.setText("");
		}
		tv_area_name.setText(hotel.getRegion_name());

		// A negative price hides the views around the number and shows the no-price text in its
		// place.
		if (hotel.getPrice() < 0) {// hide price_start price_end
			convertView.findViewById(R.id.price_start).setVisibility(View.GONE);
			convertView.findViewById(R.id.price_end).setVisibility(View.GONE);

			tv_price.setText(R.string.text_no_price);
		} else {
			convertView.findViewById(R.id.price_start).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.price_end).setVisibility(View.VISIBLE);

			tv_price.setText("" + hotel.getPrice());
		}

		// score string format
		if (hotel.getSum_avg() != 0) {
			String scoreFormat = mContext.getResources().getString(R.string.hotel_score);
			String scoreString = String.format(scoreFormat, hotel.getSum_avg());
			tv_scoore.setText(scoreString);
		} else {
			String scoreFormat = mContext.getResources().getString(R.string.hotel_score);
			String scoreString = String.format(scoreFormat, mContext.getString(R.string.text_no_price));
			tv_scoore.setText(scoreString);
		}
		return convertView;
	}

	/**
	 * Sorts mData in place; it is called from setData after mData is replaced and the position is
	 * refreshed.
	 */
	private void sortData(int mode) {
		switch (mode) {
		case SORT_BY_AMOUNT:
			Arrays.sort(mData, new AmountComparator());
			break;
		case SORT_BY_PRICE:
			Arrays.sort(mData, new PriceComparator());
			break;
		case SORT_BY_SCORE:
			Arrays.sort(mData, new ScoreComparator());
			break;
		case SORT_BY_DISTANCE:
			Arrays.sort(mData, new DistanceComparator());
			break;
		case SORT_BY_READY:
			Arrays.sort(mData, new ReadyComparator());
			break;
		default:
			Arrays.sort(mData, new AmountComparator());
			break;
		}
	}

	/**
	 * Descending: the larger amount comes first.
	 */
	private class AmountComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel lhs, Hotel rhs) {
			Integer left = lhs.getAmount();
			Integer right = rhs.getAmount();
			return right.compareTo(left);
		}
	}

	/**
	 * Ascending: the cheapest comes first, so negative no-price values sort before every real
	 * price.
	 */
	private class PriceComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel lhs, Hotel rhs) {
			Integer left = lhs.getPrice();
			Integer right = rhs.getPrice();
			return left.compareTo(right);
		}
	}

	/**
	 * Descending by score.
	 */
	private class ScoreComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel lhs, Hotel rhs) {
			Float left = lhs.getSum_avg();
			Float right = rhs.getSum_avg();
			return right.compareTo(left);
		}
	}

	/**
	 * Ascending by distance from culat and culng, recomputed for both hotels on every comparison.
	 */
	private class DistanceComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel lhs, Hotel rhs) {
			double lat = lhs.getLat();
			double lng = lhs.getLng();
			Float left = Utils.gps2m(culat, culng, lat, lng);
			lat = rhs.getLat();
			lng = rhs.getLng();
			Float right = Utils.gps2m(culat, culng, lat, lng);
			return left.compareTo(right);
		}
	}

	/**
	 * Puts ready hotels (true) before the rest.
	 */
	private class ReadyComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel lhs, Hotel rhs) {
			Boolean left = lhs.isReady();
			Boolean right = rhs.isReady();
			return right.compareTo(left);
		}
	}

	/**
	 * Notifies so that an already empty list switches between the no-data and retry view at once.
	 */
	public void noDateType(int mode) {
		this.nodateMode = mode;
		notifyDataSetChanged();
	}

	public interface OnCallListener {
		void onCall();
	}

	public interface OnRetryListener {
		void onRetry();
	}

	public interface OnNearbyClickListener {
		void onNearbyClick(Hotel hotel);
	}
}
