/*
 * Feeds a ListView with room rows, sorted so the highest amount comes first. Each row has a left
 * part that expands a details panel and a right part that selects the room. Both parts store the
 * row position as a view tag and update parallel flag arrays, each with at most one true entry,
 * before redrawing. The headline price is the promotion price once setPromotion(true) has been
 * called, and otherwise the price array entry matching the logged-in user's card type. The details
 * panel lists the entries at indices 1 to 3.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.Room;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.tools.PreferenceManager;

import java.util.Arrays;
import java.util.Comparator;

/**
 * This adapter will be attached to a ListView to show the details of room. It
 * bases on {@code Room}, which contain the information of room. The shown
 * price depends on the card type of the current user.
 */
public class RoomItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private User user;
	private Room[] mData;
	/**
	 * Parallel to mData by position; recreated whenever mData is replaced and whenever a closed
	 * row opens.
	 */
	private boolean[] isOpen;
	private boolean[] isSel;
	private AQuery aQuery;

	/**
	 * Position of the selected row; setData resets it to -1, meaning no row is selected.
	 */
	private int selPos;

	private String e_type_formatter;
	private String n_type_formatter;
	private String g_type_formatter;
	private int normalTextColor = Color.argb(255, 255, 96, 0);
	/**
	 * A change takes effect only on the next redraw, since setPromotion does not call
	 * notifyDataSetChanged.
	 */
	private boolean isPromotion;

	/**
	 * data must be non-null here; it is stored unsorted, and the user is not read until setData.
	 */
	public RoomItemAdapter(Context context, Room[] data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		isOpen = new boolean[data.length];
		isSel = new boolean[data.length];
		aQuery = new AQuery(context);

		e_type_formatter = context.getResources().getString(
				R.string.room_price_e_member_formater);
		n_type_formatter = context.getResources().getString(
				R.string.room_price_normal_member_formater);
		g_type_formatter = context.getResources().getString(
				R.string.room_price_golden_member_formater);
	}

	public void setData(Room[] data) {
		if (data != null) {
			mData = data;
		} else {
			mData = new Room[0];
		}
		user = PreferenceManager.getUser();
		// Sorts the passed array itself, so the caller's array is reordered too.
		Arrays.sort(mData, new AmountComparator());
		// Fresh flag arrays and selPos -1 drop any open or selected row left over from the old
		// data.
		isOpen = new boolean[mData.length];
		isSel = new boolean[mData.length];
		selPos = -1;
		notifyDataSetChanged();
	}

	public int getSelPosition() {
		return selPos;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Room getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_room, null);
		}
		final View current = convertView;
		final View roomDetail = convertView.findViewById(R.id.room_detail);
		TextView priceText = (TextView) current.findViewById(R.id.room_price);
		ImageView selTag = (ImageView) current.findViewById(R.id.room_sel_tag);
		TextView startTag = (TextView) current.findViewById(R.id.price_start);
		TextView endTag = (TextView) current.findViewById(R.id.price_end);

		final Room room = mData[position];

		// left part opens or closes the room details
		View leftCnt = convertView.findViewById(R.id.room_item_left_cnt);
		// The position travels as a tag and is read at click time, because recycled views are
		// rebound to other positions.
		leftCnt.setTag(position);
		leftCnt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOpenStatus((Integer) v.getTag());
			}
		});

		View rightCnt = convertView.findViewById(R.id.room_item_right_cnt);
		rightCnt.setTag(position);

		if (room.isHas_promotion()) {
			aQuery.id(convertView.findViewById(R.id.room_icon_promo))
					.visibility(View.GONE);
		} else {
			aQuery.id(convertView.findViewById(R.id.room_icon_promo))
					.visibility(View.GONE);
		}

		// activity icon
		if (hasAct(room.getActivity())) {
			aQuery.id(convertView.findViewById(R.id.room_icon_act)).visibility(
					View.GONE);
		} else {
			aQuery.id(convertView.findViewById(R.id.room_icon_act)).visibility(
					View.GONE);
		}

		// change background
		if (room.getAmount() == 0) {
			// A room with amount 0 gets the full background and tag and cannot be selected;
			// because this branch is checked first, such a room never shows the selected colors.
			convertView.setBackgroundResource(R.drawable.room_item_full_bg);
			selTag.setImageResource(R.drawable.room_full_tag);
			// Clearing the listener matters because the view may have been bound to a selectable
			// room before.
			convertView.findViewById(R.id.room_item_right_cnt)
					.setOnClickListener(null);
			priceText.setTextColor(normalTextColor);
			startTag.setTextColor(normalTextColor);
			endTag.setTextColor(normalTextColor);
		} else {
			convertView.setBackgroundResource(R.drawable.room_item_normal_bg);
			convertView.findViewById(R.id.room_item_right_cnt)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setUpSelStatus((Integer) v.getTag());
						}
					});
			// Selected rows get the selection background, tag and white text; other rows reset
			// each of these so a recycled view loses an earlier selection.
			if (isSel[position]) {
				current.setBackgroundResource(R.drawable.room_item_sel_bg);
				selTag.setImageResource(R.drawable.room_sel_tag);
				priceText.setTextColor(Color.WHITE);
				startTag.setTextColor(Color.WHITE);
				endTag.setTextColor(Color.WHITE);
			} else {
				current.setBackgroundResource(R.drawable.room_item_normal_bg);
				selTag.setImageDrawable(null);
				priceText.setTextColor(normalTextColor);
				startTag.setTextColor(normalTextColor);
				endTag.setTextColor(normalTextColor);
			}
		}

		if (isOpen[position]) {
			roomDetail.setVisibility(View.VISIBLE);
		} else {
			roomDetail.setVisibility(View.GONE);
		}

		// price_end is shown only when no user is logged in.
		if (user == null) {
			endTag.setVisibility(View.VISIBLE);
		} else {
			endTag.setVisibility(View.INVISIBLE);
		}

		// set text
		TextView name = (TextView) convertView.findViewById(R.id.room_name);
		TextView price = (TextView) convertView.findViewById(R.id.room_price);
		name.setText(room.getRoom_name());
		int priceNum;
		// In promotion mode the promotion price is shown as is; otherwise getPriceSpann picks the
		// entry for the user's card type.
		if (isPromotion) {
			priceNum = room.getPromotion_price();
		} else {
			priceNum = getPriceSpann(room.getPrice());
		}
		price.setText(priceNum + "");

		TextView e_type = (TextView) current
				.findViewById(R.id.room_price_e_member);
		TextView n_type = (TextView) current
				.findViewById(R.id.room_price_normal_member);
		TextView g_type = (TextView) current
				.findViewById(R.id.room_price_golden_member);

		// The details show price entries 1, 2 and 3; with price {300, 280, 260, 240} they read
		// 280, 260 and 240, and missing entries print 0.
		e_type.setText(formatPriceText(e_type_formatter, getPrice(
				room.getPrice(), 1) + ""));
		n_type.setText(formatPriceText(n_type_formatter, getPrice(
				room.getPrice(), 2) + ""));
		g_type.setText(formatPriceText(g_type_formatter, getPrice(
				room.getPrice(), 3) + ""));

		return convertView;
	}

	/**
	 * Chooses acts[0] when no user is logged in and acts[1] to acts[3] for card types NT, gb and
	 * gd; any other or null card type gives false. Only emptiness is checked, so acts must be
	 * longer than the chosen index.
	 */
	private boolean hasAct(boolean[] acts) {
		boolean flag = false;
		if (acts == null || acts.length == 0) {
			flag = false;
		} else if (user == null) {
			flag = acts[0];
		} else if (user.getCard_type() == null) {
			flag = false;
		} else if (user.getCard_type().equals("NT")) {
			flag = acts[1];
		} else if (user.getCard_type().equals("gb")) {
			flag = acts[2];
		} else if (user.getCard_type().equals("gd")) {
			flag = acts[3];
		}
		return flag;
	}

	private void setOpenStatus(Integer tag) {
		// Opening a closed row replaces the array, which closes every other row; tapping the open
		// row closes it, so at most one detail panel is open.
		if (!isOpen[tag]) {
			isOpen = new boolean[mData.length];
			isOpen[tag] = isOpen[tag] ? false : true;
		} else {
			isOpen[tag] = isOpen[tag] ? false : true;
		}
		notifyDataSetChanged();
	}

	private void setUpSelStatus(Integer tag) {
		// set tag to be true only
		selPos = tag;
		// A fresh array clears the previous selection, so only one row is selected; tapping the
		// selected row again keeps it selected.
		isSel = new boolean[mData.length];
		isSel[tag] = true;
		notifyDataSetChanged();
	}

	public void setPromotion(boolean isPromotion) {
		this.isPromotion = isPromotion;
	}

	/**
	 * Picks the price entry by card: index 3 with no user, 1 for NT, 2 for gb, 3 for gd, and index
	 * 0 otherwise. With {300, 280, 260, 240}, a logged-out user sees 240 and an NT user sees 280.
	 */
	private int getPriceSpann(int[] price) {
		int priceString = getPrice(price, 0); // by default, take the first price
		if (user == null) {
			priceString = getPrice(price, 3);
		} else if ("NT".equals(user.getCard_type())) {
			priceString = getPrice(price, 1);
		} else if ("gb".equals(user.getCard_type())) {
			priceString = getPrice(price, 2);
		} else if ("gd".equals(user.getCard_type())) {
			priceString = getPrice(price, 3);
		}
		return priceString;
	}
	
	private int getPrice(int[] price, int index) {
		// A null array, or one too short for the index, yields 0; for example, length 2 with index
		// 3 gives 0.
		if (price == null || price.length < (index + 1)) {
			return 0;
		} else {
			return price[index];
		}
	}

	private Spanned formatPriceText(String formatter, String price) {
		// The price is substituted into the resource format before HTML parsing, so the resource
		// can carry markup.
		return Html.fromHtml(String.format(formatter, price));
	}

	private class AmountComparator implements Comparator<Room> {

		@Override
		public int compare(Room arg0, Room arg1) {
			// Descending by amount: amounts 0, 2, 5 become 5, 2, 0; equal amounts compare as 0 and
			// keep their order in the stable sort.
			return arg1.getAmount() > arg0.getAmount() ? 1 : arg1.getAmount() == arg0
					.getAmount() ? 0 : -1 ;
		}

	}
}
