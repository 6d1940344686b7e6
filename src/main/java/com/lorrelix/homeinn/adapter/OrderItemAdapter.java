/*
 * Lists a user's orders with their status, stay dates, night count and price. The constructor
 * loads the format strings and the status code to text table once. setData sorts the new orders by
 * status; addData appends a page after them without resorting. getView draws each row from these
 * shared fields. Pressing the pay button on an order in state W passes that order to the listener.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.UserOrderResult;
import com.lorrelix.homeinn.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class OrderItemAdapter extends BaseAdapter {
	/**
	 * Maps each one-letter status to its string resource; getView looks up each order's status
	 * here.
	 */
	private Map<String, Integer> statusMap = new HashMap<String, Integer>();
	private String priceFormatter;
	private String titleFormatter;
	private String numFormatter;
	private LayoutInflater mInflater;
	private AQuery aQuery;
	private OnPayPressListener onPayPressListener;

	private UserOrderResult.Order mData[];

	public OrderItemAdapter(Context context) {
		initial(context);
		// Starts empty so getCount is 0 before any data arrives.
		mData = new UserOrderResult.Order[0];
	}

	public void setOnPayPressListener(OnPayPressListener listener) {
		onPayPressListener = listener;
	}

	/**
	 * Null becomes an empty list. Any other array is kept and sorted in place, which also reorders
	 * the caller's array.
	 */
	public void setData(UserOrderResult.Order[] data) {
		if (data == null) {
			mData = new UserOrderResult.Order[0];
		} else {
			mData = data;
		}
		Arrays.sort(mData, new StatusComparator());
		notifyDataSetChanged();
	}

	/**
	 * Runs once from the constructor; the three formats are reused for every row.
	 */
	private void initial(Context context) {
		mInflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);
		titleFormatter = context.getString(R.string.text_two_line_date);
		priceFormatter = context.getString(R.string.user_order_price);
		numFormatter = context.getString(R.string.date_sel_text);
		statusMap.put("R", R.string.status_r);
		statusMap.put("C", R.string.status_c);
		statusMap.put("I", R.string.status_i);
		statusMap.put("W", R.string.status_d);
		statusMap.put("P", R.string.status_y);
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public UserOrderResult.Order getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_order, null);
		}
		UserOrderResult.Order order = mData[position];
		// Status C gets the disabled background and white status text; every other status gets the
		// normal background and the pink status color.
		if (order.getOrder_status().equals("C")) {
			convertView.setBackgroundResource(R.drawable.order_disable_bg);
			aQuery.id(convertView.findViewById(R.id.order_status)).textColor(Color.parseColor("#ffffff"));
		} else {
			convertView.setBackgroundResource(R.drawable.order_normal_bg);
			aQuery.id(convertView.findViewById(R.id.order_status)).textColor(Color.parseColor("#f06779"));
		}

		aQuery.id(convertView.findViewById(R.id.order_hotel_name)).text(order.getHotel_name());

		aQuery.id(convertView.findViewById(R.id.order_room_name)).text(order.getRoom_name());

		aQuery.id(convertView.findViewById(R.id.order_status)).text(statusMap.get(order.getOrder_status()).intValue());

		Button payBtn = (Button) convertView.findViewById(R.id.order_pay_btn);
		// The tag holds the row position, and the click reads mData at that index, so it reports
		// whichever order sits there when tapped.
		payBtn.setTag(position);
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPayPressListener != null) {
					onPayPressListener.onPay(mData[(Integer) v.getTag()]);
				}
			}
		});
		// Only W orders show the pay button; it is hidden again when a recycled row binds another
		// status.
		if (order.getOrder_status().equals("W")) {
			payBtn.setVisibility(View.VISIBLE);
		} else {
			payBtn.setVisibility(View.GONE);
		}
		// Only the first ten characters of each date string go into the two-date title.
		String dateStr = String.format(titleFormatter, order.getStart_date().substring(0, 10), order.getEnd_date().substring(0, 10));

		aQuery.id(convertView.findViewById(R.id.order_date)).text(dateStr);

		// The night count comes from Utils.caculateDate on the full start and end strings and is
		// inserted into the format as text.
		aQuery.id(convertView.findViewById(R.id.order_time)).text(
				String.format(numFormatter, "" + Utils.caculateDate(order.getStart_date(), order.getEnd_date())));

		aQuery.id(convertView.findViewById(R.id.order_price)).text(getPriceSpann(order.getTotal_price()));
		return convertView;
	}

	/**
	 * Styles the formatted price by fixed character positions: characters 0 to 5 shrink to 0.75
	 * size, characters 6 to the end grow to 1.5. The color span starts one character earlier, at
	 * 5, so the last shrunken character is colored too.
	 */
	private Spanned getPriceSpann(int price) {
		String priceStr = String.format(priceFormatter, "" + price);
		Spannable priceSpan = new SpannableString(priceStr);
		priceSpan.setSpan(new RelativeSizeSpan(0.75f), 0, 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new RelativeSizeSpan(1.5f), 6, priceStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0x60, 0x00)), 5, priceStr.length(),
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		return priceSpan;
	}

	/**
	 * Reverse string order of the status codes: for example, W, R and C sort to W, R, C.
	 */
	private class StatusComparator implements Comparator<UserOrderResult.Order> {
		@Override
		public int compare(UserOrderResult.Order lhs, UserOrderResult.Order rhs) {
			String leftStatus = lhs.getOrder_status();
			String rightStatus = rhs.getOrder_status();
			return rightStatus.compareTo(leftStatus);
		}
	}

	/**
	 * Appends a copy of both arrays, old first, so earlier rows keep their positions; the new rows
	 * are not sorted by status.
	 */
	public void addData(UserOrderResult.Order[] data) {
		UserOrderResult.Order[] temp = new UserOrderResult.Order[mData.length + data.length];
		System.arraycopy(mData, 0, temp, 0, mData.length);
		System.arraycopy(data, 0, temp, mData.length, data.length);
		mData = temp;
		notifyDataSetChanged();
	}

	public interface OnPayPressListener {
		void onPay(UserOrderResult.Order order);
	}

}
