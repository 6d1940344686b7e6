/*
 * Feeds a ListView with promotion hotel rows. setData copies the given hotels, refreshes the
 * current position and the logged-in user, sorts the copy by the requested key and redraws the
 * list. getView binds each hotel's name, region, promotion price, brand logo or first photo,
 * service icons and distance to a recycled item layout. When there are no hotels, the adapter
 * reports one row and returns a single shared no-data view. The mode passed to setModel decides
 * how that view's tip and retry button appear, and the retry button calls back through
 * OnRefreshListener.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Make it easy to show hotel icons,title of hotel,etc.
 * It will be attached to a ListView to show the details of hotel. 
 * The hotels can be sorted by amount, price, score or distance.
 * 
 * @see AQuery
 */
public class PromotionItemAdapter extends BaseAdapter {

	/**
	 * Sort keys accepted by setData; any other value falls back to the amount sort.
	 */
	public static final int SORT_BY_AMOUNT = 34603009;
	public static final int SORT_BY_PRICE = 34603010;
	public static final int SORT_BY_SCORE = 34603011;
	public static final int SORT_BY_DISTANCE = 34603012;
	
	/**
	 * Values for setModel that decide how the no-data view appears in getView.
	 */
	public static final int MODE_NONE = 74565;
	public static final int MODE_NO_RESULT = 344865;
	public static final int MODE_RETRY = 9029;
	/**
	 * Last value given to setModel; any value other than MODE_NONE or MODE_NO_RESULT, including
	 * this initial 0, shows the no-data view with its retry button.
	 */
	private int model = 0 ;
	
