/*
 * Side menu that shows either login and register buttons or the signed-in user's name, points,
 * balance and coupons, and sends taps on menu rows to MainActivity.switchFragment. On every
 * onResume, refreshView reads the login status and user from PreferenceManager, swaps the two
 * panels and passes the status to the list adapter. The same status, kept in isLogin, picks which
 * position table gotoNewFrame uses. onCreateView must run before refreshView because it looks up
 * all the views that refreshView fills.
 */
package com.lorrelix.homeinn.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.act.UserOperateActivity;
import com.lorrelix.homeinn.adapter.MenuOptionItemAdapter;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

public class MenuFragment extends Fragment {

	private View loginView;

	private View userView;

	private TextView userName;

	private TextView userScore;

	private TextView userBalance;

	private TextView userCoupons;

	private MenuOptionItemAdapter adapter;

	/**
	 * Status from the last refreshView; the list click listener passes it to gotoNewFrame, so taps
	 * follow the state read at the most recent resume.
	 */
	private boolean isLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshView();
	}

	/**
	 * 刷新界面数据
	 */
	private void refreshView() {
		isLogin = PreferenceManager.getUserStatus();

		if (isLogin) {
			loginView.setVisibility(View.GONE);
			userView.setVisibility(View.VISIBLE);

			setupUserView(PreferenceManager.getUser());
		} else {
			loginView.setVisibility(View.VISIBLE);
			userView.setVisibility(View.GONE);

			// Passing null clears all four text fields, so no earlier user's data stays visible
			// after logout.
			setupUserView(null);
		}

		// The positions that gotoNewFrame handles for each state need to line up with the rows the
		// adapter shows for this flag.
		adapter.setStatus(isLogin);
	}

	/**
	 * 设置用户界面
	 * 
	 * @param user
	 */
	private void setupUserView(User user) {
		if (user == null) {
			userName.setText(null);
			userScore.setText(null);
			userBalance.setText(null);
			userCoupons.setText(null);
		} else {
			// Passes Utils.shadeString the start index 5 and an end index two characters before
			// the end of the phone number; an 11-character number gives 5 and 9.
			String phone = Utils.shadeString(5, user.getPhone().length() - 2, user.getPhone());

			userName.setText(getUserText(user.getName(), phone));

			userScore.setText(String.format(getResources().getString(R.string.menu_user_score_text), user.getPoints()));

			userBalance.setText(String.format(getResources().getString(R.string.menu_user_balance_text),
					"" + user.getBalance()));

			// A missing coupon value is shown as "0". Points are passed to the format as they are,
			// and the balance is turned into text by concatenation.
			String coup = user.getCoupon();
			if (coup == null) {
				userCoupons.setText(String.format(getResources().getString(R.string.menu_user_coupon_text), "0"));
			} else {
				userCoupons.setText(String.format(getResources().getString(R.string.menu_user_coupon_text), coup));
			}
		}
	}

	/**
	 * Builds the two-line name label. Both spans start at name.length(), which is the end of the
	 * name only when the format string puts the name first, so everything after the name is drawn
	 * at 65% size in gray. With a four-character name, both spans run from index 4 to the end of
	 * the text.
	 */
	private Spanned getUserText(String name, String phone) {
		String format = getResources().getString(R.string.text_two_line_date);

		String res = String.format(format, name, phone);
		Spannable userSpan = new SpannableString(res);

		userSpan.setSpan(new RelativeSizeSpan(0.65f), name.length(), res.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		userSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")), name.length(), res.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return userSpan;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_menu, container, false);

		loginView = contentView.findViewById(R.id.menu_login_cnt);
		userView = contentView.findViewById(R.id.menu_user_info_cnt);

		userName = (TextView) contentView.findViewById(R.id.menu_user_name);
		userScore = (TextView) contentView.findViewById(R.id.menu_user_score);
		userBalance = (TextView) contentView.findViewById(R.id.menu_user_balance);
		userCoupons = (TextView) contentView.findViewById(R.id.menu_user_coupon);

		// The user tag opens the screen for this switchFragment code, passing true as every menu
		// route here does.
		contentView.findViewById(R.id.menu_user_tag).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).switchFragment(true, 1048695);
			}
		});

		ListView menuOptionList = (ListView) contentView.findViewById(R.id.menu_option_list);
		adapter = new MenuOptionItemAdapter(getActivity());
		menuOptionList.setAdapter(adapter);
		menuOptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoNewFrame(position, isLogin);
			}
		});

		contentView.findViewById(R.id.menu_login_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserOperateActivity.class);
				// Login and register both open UserOperateActivity and differ only in this
				// user_oper_open_type value.
				intent.putExtra("user_oper_open_type", 327680);

				startActivity(intent);
			}
		});

		contentView.findViewById(R.id.menu_regist_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserOperateActivity.class);
				intent.putExtra("user_oper_open_type", 327697);

				startActivity(intent);
			}
		});

		return contentView;
	}

	/**
	 * 界面导向
	 * 
	 * @param position
	 * @param isLogin
	 */
	private void gotoNewFrame(int position, boolean isLogin) {
		if (isLogin) {
			switch (position) {
			case 0:
				// 首页
				((MainActivity) getActivity()).switchFragment(true, ((MainActivity) getActivity()).getCurrentMainType());
				break;
			case 1:
				((MainActivity) getActivity()).switchFragment(true, 1048593);
				break;
			case 2:
				((MainActivity) getActivity()).switchFragment(true, 1048610);
				break;
			case 3:
				((MainActivity) getActivity()).switchFragment(true, 1048627);
				break;
			case 4:
				((MainActivity) getActivity()).switchFragment(true, 1048644);
				break;
			case 5:
				((MainActivity) getActivity()).switchFragment(true, 1048661);
				break;
			case 6:
				((MainActivity) getActivity()).switchFragment(true, 1048678);
				break;
			}
		} else {
			switch (position) {
			case 0:
				((MainActivity) getActivity()).switchFragment(true, ((MainActivity) getActivity()).getCurrentMainType());
				break;
			case 1:
				((MainActivity) getActivity()).switchFragment(true, 1048593);
				break;
			case 2:
				((MainActivity) getActivity()).switchFragment(true, 1048610);
				break;
			case 3:
				((MainActivity) getActivity()).switchFragment(true, 1048661);
				break;
			case 4:
				((MainActivity) getActivity()).switchFragment(true, 1048678);
				break;
			}
		}
	}
}
