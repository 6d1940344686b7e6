/*
 * Dialog for choosing a sort order and a set of brand filters, read back with getSortByType and
 * getFilterType. Four checkboxes feed brandList. Checking any of the first three adds its key and
 * unchecks the "all" box. Checking the "all" box adds "all" and unchecks the other three, so the
 * two kinds stay exclusive. switchChooser shows the brand section, the order section, or both, by
 * type char. setFilterType restores the boxes from a string that getFilterType returned earlier.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorrelix.homeinn.R;

import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends Dialog {

	/**
	 * Values returned by getSortByType.
	 */
	public static final int SORT_BY_AMOUNT = 0x2100001;
	public static final int SORT_BY_PRICE = 0x2100002;
	public static final int SORT_BY_SCORE = 0x2100003;
	public static final int SORT_BY_DISTANCE = 0x2100004;
	/**
	 * Type codes for switchChooser; any other value leaves both sections hidden.
	 */
	public static final char DIALOG_TYPE_ALL = 0x21;
	public static final char DIALOG_TYPE_BRAND = 0xb;
	public static final char DIALOG_TYPE_ORDER = 0x16;

	/**
	 * Keys added to brandList, in the same order as btn1 to btn4; the last one stands for all
	 * brands.
	 */
	private static final String[] BRAND_TYPE = { "rujia", "motai", "heyi", "all" };
	/**
	 * Stays zero unless the char constructor sets it, so the theme constructor shows neither
	 * section.
	 */
	private char type;

	private View orderCnt;
	private View brandCnt;
	private RadioGroup sortGroup;
	private CheckBox btn1, btn2, btn3, btn4;
	/**
	 * Keys of the checked boxes, in the order they were checked; the listeners add and remove
	 * entries as the boxes toggle.
	 */
	private List<String> brandList = new ArrayList<String>();

	public FilterDialog(Context context, int theme) {
		super(context, theme);
		initial();
	}

	public FilterDialog(Context context, char type) {
		this(context, R.style.AppDialog);
		this.type = type;
		// The this(...) call already ran initial with type still zero; running it again after type
		// is set lets switchChooser see the real value.
		initial();
	}

	private void initial() {

		setContentView(R.layout.dialog_filter);
		orderCnt = findViewById(R.id.dialog_orderby_cnt);
		brandCnt = findViewById(R.id.dialog_brand_cnt);
		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		sortGroup = (RadioGroup) findViewById(R.id.dialog_orderby_radio_group);
		btn1 = (CheckBox) findViewById(R.id.dialog_brand_1_checker);
		btn2 = (CheckBox) findViewById(R.id.dialog_brand_2_checker);
		btn3 = (CheckBox) findViewById(R.id.dialog_brand_3_checker);
		btn4 = (CheckBox) findViewById(R.id.dialog_brand_4_checker);
		btn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					brandList.add(BRAND_TYPE[0]);
					// Unchecking the all box fires its own listener, which removes "all" from
					// brandList.
					btn4.setChecked(false);
				} else {
					brandList.remove(BRAND_TYPE[0]);
				}
			}
		});

		btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					brandList.add(BRAND_TYPE[1]);
					btn4.setChecked(false);
				} else {
					brandList.remove(BRAND_TYPE[1]);
				}
			}
		});

		btn3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					brandList.add(BRAND_TYPE[2]);
					btn4.setChecked(false);
				} else {
					brandList.remove(BRAND_TYPE[2]);
				}
			}
		});

		btn4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					brandList.add(BRAND_TYPE[3]);
					// Each box unchecked here fires its listener and removes its key, leaving
					// "all" as the only entry.
					setBrandAll();
				} else {
					brandList.remove(BRAND_TYPE[3]);
				}
			}
		});

		switchChooser(type);
	}

	/**
	 * GONE hides the option without leaving space for it in the group.
	 */
	public void setSortByDistance(boolean isShow) {
		if (isShow) {
			findViewById(R.id.order_radio_distance).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.order_radio_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * Checking this button makes the RadioGroup uncheck the others, so getSortByType returns
	 * SORT_BY_AMOUNT.
	 */
	public void resetSort() {
		((RadioButton) findViewById(R.id.order_radio_recommend)).setChecked(true);
	}

	public void setSortByScore(boolean isShow) {
		if (isShow) {
			findViewById(R.id.order_radio_score).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.order_radio_score).setVisibility(View.GONE);
		}
	}

	private void setBrandAll() {
		btn1.setChecked(false);
		btn2.setChecked(false);
		btn3.setChecked(false);
	}

	public void switchChooser(int type) {
		// Both sections are hidden first so that a later call with a different type doesn't leave
		// the earlier section showing.
		brandCnt.setVisibility(View.GONE);
		orderCnt.setVisibility(View.GONE);
		switch (type) {
			case DIALOG_TYPE_BRAND:
				brandCnt.setVisibility(View.VISIBLE);
				break;
			case DIALOG_TYPE_ORDER:
				orderCnt.setVisibility(View.VISIBLE);
				break;
			case DIALOG_TYPE_ALL:
				brandCnt.setVisibility(View.VISIBLE);
				orderCnt.setVisibility(View.VISIBLE);
				break;
		}
	}

	public int getSortByType() {
		// Falls back to SORT_BY_AMOUNT when nothing is checked or the id is unknown; the recommend
		// button maps to the same value.
		int type = SORT_BY_AMOUNT;
		switch (sortGroup.getCheckedRadioButtonId()) {
			case R.id.order_radio_recommend:
				type = SORT_BY_AMOUNT;
				break;
			case R.id.order_radio_price:
				type = SORT_BY_PRICE;
				break;
			case R.id.order_radio_score:
				type = SORT_BY_SCORE;
				break;
			case R.id.order_radio_distance:
				type = SORT_BY_DISTANCE;
				break;
		}
		return type;
	}

	public String getFilterType() {
		String result = null;
		StringBuilder sb = new StringBuilder();
		// Joins keys with commas, e.g. ["rujia", "heyi"] gives "rujia,heyi"; with nothing checked
		// the result is null, not an empty string.
		if (brandList.size() > 0) {
			for (int i = 0; i < brandList.size() - 1; i++) {
				sb.append(brandList.get(i)).append(",");
			}
			sb.append(brandList.get(brandList.size() - 1));
			result = sb.toString();
		}
		return result;
	}

	public void setFilterType(String type) {
		// Unchecking all boxes first empties brandList through the listeners, and the boxes are
		// then rechecked by substring match. type must not be null.
		btn1.setChecked(false);
		btn2.setChecked(false);
		btn3.setChecked(false);
		btn4.setChecked(false);
		if (type.contains("all")) {
			btn4.setChecked(true);
		} else {
			if (type.contains("rujia")) {
				btn1.setChecked(true);
			}
			if (type.contains("motai")) {
				btn2.setChecked(true);
			}
			if (type.contains("heyi")) {
				btn3.setChecked(true);
			}
		}
	}

}
