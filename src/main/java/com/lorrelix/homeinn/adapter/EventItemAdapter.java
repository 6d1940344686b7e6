/*
 * Binds an array of EventResult.Act items to item_event rows that show the title, a start-to-end
 * date text and a title image loaded through AQuery. setData swaps in a new array and refreshes
 * the list.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.EventResult;

public class EventItemAdapter extends BaseAdapter {
	public void setData(EventResult.Act[] data) {
		this.mData = data;
		notifyDataSetChanged();
	}

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts empty, so the list shows no rows until setData is called.
	 */
	private EventResult.Act[] mData = new EventResult.Act[0];
	private AQuery aQuery;

	public EventItemAdapter(Context mContext) {
		this.context = mContext;
		inflater = LayoutInflater.from(mContext);
		aQuery = new AQuery(context);
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public EventResult.Act getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_event, null, false);
		}
		EventResult.Act data = mData[pos];
		View eventTitle = convertView.findViewById(R.id.event_title);
		View eventDate = convertView.findViewById(R.id.event_date);
		View eventLogo = convertView.findViewById(R.id.event_logo);

		aQuery.id(eventTitle).text(data.getTitle());
		// The text_two_line_date resource is used as a format string, filled with the start date
		// and then the end date.
		aQuery.id(eventDate).text(String.format(context.getString(R.string.text_two_line_date), data.getStart_date(), data.getEnd_date()));
		// The image is requested with memory caching off and file caching on.
		aQuery.id(eventLogo).image(data.getTitle_image(), false, true);

		return convertView;
	}

}
