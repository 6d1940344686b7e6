/*
 * Binds favourite hotels to item_favorite rows and offers a delete mode. setDelModel shows or
 * hides a delete button on every row, and tapping one reports that row's position to the listener
 * registered with setOnDelClickListener. Each getView fills a row from one Hotel: its first photo
 * or a brand default icon, service icons chosen by code substrings of getService, the name and
 * region, a price or no-price text, and a score text. Distance is never shown in these rows.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.Hotel;

public class FavoriteItemAdapter extends BaseAdapter {

	private int layoutRes;
	private Hotel[] mData;
	private LayoutInflater inflater;
	private Context mContext;
	private AQuery aQuery;
	private boolean delModel;
	private OnDelClickListener onDelClickListener;

	public void setDelModel(boolean delModel) {
		this.delModel = delModel;
		notifyDataSetChanged();
	}

	public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
		this.onDelClickListener = onDelClickListener;
	}

	public void setData(Hotel[] data) {
		this.mData = data;
		notifyDataSetChanged();
	}

	public FavoriteItemAdapter(Context mContext) {
		this.mContext = mContext;
		this.inflater = LayoutInflater.from(mContext);
		// Starts empty, so getCount is 0 until setData supplies hotels.
		this.mData = new Hotel[0];
		aQuery = new AQuery(mContext);
		this.layoutRes = R.layout.item_favorite;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Hotel getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
		}
		Hotel data = mData[position];
		TextView hotelTitle = (TextView) convertView.findViewById(R.id.text_hotel_name);
		TextView hotelDistance = (TextView) convertView.findViewById(R.id.text_hotel_distance);
		TextView hotelArea = (TextView) convertView.findViewById(R.id.text_hotel_area);
		TextView hotelPrice = (TextView) convertView.findViewById(R.id.text_hotel_price);
		TextView hotelScore = (TextView) convertView.findViewById(R.id.text_hotel_score);

		ImageButton delButton = (ImageButton) convertView.findViewById(R.id.favorite_del_btn);
		// The position is stored on the button at each bind because rows are recycled. The click
		// handler reads the tag at click time, so it reports the row's current position rather
		// than the one the row was first built for.
		delButton.setTag(position);
		delButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until a listener has been registered.
				if (onDelClickListener != null) {
					onDelClickListener.onDelClick((Integer) v.getTag());
				}
			}
		});
		if (delModel) {
			delButton.setVisibility(View.VISIBLE);
		} else {
			delButton.setVisibility(View.GONE);
		}

		String brand = data.getBrand();
		int defaultLogo = 0;
		// Unlisted brands fall back to defult_rujia_image, the same mapping ViewPagerActivity uses
		// for its placeholder.
		if (brand.equals("rujia")) {
			defaultLogo = R.drawable.default_icon_rutel;
		} else if (brand.equals("heyi")) {
			defaultLogo = R.drawable.default_icon_yitel;
		} else if (brand.equals("motai")) {
			defaultLogo = R.drawable.default_icon_motel;
		} else {
			defaultLogo = R.drawable.defult_rujia_image;
		}
		// A non-empty photos array shows its first URL; otherwise the brand's default icon is set
		// from resources.
		if (data.getPhotos().length != 0) {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(data.getPhotos()[0], false, true);
		} else {
			aQuery.id(convertView.findViewById(R.id.hotel_icon)).image(defaultLogo);
		}
		String service = data.getService();
		// Each code is a plain substring test, so a service string such as "1500" would also show
		// this icon. Every icon is set to GONE when its code is absent, so recycled rows never
		// keep an earlier hotel's icons.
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

		hotelTitle.setText(data.getName());
		hotelDistance.setVisibility(View.INVISIBLE);
		hotelArea.setText(data.getRegion_name());

		// A negative price hides price_start and price_end and shows the no-price text. Zero or
		// more is shown as the number, so a price of 0 shows "0".
		if (data.getPrice() < 0) {
			// no_price
			convertView.findViewById(R.id.price_start).setVisibility(View.GONE);
			convertView.findViewById(R.id.price_end).setVisibility(View.GONE);
			hotelPrice.setText(R.string.text_no_price);
		} else {

			convertView.findViewById(R.id.price_start).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.price_end).setVisibility(View.VISIBLE);

			hotelPrice.setText(data.getPrice() + "");
		}

		// The default text means not yet rated. Any average above zero replaces it with the
		// hotel_score format string filled with that average.
		String score = "暂无";
		if (data.getSum_avg() > 0) {

			String app_name = mContext.getResources().getString(R.string.hotel_score);
			score = String.format(app_name, data.getSum_avg() + "");
		}

		hotelScore.setText(score);
		return convertView;
	}

	/**
	 * Receives the list position stored on the tapped delete button.
	 */
	public interface OnDelClickListener {
		public void onDelClick(int position);
	}

}
