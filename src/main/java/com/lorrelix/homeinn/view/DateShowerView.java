/*
 * Builds a horizontal date-range strip with a bold title, a first date block, a "/" separator, a
 * second date block and a ">" marker. setDate fills both blocks from one MDate. The second block
 * shows a further number of days after the first. setSingleModel hides the separator, the second
 * block and the marker, and setNormalModel shows them again.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.tools.MDate;

import java.util.Calendar;

public class DateShowerView extends LinearLayout {
	private LayoutInflater inflater;
	private LinearLayout.LayoutParams wrapLay = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Weight 1 makes the two date blocks share the width that is left after the title and marker
	 * texts take their wrapped size.
	 */
	private LinearLayout.LayoutParams wrapLayWeight = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);;

	private View date_1;
	private TextView day_1, week_1, month_1;
	private View date_2;
	private TextView day_2, week_2, month_2;
	private TextView splitText, endText;
	private String[] weekNames;

	public DateShowerView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public DateShowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public DateShowerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	/**
	 * The order of addView calls sets the left-to-right order. The fields assigned here are the
	 * ones setDate and the model setters use.
	 */
	private void initial(Context context) {
		weekNames = context.getResources().getStringArray(R.array.week_names);
		setOrientation(LinearLayout.HORIZONTAL);
		TextView titleText = new TextView(context);
		titleText.setTextSize(20);
		titleText.setText(R.string.date_title);
		titleText.setTextColor(Color.argb(255, 75, 45, 9));
		TextPaint tp = titleText.getPaint();
		tp.setFakeBoldText(true);
		addView(titleText, wrapLay);
		date_1 = inflater.inflate(R.layout.include_date_text, null, false);
		day_1 = (TextView) date_1.findViewById(R.id.date_text_day);
		week_1 = (TextView) date_1.findViewById(R.id.date_text_week);
		month_1 = (TextView) date_1.findViewById(R.id.date_text_month);
		addView(date_1, wrapLayWeight);
		splitText = new TextView(context);
		splitText.setTextSize(20);
		splitText.setText("/");
		splitText.setTextColor(Color.argb(255, 75, 45, 9));
		splitText.getPaint().setFakeBoldText(true);
		addView(splitText, wrapLay);
		date_2 = inflater.inflate(R.layout.include_date_text, null, false);
		day_2 = (TextView) date_2.findViewById(R.id.date_text_day);
		week_2 = (TextView) date_2.findViewById(R.id.date_text_week);
		month_2 = (TextView) date_2.findViewById(R.id.date_text_month);
		addView(date_2, wrapLayWeight);
		endText = new TextView(context);
		endText.setTextSize(20);
		endText.setText(">");
		endText.setTextColor(Color.argb(255, 75, 45, 9));
		endText.getPaint().setFakeBoldText(true);
		addView(endText, wrapLay);
	}

	public void setSingleModel() {
		splitText.setVisibility(View.GONE);
		date_2.setVisibility(View.GONE);
		endText.setVisibility(View.GONE);
	}

	public void setNormalModel() {
		splitText.setVisibility(View.VISIBLE);
		date_2.setVisibility(View.VISIBLE);
		endText.setVisibility(View.VISIBLE);
	}

	/**
	 * Each Calendar starts from the current time, and only its day of month is set: to the MDate's
	 * day plus delt, and for the second also plus days. The lenient Calendar carries overflow into
	 * the next month. For example, day 30 + 3 in a 31-day month reads back as day 2 of the
	 * following month.
	 */
	public void setDate(MDate date) {
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.DAY_OF_MONTH,
				date.getDate().get(Calendar.DAY_OF_MONTH) + date.getDelt());
		day_1.setText("" + c1.get(Calendar.DAY_OF_MONTH));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives indexes 0 to 6 into
		// week_names.
		week_1.setText(weekNames[c1.get(Calendar.DAY_OF_WEEK) - 1]);
		// MONTH is zero-based, so 1 is added before the 月 suffix.
		month_1.setText((c1.get(Calendar.MONTH) + 1) + "月");
		Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.DAY_OF_MONTH,
				date.getDate().get(Calendar.DAY_OF_MONTH) + date.getDelt()
						+ date.getDays());
		day_2.setText("" + c2.get(Calendar.DAY_OF_MONTH));
		week_2.setText(weekNames[c2.get(Calendar.DAY_OF_WEEK) - 1]);
		month_2.setText((c2.get(Calendar.MONTH) + 1) + "月");
	}

}
