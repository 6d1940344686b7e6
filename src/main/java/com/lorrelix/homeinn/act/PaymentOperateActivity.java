/*
 * Hosts the payment and order screens in one fragment container and picks the fragment from an
 * integer operation type in the launching intent. Both onCreate and onNewIntent read that type
 * through setCurrentFrag and pass it to switchContent. switchContent replaces the content frame
 * and pushes a back-stack entry tagged with the fragment's class name. Fragments can call
 * setupTopBanner to set the title bar text. Back pops fragments until one entry is left and then
 * closes the activity.
 */
package com.lorrelix.homeinn.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.fragment.OrderResponseFragment;
import com.lorrelix.homeinn.fragment.OrderReviewFragment;
import com.lorrelix.homeinn.fragment.PaymentConfirmFragment;
import com.lorrelix.homeinn.fragment.PaymentFragment;
import com.lorrelix.homeinn.fragment.PaymentPatternFragment;

public class PaymentOperateActivity extends FragmentActivity {

	/**
	 * Operation type codes read from EXTRA_OPER_TYPE; switchContent maps each one to a single
	 * fragment and ignores any other value, including the default 0.
	 */
	public static final int FRAG_TYPE_RESPONSE = 0x1200001;
	public static final int FRAG_TYPE_PAYMENT = 0x1200002;
	public static final int FRAG_TYPE_PAYMENT_PATTERN = 0x1200003;
	public static final int FRAG_TYPE_PAYMENT_CONFIRM = 0x1200004;
	public static final int FRAG_TYPE_ORDER_REVIEW = 0x1200005;

	public static final String EXTRA_OPER_TYPE = "payment_oper_type";

	private int currentType = 0x0;

	private FragmentManager mFragmentManager;

	private TextView titleText;
	
	/**
	 * Caches the intent that getIntent returns, so after onNewIntent callers see the newest intent
	 * instead of the launching one.
	 */
	private Intent intent;

	public void setupTopBanner(String titleRes) {
		titleText.setText(titleRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_main);
		mFragmentManager = getSupportFragmentManager();

		// set activity top bar
		titleText = (TextView) findViewById(R.id.top_title);

		findViewById(R.id.btn_left).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		
		setCurrentFrag(getIntent());
		// On recreation the fragment manager restores the earlier back stack itself, so adding the
		// fragment again would stack a duplicate.
		if (savedInstanceState == null) {
			switchContent(currentType);
		}
	}
	
	private void setCurrentFrag(Intent intent) {
		currentType = intent.getIntExtra(EXTRA_OPER_TYPE, 0x0);
	}

	@Override
	public Intent getIntent() {
		if (intent == null) {
			intent = super.getIntent();
		}
		return intent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
		setCurrentFrag(intent);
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

	public void switchContent(int type) {
		Fragment mContent = null;
		String tag = null;
		switch (type) {
		case FRAG_TYPE_RESPONSE:
			mContent = new OrderResponseFragment();
			tag = OrderResponseFragment.class.getSimpleName();
			break;
		case FRAG_TYPE_PAYMENT:
			mContent = new PaymentFragment();
			tag = PaymentFragment.class.getSimpleName();
			break;
		case FRAG_TYPE_PAYMENT_PATTERN:
			mContent = new PaymentPatternFragment();
			tag = PaymentPatternFragment.class.getSimpleName();
			break;
		case FRAG_TYPE_PAYMENT_CONFIRM:
			mContent = new PaymentConfirmFragment();
			tag = PaymentConfirmFragment.class.getSimpleName();
			break;
		case FRAG_TYPE_ORDER_REVIEW:
			mContent = new OrderReviewFragment();
			tag = OrderReviewFragment.class.getSimpleName();
			break;
		default:
			return;
		}
		// Only a recognised type is stored, so currentType keeps its earlier value when an unknown
		// code arrives.
		this.currentType = type;
		mFragmentManager.beginTransaction()
				.replace(R.id.content_frame, mContent).addToBackStack(tag)
				.commit();
	}

	@Override
	public void onBackPressed() {
		// Popping the only entry would leave the content frame empty, so the activity closes
		// instead.
		if (mFragmentManager.getBackStackEntryCount() == 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
