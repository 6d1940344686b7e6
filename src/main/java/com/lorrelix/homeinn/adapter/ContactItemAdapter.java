package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrelix.homeinn.server.data.ContactResult;

/** Lists the user's contacts: name, and phone below it. */
public class ContactItemAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private ContactResult.Contact[] mData = new ContactResult.Contact[0];

	public ContactItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(ContactResult.Contact[] data) {
		this.mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public ContactResult.Contact getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(mData[position].getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(mData[position].getPhone());
		return convertView;
	}
}
