/*
 * Feeds a side menu whose rows depend on the login state. setStatus picks a string array of item
 * names and the drawable array that goes with it, then refreshes. getView pairs the name and icon
 * at the same index, so each string array must have as many entries as its drawable array.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.homeinn.R;

public class MenuOptionItemAdapter extends BaseAdapter {

	/**
	 * Five icons for the logged-out menu, in the same order as menu_unlogin_option_items.
	 */
	private int[] unLoginDrawresID = new int[] { R.drawable.option_icon_main,
			R.drawable.option_icon_event, R.drawable.option_icon_promo,
			R.drawable.option_icon_msg, R.drawable.option_icon_setting, };
	/**
	 * Seven icons for the logged-in menu, matching menu_login_option_items.
	 */
	private int[] loginDrawresID = new int[] { R.drawable.option_icon_main,
			R.drawable.option_icon_event, R.drawable.option_icon_promo,
			R.drawable.option_icon_favorite, R.drawable.option_icon_order,
			R.drawable.option_icon_msg, R.drawable.option_icon_setting, };
	private String[] itemNames;
	private int[] currentDrawable;
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Until setStatus runs, the name array is empty, so getView never reads the still-unset
	 * currentDrawable.
	 */
	public MenuOptionItemAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		itemNames = new String[0];
	}

	public void setStatus(boolean isLogin) {
		if (isLogin) {
			itemNames = mContext.getResources().getStringArray(
					R.array.menu_login_option_items);
			currentDrawable = loginDrawresID;
		} else {
			itemNames = mContext.getResources().getStringArray(
					R.array.menu_unlogin_option_items);
			currentDrawable = unLoginDrawresID;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemNames.length;
	}

	@Override
	public Object getItem(int i) {
		// Rows carry no item or id; callers work from the position alone.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = mInflater.inflate(R.layout.item_menu, null);
		}
		TextView item = (TextView) view.findViewById(R.id.menu_item_text);
		ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
		// The position indexes both arrays, so it must stay within the shorter one.
		item.setText(itemNames[i]);
		icon.setImageResource(currentDrawable[i]);
		return view;
	}
}
