/*
 * Backs a city list from a City array in which entries of type 3 are drawn bold as section headers
 * and index 1 holds the located city set through setCurrentCity. getSelection lets a caller find
 * the row to jump to for a search word.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.db.City;

public class CityItemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private City[] currentData;

	/**
	 * Overwrites index 1, so the array must have at least two entries. The city passed in is
	 * stored by reference and has its type changed to 4. A null city is replaced by a new
	 * placeholder City whose name is the location-failed text.
	 */
	public void setCurrentCity(City city) {
		if (city != null) {
			currentData[1] = city;
			currentData[1].setType(4);
		} else {
			city = new City();
			city.setCity_name("定位失败");
			city.setType(4);
			currentData[1] = city;
		}
		notifyDataSetChanged();
	}

	public void setData(City[] cities) {
		currentData = cities;
		notifyDataSetChanged();
	}

	public CityItemAdapter(City[] cities, Context mContext) {
		inflater = LayoutInflater.from(mContext);
		this.currentData = cities;
	}

	public int getSelection(String word) {

		// Linear scan that returns the first row whose name contains word, or -1 if none does; an
		// empty word matches index 0 of any non-empty array.
		for (int i = 0; i < currentData.length; i++) {
			if (currentData[i].getCity_name().contains(word)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return currentData.length;
	}

	@Override
	public City getItem(int position) {
		return currentData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_city, null);
		}

		City city = currentData[position];

		// The item_city layout's root must be a TextView for this cast to work.
		TextView cityName = (TextView) convertView;

		// type 3 marks a section header row
		if (city.getType() == 3) {
			cityName.setTypeface(Typeface.DEFAULT_BOLD);
			cityName.setBackgroundResource(R.drawable.city_item_pressed_bg);
		} else {
			cityName.setTypeface(Typeface.DEFAULT);
			cityName.setBackgroundResource(R.drawable.city_item_bg_sel);
		}
		cityName.setText(getItem(position).getCity_name());

		return convertView;
	}
}
