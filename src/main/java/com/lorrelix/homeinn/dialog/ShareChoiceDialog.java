/*
 * Grid dialog offering share targets for a hotel's details. setShareContet builds the message from
 * the hotel's name, address and phone. Tapping a cell builds an Intent, starts it from the
 * dialog's context and dismisses the dialog. Positions 0 to 3 open ShareActivity with a share_type
 * code; position 4 opens an SMS composer with the text in sms_body. Grid labels come from the
 * share_icons array and icons from draws, matched by index.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.ShareActivity;
import com.lorrelix.homeinn.server.data.HotelInfo;

public class ShareChoiceDialog extends Dialog {

	/**
	 * Icons by grid position. getCount uses names.length and getView indexes this array by the
	 * same position, so it needs at least as many entries as share_icons.
	 */
	private int[] draws = { R.drawable.share_icon_sina,
			R.drawable.share_icon_tencen, R.drawable.share_icon_wechat,
			R.drawable.share_icon_wechat_fr, R.drawable.share_icon_msg };
	private String[] names;
	private LayoutInflater inflater;

	/**
	 * Null until setShareContet runs.
	 */
	private String shareContent;

	public ShareChoiceDialog(Context context, int theme) {
		super(context, theme);
		initial(context);
	}

	public ShareChoiceDialog(Context context) {
		this(context, R.style.AppDialog);
	}

	public void setShareContet(HotelInfo info) {
		// Keeps only the text before the first ASCII or full-width opening parenthesis, e.g. "1
		// Main St (near park)" gives "1 Main St ".
		String[] add = info.getAddress().split("\\(|（");
		shareContent = String.format(
				getContext().getString(R.string.share_content_formatter),
				info.getName(), add[0], info.getTel());
	}

	private void initial(final Context context) {
		names = context.getResources().getStringArray(R.array.share_icons);
		inflater = LayoutInflater.from(context);
		setContentView(R.layout.dialog_share_choice);
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		GridView gridView = (GridView) findViewById(R.id.share_grid);
		gridView.setAdapter(new ShareIconAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Positions 0 to 3 differ only in the share_type code passed to ShareActivity.
				switch (position) {
				case 0:
					intent.setClass(context,
							ShareActivity.class);
					intent.putExtra("share_content", shareContent);
					intent.putExtra("share_type",
							35782657);
					break;
				case 1:
					intent.setClass(context,
							ShareActivity.class);
					intent.putExtra("share_content", shareContent);
					intent.putExtra("share_type",
							35782658);
					break;
				case 2:
					intent.setClass(context,
							ShareActivity.class);
					intent.putExtra("share_content", shareContent);
					intent.putExtra("share_type",
							35782659);
					break;
				case 3:
					intent.setClass(context,
							ShareActivity.class);
					intent.putExtra("share_content", shareContent);
					intent.putExtra("share_type",
							35782660);
					break;
				case 4:
					// The mms-sms type and sms_body extra address the system messaging app rather
					// than ShareActivity.
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra("sms_body", shareContent);
					intent.setType("vnd.android-dir/mms-sms");
					break;
				}
				// Put for every position, so the SMS intent also carries share_content.
				intent.putExtra("share_content", shareContent);
				context.startActivity(intent);
				dismiss();
			}
		});
	}

	private class ShareIconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			// Cells are handled by position only, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The root of item_share must be a TextView; the icon is placed above the label.
				convertView = inflater.inflate(R.layout.item_share, null, false);
			}
			((TextView) convertView).setText(names[position]);
			((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(
					0, draws[position], 0, 0);
			return convertView;
		}

	}
}
