/*
 * Shows either a hotel list fragment or an event detail fragment in one content frame, picked by
 * the integer type in EXTRA_OPEN_TYPE. Both onCreate and onNewIntent pass that type to
 * switchContent. Each call replaces the frame and pushes an untagged back-stack entry. Back closes
 * the activity when one entry is left and otherwise pops the last fragment.
 */
package com.lorrelix.homeinn.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.fragment.ActHotelListFragment;
import com.lorrelix.homeinn.fragment.EventDetailFragment;

public class PromotionOperateActivity extends FragmentActivity {

	
	private int currentType;
	public static final int FRAG_TYPE_EVENT_DETAIL = 0x1300001;
	public static final int FRAG_TYPE_ACTIVITY_LIST = 0x1300002;
	
	public static final String EXTRA_OPEN_TYPE = "promotion_oper_open_type";
	
	private FragmentManager mFragmentManager;
	private TextView titleText;
	/**
	 * Holds the fragment that switchContent most recently put in the content frame.
	 */
	private Fragment mContent;

	public void setupTopBanner(String titleRes) {
		titleText.setText(titleRes);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_main);
		mFragmentManager = getSupportFragmentManager();
		
		currentType = getIntent().getIntExtra(EXTRA_OPEN_TYPE, 0x0);

		titleText = (TextView) findViewById(R.id.top_title);

		currentType = getIntent().getIntExtra(EXTRA_OPEN_TYPE, 0x0);
		if (mContent == null) {
			switchContent(currentType);
		} else {
			mFragmentManager.beginTransaction()
					.replace(R.id.content_frame, mContent).commit();
		}
	}

	public void switchContent(int type) {
		// currentType is set before the switch, so it records the requested code even when that
		// code matches no case.
		currentType = type;
		switch (currentType) {
		case FRAG_TYPE_ACTIVITY_LIST:
			mContent = new ActHotelListFragment();
			break;
		case FRAG_TYPE_EVENT_DETAIL:
			mContent = new EventDetailFragment();
			break;
		default:
			break;
		}
		mFragmentManager.beginTransaction()
		.replace(R.id.content_frame, mContent).addToBackStack(null).commit();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		currentType = intent.getIntExtra(EXTRA_OPEN_TYPE, 0x0);
		// Each new intent adds another back-stack entry, so back then returns to the fragment that
		// was shown before.
		switchContent(currentType);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		  // Closing at one entry avoids popping the last fragment and leaving an empty frame.
		  if (mFragmentManager.getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
	}
}
