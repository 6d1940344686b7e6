/*
 * Shows one account or information screen at a time inside a single content frame, chosen by an
 * int extra under EXTRA_OPEN_TYPE. onCreate sets up the title bar and passes the requested type to
 * switchContent. switchContent builds the matching fragment and swaps it into R.id.content_frame,
 * and callers can invoke it again to move to another screen. currentType holds the last type
 * requested. The Umeng MobclickAgent calls in onResume and onPause bracket each visible session
 * for analytics.
 */
package com.lorrelix.homeinn.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.fragment.AboutFragment;
import com.lorrelix.homeinn.fragment.EditPasswordFragment;
import com.lorrelix.homeinn.fragment.ForgetPwdFragment;
import com.lorrelix.homeinn.fragment.LoginFragment;
import com.lorrelix.homeinn.fragment.SignUpFragment;
import com.lorrelix.homeinn.fragment.SignUpSuccessFragment;
import com.lorrelix.homeinn.fragment.UserContactFragment;

public class UserOperateActivity extends FragmentActivity {
	/**
	 * These type codes carry no meaning beyond being compared for equality in switchContent, so
	 * callers must pass one of these exact values.
	 */
	public static final int TYPE_LOGIN = 327680;
	public static final int TYPE_SIGN_UP = 327697;
	public static final int TYPE_EDIT_PWD = 327714;
	public static final int TYPE_FORGET_PWD = 327731;
	public static final int TYPE_CONTACT = 327748;
	public static final int TYPE_ABOUT = 327765;
	public static final int TYPE_REG_SUCCESS = 327782;

	private Fragment mContent;
	private FragmentManager mFragmentManager;

	private int currentType;

	public static final String EXTRA_OPEN_TYPE = "user_oper_open_type";
	public static final String EXTRA_BACK_TYPE = "user_oper_back_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_main);

		mFragmentManager = getSupportFragmentManager();
		// A missing extra yields 0, which matches none of the TYPE_ constants.
		currentType = getIntent().getIntExtra(EXTRA_OPEN_TYPE, 0);

		((ImageButton) findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_left).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		// The title bar's back button behaves like the system back key, so back handling is the
		// same either way.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserOperateActivity.this.onBackPressed();
			}
		});

		currentType = getIntent().getIntExtra(EXTRA_OPEN_TYPE, 0);
		switchContent(currentType);
	}

	public void switchContent(int type) {
		currentType = type;
		switch (currentType) {
		case TYPE_LOGIN:
			mContent = new LoginFragment();
			break;
		case TYPE_SIGN_UP:
			mContent = new SignUpFragment();
			break;
		case TYPE_EDIT_PWD:
			mContent = new EditPasswordFragment();
			break;
		case TYPE_FORGET_PWD:
			mContent = new ForgetPwdFragment();
			break;
		case TYPE_CONTACT:
			mContent = new UserContactFragment();
			break;
		case TYPE_ABOUT:
			mContent = new AboutFragment();
			break;
		case TYPE_REG_SUCCESS:
			mContent = new SignUpSuccessFragment();
			break;
		// A type with no case leaves mContent as it was, so the replace below commits whatever
		// fragment was stored before.
		default:
			break;
		}
		// replace removes any fragment already in the frame, and the transaction is not added to
		// the back stack, so back leaves the activity rather than returning to the previous
		// screen.
		mFragmentManager.beginTransaction().replace(R.id.content_frame, mContent).commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only records the new type; the fragment on screen stays until switchContent is called.
		currentType = intent.getIntExtra(EXTRA_OPEN_TYPE, 0);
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
}
