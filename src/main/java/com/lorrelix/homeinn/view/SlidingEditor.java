/*
 * An EditText that opens and closes a popup of inflated content just below itself on each click.
 * initial creates the popup during construction, so it already exists when onMeasure resizes it to
 * the field's measured width and 1.25 times its height (a 40px field gets a 50px popup). Each
 * constructor chains to the three-argument one.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorrelix.homeinn.R;

public class SlidingEditor extends EditText {

	private PopupWindow mPopupChoicer;
	private LayoutInflater inflater;

	public SlidingEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial(context);
	}

	public SlidingEditor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingEditor(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mPopupChoicer.setWidth(getMeasuredWidth());
		mPopupChoicer.setHeight((int) (getMeasuredHeight() * 1.25));
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}

	private void initial(Context context) {
		inflater = LayoutInflater.from(context);

		mPopupChoicer = new PopupWindow(getContext());
		View contentView = inflater.inflate(R.layout.include_header_date, null, false);
		mPopupChoicer.setContentView(contentView);
		mPopupChoicer.setFocusable(true);
		mPopupChoicer.setTouchable(true);

		// Installed as the view's click listener, so any later setOnClickListener call replaces
		// this toggling. requestFocus runs first so the field is focused whether the popup opens
		// or closes.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestFocus();
				if (mPopupChoicer.isShowing()) {
					mPopupChoicer.dismiss();
				} else {
					mPopupChoicer.showAsDropDown(SlidingEditor.this);
				}
			}
		});
	}

	public interface OnSelChangeListener {
		public void onSelChange(int selItem);
	}
}