	private AQuery aQuery;
	private Context mContext;
	private Hotel[] mData;
	/**
	 * Read again on every setData; when null, getView shows the price_end view on each row.
	 */
	private User user;
	private LayoutInflater inflater;
	/** current location, -1 when unknown */
	private double culat, culng;
	/**
	 * Built once in the constructor and returned for every position while mData is empty, so one
	 * view instance stands for the whole empty list.
	 */
	private View noDateView;
	private View retryBtn;
	private OnRefreshListener onRefreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PromotionItemAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		// Starts empty so getCount reports a single no-data row until setData supplies hotels.
		mData = new Hotel[0];
		aQuery = new AQuery(context);
		setCurrentPos();
		noDateView = inflater.inflate(R.layout.include_no_data_retry_view, null, false);
		TextView tipText = ((TextView)noDateView.findViewById(R.id.no_data_tip));
		tipText.setText(R.string.no_date_promotion_hotel);
		retryBtn = noDateView.findViewById(R.id.no_data_refresh_btn);
		retryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The listener is optional; clicks before setOnRefreshListener is called do
				// nothing.
				if(onRefreshListener!=null){
					onRefreshListener.onRefresh();
				}
			}
		});
		// Stays hidden until getView applies the current mode.
		noDateView.setVisibility(View.GONE);
	}
	
	public void setOnRefreshListener(OnRefreshListener onRefreshListener){
		this.onRefreshListener = onRefreshListener;
	}

	/*
	 * When request data refresh or users use sort function,this method will be invoked.
	 * 
	 * @param data holding the items should be show in specific ListView
	 * @param mode which indicated the items should be sorted based on which 
	 * type.( {@code #SORT_BY_PRICE} or {@code #SORT_BY_SCORE} or {@code #SORT_BY_AMOUNT}
	 * or {@code #SORT_BY_DISTANCE})
	 */
	public void setData(Hotel[] data, int mode) {
		setCurrentPos();
		user = PreferenceManager.getUser();   // null when no user is logged in
		// Copies into a fresh array so sorting never reorders the caller's array; data must be
		// non-null because its length is read directly.
		mData = new Hotel[data.length];
		System.arraycopy(data, 0, mData, 0, data.length);
		// Sorting only after setCurrentPos matters for the distance sort, whose comparator reads
		// culat and culng.
		sortData(mode);
		notifyDataSetChanged();
	}
	
	public void setModel(int model){
		this.model = model ;
		notifyDataSetChanged();
	}

	/**
	 * Reads the application's last location; with none, both coordinates become -1, which getView
	 * treats as unknown and so hides the distance.
	 */
	private void setCurrentPos() {
		if (((HomeInnApplication) mContext.getApplicationContext())
				.getLocation() == null) {
			culat = -1;
			culng = -1;
		} else {
			culat = ((HomeInnApplication) mContext.getApplicationContext())
					.getLocation().getLatitude();
			culng = ((HomeInnApplication) mContext.getApplicationContext())
					.getLocation().getLongitude();
		}
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so the no-data view can be shown in its place.
		return mData.length == 0 ? 1 : mData.length;
	}

	@Override
	public Hotel getItem(int position) {
		// Returns null for that single placeholder row.
		return mData.length == 0 ? null : mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The mode is applied to the shared no-data view on every call, even for hotel rows, so a
		// later setModel takes effect on the next redraw.
		if(model == MODE_NONE){
			noDateView.setVisibility(View.GONE);
		}else if(model == MODE_NO_RESULT){
			noDateView.setVisibility(View.VISIBLE);
			retryBtn.setVisibility(View.GONE);
		}else {
			retryBtn.setVisibility(View.VISIBLE);
			noDateView.setVisibility(View.VISIBLE);
		}
		if (mData.length == 0)
			return noDateView;
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_promotion, null);
		// A recycled view that lacks hotel_item_nearby_btn is not reused; a fresh item layout is
		// inflated instead.
		if (convertView.findViewById(R.id.hotel_item_nearby_btn) == null)
			convertView = inflater.inflate(R.layout.item_promotion, null);
		Hotel hotel = mData[position];

		int amount = hotel.getAmount();

		// get view of parts of hotel item
		TextView hotel_title = (TextView) convertView
				.findViewById(R.id.text_hotel_name);
		TextView hotel_distance = (TextView) convertView
				.findViewById(R.id.text_hotel_distance);
		TextView hotel_area = (TextView) convertView
				.findViewById(R.id.text_hotel_area);
		TextView hotel_mem_price = (TextView) convertView
				.findViewById(R.id.text_hotel_price);
		View price_end = convertView.findViewById(R.id.price_end);

		// logo process
		if (amount == 0) {  // full tag image
			convertView.setBackgroundResource(R.drawable.hotel_full_tag);
		} else {
			// Clearing the resource matters because a recycled row may still carry the full-tag
			// background from another hotel.
			convertView.setBackgroundResource(0);
		}
		Bitmap placeholder;
		int drawableLogo;  // default logo chosen by brand
		// Picks the placeholder logo by brand; a null or unrecognised brand gets the same default
		// image.
		String brand = hotel.getBrand();
		if (brand == null) {
			drawableLogo = R.drawable.defult_rujia_image;
		} else {
			if (brand.equals("rujia")) {
				drawableLogo = R.drawable.default_icon_rutel;
			} else if (brand.equals("heyi")) {
				drawableLogo = R.drawable.default_icon_yitel;
			} else if (brand.equals("motai")) {
				drawableLogo = R.drawable.default_icon_motel;
			}else{
				drawableLogo = R.drawable.defult_rujia_image;
			}
		}
		// AQuery shows the decoded placeholder while the first photo loads; hotels without photos
		// get the brand logo directly.
		placeholder = BitmapFactory.decodeResource(mContext.getResources(),
				drawableLogo);
		if (hotel.getPhotos().length != 0) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(
					hotel.getPhotos()[0], false, true, 0, 0, placeholder,
					-1);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(
					drawableLogo);
		}
		if (hotel.getPhotos().length != 0) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(
					hotel.getPhotos()[0], false, true);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(
					drawableLogo);
		}
		// service process
		String service = hotel.getService();
		// Each service code found in the service string shows its icon and otherwise hides it, so
		// recycled rows never keep stale icons; service must be non-null.
		if (service.contains("500")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_wifi))
					.visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_wifi))
					.visibility(View.GONE);
		}
		if (service.contains("501")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_park))
					.visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_park))
					.visibility(View.GONE);
		}
		if (service.contains("502")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_act)).visibility(
					View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_act)).visibility(
					View.GONE);
		}
		if (service.contains("503")) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_promo))
					.visibility(View.VISIBLE);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon_promo))
					.visibility(View.GONE);
		}
		// service process end
		hotel_title.setText(hotel.getName());
		// gps process
		double hlat = hotel.getLat();
		double hlng = hotel.getLng();
		float dis;
		// A -1 in either coordinate means setCurrentPos found no location, so no distance is
		// computed.
		if (culat == -1 || culng == -1) {
			dis = -1;
		} else {
			dis = Utils.gps2m(culat, culng, hlat, hlng);
		}
		// Only values above 0 and below 50 are shown, formatted to two decimals; for example 3.456
		// prints as 3.46, while -1 or 120 leaves the text empty.
		if (dis > 0 & dis < 50) {
			hotel_distance.setText("距您:" + String.format("%.2f", dis) + "km");
		} else {
			hotel_distance.setText("");
		}
		// end
		hotel_area.setText(hotel.getRegion_name());
		// price
		if (hotel.getPromotion_price() > 0) {
			// A positive promotion price shows the price_start view and the number; zero or a
			// negative price hides that view and shows a placeholder text instead.
			convertView.findViewById(R.id.price_start)
					.setVisibility(View.VISIBLE);
			hotel_mem_price.setText(hotel.getPromotion_price() + "");
		} else {
			convertView.findViewById(R.id.price_start).setVisibility(View.GONE);
			hotel_mem_price.setText("暂无");
		}
		// end
		if (user == null) {  // to judge whether user is login
			price_end.setVisibility(View.VISIBLE);
		} else {
			price_end.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * sort the list of hotels by mode choose
	 */
	private void sortData(int mode) {
		// Sorts mData in place; Arrays.sort on objects is stable, so hotels with equal keys keep
		// the order they arrived in.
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
		default:
			Arrays.sort(mData, new AmountComparator());
			break;
		}
	}

	/**
	 * Orders by amount descending. For example, amounts 3, 0, 5 become 5, 3, 0, which puts hotels
	 * with amount 0, the full-tag rows, last.
	 */
	private class AmountComparator implements Comparator<Hotel> {

		@Override
		public int compare(Hotel arg0, Hotel arg1) {
			Integer i0 = arg0.getAmount();
			Integer i1 = arg1.getAmount();

			return i1.compareTo(i0);
		}

	}

	/**
	 * Orders by promotion price ascending, so hotels with a price of 0 or less come first.
	 */
	private class PriceComparator implements Comparator<Hotel> {

		@Override
		public int compare(Hotel arg0, Hotel arg1) {
			Integer a1 = arg0.getPromotion_price();
			Integer a2 = arg1.getPromotion_price();
			return a1.compareTo(a2);
		}

	}

	/**
	 * Orders by getSum_avg descending, highest score first.
	 */
	private class ScoreComparator implements Comparator<Hotel> {
		@Override
		public int compare(Hotel arg0, Hotel arg1) {
			Float a1 = arg0.getSum_avg();
			Float a2 = arg1.getSum_avg();
			return a2.compareTo(a1);
		}
	}

	/**
	 * Orders by gps2m distance from the position stored by setCurrentPos, nearest first; each
	 * comparison recomputes both distances.
	 */
	private class DistanceComparator implements Comparator<Hotel> {

		@Override
		public int compare(Hotel arg0, Hotel arg1) {
			double lat0 = arg0.getLat();
			double lng0 = arg0.getLng();
			Float dis0 = Utils.gps2m(culat, culng, lat0, lng0);
			double lat1 = arg1.getLat();
			double lng1 = arg1.getLng();
			Float dis1 = Utils.gps2m(culat, culng, lat1, lng1);
			return dis0.compareTo(dis1);
		}

	}

}
