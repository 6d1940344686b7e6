/*
 * Shows service icons in rows. A comma-separated service string is split into keys, and
 * PreferenceManager.getServerIcon maps each key to an image. Icons are packed into row containers
 * whose capacity comes from the measured width.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class FixContainer extends LinearLayout {
	private int cellNum;

	private LayoutInflater inflater;

	public FixContainer(Context context) {
		this(context, null);
	}

	public FixContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial(context);
	}

	public FixContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial(context);
	}

	private void initial(Context context) {
		inflater = LayoutInflater.from(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each row holds one icon per 40 pixels of measured width, so setContent relies on a
		// measure pass having run first.
		cellNum = getMeasuredWidth() / 40;
	}

	public void setContent(String service) {
		removeAllViews();
		// A null or empty string leaves the container empty, because the old views are already
		// removed.
		if (service != null && !service.equals("")) {
			String[] icons = service.split(",");
			addIcons(icons);
		}
	}


	private void addIcons(String[] icons) {
		int lines;
		// The row count is the ceiling of icons divided by cellNum. For example, 7 icons at 3 per
		// row give 3 rows holding 3, 3 and 1.
		if (icons.length % cellNum == 0) {
			lines = icons.length / cellNum;
		} else {
			lines = icons.length / cellNum + 1;
		}
		for (int i = 0; i < lines; i++) {
			ViewGroup cnt = (ViewGroup) inflater.inflate(
					R.layout.include_icon_cnt, null, false);
			for (int j = 0; j < cellNum & cellNum * i + j < icons.length; j++) {
				ImageView icon = (ImageView) inflater.inflate(
						R.layout.item_icon, null, false);
				icon.setImageResource(PreferenceManager
						.getServerIcon(icons[cellNum * i + j]));
				cnt.addView(icon);
			}
			addView(cnt);
		}
	}

}
