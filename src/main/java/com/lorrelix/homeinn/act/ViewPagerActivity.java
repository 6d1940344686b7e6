/*
 * Shows a swipeable full-screen gallery of photo URLs passed as the string array extra "photos".
 * getDate reads the extras from the launching intent, or from a later one delivered to
 * onNewIntent. It picks a placeholder bitmap from the "brand" extra and installs a fresh
 * SamplePagerAdapter, which builds one PhotoView per page through AQuery.
 */
package com.lorrelix.homeinn.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.view.photo.PhotoView;

public class ViewPagerActivity extends Activity {

	private String[] photos;
	private AQuery aQuery;
	private ViewPager viewPager;
	private Bitmap placeHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_viewpager);
		viewPager = (ViewPager) findViewById(R.id.pic_pager);
		aQuery = new AQuery(this);

		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewPagerActivity.this.onBackPressed();
			}
		});
		getDate(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getDate(intent);
	}

	private void getDate(Intent intent) {

		photos = intent.getStringArrayExtra("photos");

		String brand = intent.getStringExtra("brand");
		// A null or unrecognised brand falls back to defult_rujia_image, while each of the three
		// listed brand strings maps to its own default icon.
		int defaultLogo = 0;
		if (brand == null) {
			defaultLogo = R.drawable.defult_rujia_image;
		} else {
			if (brand.equals("rujia")) {
				defaultLogo = R.drawable.default_icon_rutel;
			} else if (brand.equals("heyi")) {
				defaultLogo = R.drawable.default_icon_yitel;
			} else if (brand.equals("motai")) {
				defaultLogo = R.drawable.default_icon_motel;
			} else {
				defaultLogo = R.drawable.defult_rujia_image;
			}
		}

		// Decoded once per intent and shared by every page as the image shown before or instead of
		// the download.
		placeHolder = BitmapFactory.decodeResource(getResources(), defaultLogo);

		// A new adapter is set each time, so the pager rebuilds its pages from the photos array
		// just read.
		viewPager.setAdapter(new SamplePagerAdapter());
	}

	private class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A missing "photos" extra gives an empty pager with zero pages.
			return photos == null ? 0 : photos.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			PhotoView photoView = new PhotoView(container.getContext());

			if (photos[position] != null && !photos[position].equals("")) {
				aQuery.id(photoView).image(placeHolder);
			} else {
				Bitmap cach = aQuery.getCachedImage(photos[position]);
				if (cach != null) {
					aQuery.id(photoView).image(cach);
				} else {
					aQuery.id(photoView).image(photos[position], false, true, 0, 0, placeHolder, -1);
				}
			}
			// Runs for every page whichever branch ran above, asking AQuery for photos[position]
			// with memory caching off and file caching on.
			aQuery.id(photoView).image(photos[position], false, true);

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's own view is the key object returned by instantiateItem, so removal here
			// and the identity check in isViewFromObject both work on that view.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
