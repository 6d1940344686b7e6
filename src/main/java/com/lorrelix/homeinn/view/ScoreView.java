/*
 * Shows four labeled score rows, each with a bar and a numeric value. initial inflates the rows
 * once and titles them from the score_titles array, which needs at least four entries. setScore
 * later fills the same rows in that order.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrelix.homeinn.R;

/**
 * 酒店详情 - 评分
 */
public class ScoreView extends LinearLayout {

	private LayoutInflater inflater;
	private View[] scoreViews;

	public ScoreView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
		initial(context);
	}

	private void initial(Context context) {
		String[] titles = context.getResources().getStringArray(
				R.array.score_titles);
		setOrientation(LinearLayout.VERTICAL);
		scoreViews = new View[4];
		for (int i = 0; i < 4; i++) {
			scoreViews[i] = inflater.inflate(R.layout.include_hotel_score_view,
					null, false);
			TextView scoreTitle = (TextView) scoreViews[i]
					.findViewById(R.id.score_name);
			scoreTitle.setText(titles[i]);
			addView(scoreViews[i]);
		}

	}

	/**
	 * At least four values are needed, one per row. Each value times ten sets the bar, so 4.5
	 * gives progress 45, and the text shows the value followed by 分.
	 */
	public void setScore(float... value) {
		for (int i = 0; i < 4; i++) {
			ProgressBar progressBar = (ProgressBar) scoreViews[i]
					.findViewById(R.id.score_progress);
			TextView scoreValue = (TextView) scoreViews[i]
					.findViewById(R.id.score_value);

			progressBar.setProgress((int) (value[i] * 10));
			scoreValue.setText(value[i] + "分");
		}
	}

}
