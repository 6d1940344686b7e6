/*
 * Shows a wheel of area names for the user to pick from, fed by setData with a comma-and-space
 * separated string. The Done and Back buttons only record in isShow whether a choice was confirmed
 * before dismissing, and getSelText reads that flag after the dialog closes. An empty data string
 * arms a warning alert that is shown whenever the dialog window is attached.
 */
package com.lorrelix.homeinn.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelix.homeinn.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapter.AbstractWheelAdapter;

public class AreaChoiceDialog extends Dialog {
	private boolean isAlert;
	private WheelView wheelView;
	private AreaAdapter adapter;
	private TextView title;
	private LayoutInflater inflater;
	/**
	 * True only after Done; setData and Back reset it, so getSelText returns null for a cancelled
	 * pick.
	 */
	private boolean isShow = false;
	private AlertDialog noDateAlert;

	public AreaChoiceDialog(Context context, int theme) {
		super(context, theme);
		initial(context);
	}

	public AreaChoiceDialog(Context context) {
		this(context, R.style.AppDialog_Black);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs each time the dialog's window is attached, so an empty list raises the warning
		// every time the dialog is shown until setData gives non-empty data.
		if (isAlert)
			noDateAlert.show();
	}

	private void initial(Context context) {
		inflater = LayoutInflater.from(context);
		setContentView(R.layout.dialog_area_choice);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShow = false;
				dismiss();
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShow = true;
				dismiss();
			}
		});
		
		title = (TextView)findViewById(R.id.top_title);
		wheelView = (WheelView)findViewById(R.id.area_wheel);
		adapter = new AreaAdapter();
		wheelView.setViewAdapter(adapter);
		
		noDateAlert = new AlertDialog.Builder(getContext()).setTitle(R.string.text_warning).setMessage(R.string.alert_no_area_data).setNegativeButton(R.string.text_yes, null).create();

	}
	

	public void setTitle(String str) {
		title.setText(str);
	}
	
	public void setData(String str) {
		isShow = false;
		// The separator needs the space: "A, B" gives two items but "A,B" gives one item "A,B". An
		// empty string still yields one empty item, which is why it is checked separately below.
		String[] areas = str.split(", ");
		if (str.equals(""))
			isAlert = true;
		else 
			isAlert = false;
		adapter.setData(areas);
		// Resets the wheel so the previous position cannot point past a shorter new list.
		wheelView.setCurrentItem(0);	
	}
	
	public String getSelText() {
		return isShow?adapter.getText(wheelView.getCurrentItem()):null;
	}
	
	private class AreaAdapter extends AbstractWheelAdapter {

		private String[] currentAreas;
		
		public AreaAdapter () {
			currentAreas = new String[0];
		}
		
		public String getText (int pos) {
			return currentAreas[pos];
		}
		
		public void setData (String[] data) {
			currentAreas = data;
			notifyDataChangedEvent();
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			if (cachedView == null) {
				cachedView = inflater.inflate(R.layout.item_area, null, false);
			}
			((TextView) cachedView).setText(currentAreas[index]);
			return cachedView;
		}

		@Override
		public int getItemsCount() {
			return currentAreas.length;
		}
		
	}
	
	
}
