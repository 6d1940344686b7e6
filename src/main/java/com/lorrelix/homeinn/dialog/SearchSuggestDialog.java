/*
 * Full-screen list of map search suggestions from the Baidu map SDK, where the user picks one.
 * setData swaps the adapter's list and scrolls to the top. Tapping a row stores that suggestion's
 * city plus key in suggestText and dismisses; back clears it. The caller reads the pick with
 * getSuggestText after the dialog closes and gets null for a cancel.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.lorrelix.homeinn.R;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestDialog extends Dialog {

	private ListView suggestList;
	private SuggestAdapter adapter;
	/**
	 * setData does not reset this, so an earlier pick remains until a tap or back replaces it.
	 */
	private String suggestText;
	private LayoutInflater inflater;

	public SearchSuggestDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	public SearchSuggestDialog(Context context, int theme) {
		super(context, theme);
		initial(context);
	}

	public void setData(MKSuggestionResult suggest) {
		List<MKSuggestionInfo> data = suggest.getAllSuggestions();
		// The adapter's mData is replaced by this list reference.
		adapter.setData(data);
        // Scrolls back so a new result set starts at its first row.
        suggestList.setSelection(0);
	}

	private void initial(Context context) {
		setContentView(R.layout.dialog_sel_contact);
        inflater = LayoutInflater.from(context);
		adapter = new SuggestAdapter();
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						suggestText = null;
						dismiss();
					}
				});
		suggestList = (ListView) findViewById(R.id.contact_list);
		suggestList.setAdapter(adapter);
		suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				MKSuggestionInfo info = adapter.getItem(position);
				// City and key are joined with no separator, matching the row text that getView
				// shows.
				suggestText = info.city + info.key;
				dismiss();
			}
		});
	}

	public String getSuggestText() {
		return suggestText;
	}

	private class SuggestAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount works before setData is called.
		 */
		private List<MKSuggestionInfo> mData = new ArrayList<MKSuggestionInfo>();

		public SuggestAdapter() {
		}
		
		public void setData(List<MKSuggestionInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public MKSuggestionInfo getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. The root of item_area must be a TextView for the cast
			// below.
			if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_area, null, false);
			}
			((TextView) convertView).setText(mData.get(position).city 
					+ mData.get(position).key);
			return convertView;
		}

	}
}
