/*
 * Lets the user pick a city from a sectioned list, jump to a section with the side letter bar, or
 * filter by typing in the search field. Typing any text swaps the adapter's data for database
 * search results and hides the side bar; clearing it restores the full array passed to the
 * constructor. Tapping a selectable row stores it in selCity and dismisses, and the caller reads
 * it with getSelCity. setCurrentCity decides whether the dialog may be left without a choice.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.adapter.CityItemAdapter;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.db.CityDataOperater;
import com.lorrelix.homeinn.view.ListSideBar;

public class CityChoiceDialog extends Dialog {
	public static final String TAG = "CityChoiceDialog";
	/**
	 * Not cleared on back or cancel, so after a cancelled dialog getSelCity still returns the
	 * previous pick or null.
	 */
	private City selCity;
	private City[] cities;
	private CityDataOperater cityDataOperater;
	private CityItemAdapter adapter;
	private ListSideBar sideBar;
	private View searchWidget;
	private String currentCity;
	private View backBtn;

	public CityChoiceDialog(Context context, City[] cities) {
		super(context, R.style.AppDialog_Full);
		this.cities = cities;
		cityDataOperater = new CityDataOperater(context);
		initial();
	}

	public void setSearchWidgetSupport(boolean isSupport) {
		if (isSupport) {
			searchWidget.setVisibility(View.VISIBLE);
		} else {
			searchWidget.setVisibility(View.GONE);
		}
	}

	private void initial() {
		setContentView(R.layout.dialog_city_choice);
		final ImageButton del = (ImageButton) findViewById(R.id.city_del);
		final EditText citySearch = (EditText) findViewById(R.id.city_input);
		backBtn = findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				citySearch.setText("");
				cancel();
			}
		});
		View title = findViewById(R.id.top_title);
		title.setFocusable(true);
		title.setFocusableInTouchMode(true);
		// Moving focus to the title keeps the search field from holding focus when the dialog
		// opens.
		title.requestFocus();
		adapter = new CityItemAdapter(cities, getContext());
		final ListView cityList = (ListView) findViewById(R.id.city_list);
		cityList.setAdapter(adapter);
		sideBar = (ListSideBar) findViewById(R.id.list_sider);
		sideBar.setOnTouchingLetterChangedListener(new ListSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getSelection(s);
				// getSelection returns -1 when no row matches the letter; the list is left where
				// it is then.
				if (position != -1) {
					cityList.setSelection(position);
				}
			}
		});
		searchWidget = findViewById(R.id.search_widget);

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				citySearch.setText("");
			}
		});
		del.setVisibility(View.GONE);
		citySearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any character, even a space, counts; the query itself is trimmed, so "  "
				// searches for an empty string.
				if (s.length() > 0) {
					sideBar.setVisibility(View.GONE);
					adapter.setData(cityDataOperater.searchCities(s.toString()
							.trim()));
					del.setVisibility(View.VISIBLE);
				} else {
					sideBar.setVisibility(View.VISIBLE);
					adapter.setData(cities);
					del.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int type = adapter.getItem(position).getType();
				// Rows of type 3 or 4 are ignored: the dialog stays open and selCity keeps its
				// value.
				if (!(type == 3) & !(type == 4)) {
					selCity = adapter.getItem(position);
					// Clearing the search restores the full list through the text watcher, so the
					// next opening starts unfiltered.
					citySearch.setText("");
					dismiss();
				}
			}
		});
	}

	public void setSiderTexts(String[] data) {
		sideBar.setSideTexts(data);
	}

	public City getSelCity() {
		return selCity;
	}

	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String cityName) {
		if (cityName == null) {
			// With no current city the user cannot go back or cancel, and must pick a row to close
			// the dialog.
			backBtn.setVisibility(View.INVISIBLE);
			setCancelable(false);
		} else {
			backBtn.setVisibility(View.VISIBLE);
			this.setCancelable(true);
		}
		this.currentCity = cityName;
		City[] res = cityDataOperater.searchCities(cityName);
		if (res.length != 0) {
			// Only the first search match is marked as the current city.
			adapter.setCurrentCity(res[0]);
		} else {
			adapter.setCurrentCity(null);
		}
	}
}
