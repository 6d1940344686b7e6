/*
 * Shows a three-page introduction pager with a circle indicator and opens the main screen from a
 * button on the last page. StartPagerAdapter inflates one page per drawable id and loads each
 * image through AQuery. A click on the button finishes this activity, sets isStart and starts
 * MainActivity. onResume also finishes the activity whenever isStart is already set.
 */
package com.lorrelix.homeinn.act;

import com.lorrelix.homeinn.activity.MainActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.lorrelix.homeinn.R;

public class StartShowActivity extends Activity {

	/**
	 * Set by the last page's button; onResume checks it so that coming back to this screen closes
	 * it.
	 */
	private boolean isStart = false;

	private AQuery aQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_show);

		ViewPager viewPager = (ViewPager) findViewById(R.id.start_show);
		viewPager.setAdapter(new StartPagerAdapter(new int[] {
				R.drawable.start_show_1, R.drawable.start_show_2,
				R.drawable.start_show_3,
		}));

		aQuery = new AQuery(this);

		PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isStart) {
			finish();
		}
	}

	private class StartPagerAdapter extends PagerAdapter {

		private int[] photos;

		private LayoutInflater inflater = LayoutInflater
				.from(StartShowActivity.this);

		public StartPagerAdapter(int[] photo) {
			photos = photo;
		}

		@Override
		public int getCount() {
			// A null drawable array gives an empty pager instead of a NullPointerException.
			return photos == null ? 0 : photos.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent, so the page is added to the container further down with
			// full-size layout params.
			View photoView = inflater.inflate(R.layout.item_start_show, null,
					false);

			aQuery.id(photoView.findViewById(R.id.show_pic)).image(
					photos[position]);
			// Position 2 is the last of the three drawables passed in onCreate. The start button
			// is visible only there, though its click listener is set on every page.
			if (position == 2) {
				photoView.findViewById(R.id.start_use_btn).setVisibility(
						View.VISIBLE);
			} else {
				photoView.findViewById(R.id.start_use_btn).setVisibility(
						View.GONE);
			}
			photoView.findViewById(R.id.start_use_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							StartShowActivity.this.finish();
							isStart = true;
							Intent intent = new Intent(StartShowActivity.this,
									MainActivity.class);
							startActivity(intent);
						}
					});
			container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page is keyed by its own view, matching isViewFromObject, so the object can be
			// removed from the container directly.
			container.removeView((View) object);
		}

	}
}
