/*
 * Builds a booking's nightly price breakdown as a vertical stack of up to two rows of date and
 * price cells. Every constructor sets inflater before calling initial, which needs it to inflate
 * the shared detail cell and which also loads the two format strings and fixes the price color.
 * setPrices creates the cells. Each cell's date range runs from its own entry's date to the next
 * entry's date, or to getLastDate for the last entry. Its amount comes from parshPrice and is
 * styled by getPriceSpan.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.DetailPrice;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 预订流程，每日价格明细
 */
public class OrderDetailPriceView extends LinearLayout {

	private OnDetailClickListener onDetailClickListener;

	public void setOnDetailClickListener(
			OnDetailClickListener onDetailClickListener) {
		this.onDetailClickListener = onDetailClickListener;
	}

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private LayoutInflater inflater;

	public OrderDetailPriceView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public OrderDetailPriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public OrderDetailPriceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	private String dateFormatter, priceFormatter;
	private int priceColor;
	private View detail;

	private void initial(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		dateFormatter = context.getResources().getString(
				R.string.text_two_line_date);
		priceFormatter = context.getResources().getString(
				R.string.room_price_formatter);
		priceColor = Color.argb(255, 255, 96, 0);

		// Inflated once and reused; clicks are forwarded to the listener only if one has been set.
		// setPrices shows it only when there are more than five prices, standing in for the ones
		// not drawn.
		detail = inflater.inflate(R.layout.item_detail_text, null);
		detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onDetailClickListener != null) {
					onDetailClickListener.onDetailClick();
				}
			}
		});

	}

	/**
	 * Cells go three to a row and at most five prices are drawn: with 7 prices, row 0 shows
	 * indices 0 to 2, and row 1 shows 3 and 4 followed by the detail cell, which fills the
	 * remaining width through weight 1.
	 */
	public void setPrices(DetailPrice[] prices, String type) {
		int lines = 1;
		if (prices.length > 3) {
			lines = 2;
		}

		for (int j = 0; j < lines; j++) {
			if (j == 1) {
				addView(inflater.inflate(R.layout.include_common_spliter_hor,
						null, false));
			}
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(HORIZONTAL);
			for (int i = 0; (i < 3) & (j * 3 + i < prices.length); i++) {
				if (j * 3 + i >= 5) {
					break;
				}
				View itemView = inflater.inflate(
						R.layout.item_order_detail_price, null, false);
				TextView date = (TextView) itemView
						.findViewById(R.id.detail_price_date);
				TextView price = (TextView) itemView
						.findViewById(R.id.detail_price_price);

				// Dropping the first five characters removes the year and dash from a yyyy-MM-dd
				// string, the layout getLastDate also formats, so the cell reads month-day.
				String startDate = prices[j * 3 + i].getDate().substring(5);
				String endDate = (j * 3 + i == prices.length - 1) ? getLastDate(prices)
						: prices[j * 3 + i + 1].getDate().substring(5);
				String dateStr = String.format(dateFormatter, startDate,
						endDate);
				date.setText(dateStr);

				price.setText(getPriceSpan("" + parshPrice(prices[j * 3 + i], type)));
				container.addView(itemView);
			}
			if (j == 1 & prices.length > 5) {
				container.addView(detail, new LayoutParams(-1, -1, 1));
			}
			addView(container, new LayoutParams(-1, -2));
		}
	}

	/**
	 * The first character of the formatted text is shrunk to 0.75 size, and everything after it is
	 * enlarged to 1.2 and painted in priceColor.
	 */
	private Spanned getPriceSpan(String text) {
		String res = String.format(priceFormatter, text);
		Spannable priceSpan = new SpannableString(res);
		priceSpan.setSpan(new RelativeSizeSpan(0.75f), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new RelativeSizeSpan(1.2f), 1, res.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new ForegroundColorSpan(priceColor), 1, res.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return priceSpan;
	}

	private String getLastDate(DetailPrice[] prices) {
		Calendar calendar = Calendar.getInstance();
		// With more than two amounts in the first entry, the end date is the stored room date
		// moved forward by its days plus delt. Otherwise it is today plus one day.
		if (prices[0].getPrice().length > 2) {
			MDate roomDate = PreferenceManager.getRoomDate();
			calendar.set(Calendar.YEAR, roomDate.getDate().get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,
					roomDate.getDate().get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH,
					roomDate.getDate().get(Calendar.DAY_OF_MONTH));
			calendar.roll(Calendar.DAY_OF_YEAR,
					roomDate.getDays() + roomDate.getDelt());
		} else {
			calendar.setTime(new Date());
			calendar.roll(Calendar.DAY_OF_YEAR, 1);
		}

		return dateFormat.format(calendar.getTime()).substring(5);
	}

	/**
	 * With several amounts, type picks the index: NT takes 1, gb takes 2, gd takes 3, and any
	 * other type yields 0. For example, {300, 280, 260} gives 260 for gb, and 0 for gd because
	 * getPrice returns 0 when the index is out of bounds. A single amount is used whatever the
	 * type.
	 */
	private int parshPrice(DetailPrice result, String type) {
		int price = 0;
		if (result.getPrice().length > 1) {
			if (type.equals("NT"))
				price = getPrice(result.getPrice(), 1);
			else if (type.equals("gb"))
				price = getPrice(result.getPrice(), 2);
			else if (type.equals("gd"))
				price = getPrice(result.getPrice(), 3);
		} else {
			price = result.getPrice()[0];
		}
		return price;
	}

	private int getPrice(int[] prices, int index) {
		return (prices == null || prices.length < (index + 1)) ? 0
				: prices[index];
	}

	public interface OnDetailClickListener {
		public void onDetailClick();
	}
}
