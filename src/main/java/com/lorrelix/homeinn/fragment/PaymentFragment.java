/*
 * Lets the user choose to pay for the first day or for the whole stay. Prices, hotel and room
 * names and the supported payment methods all come from the host activity's intent. The chosen
 * amount is written back into that same intent as "payment_pay_price" before the activity switches
 * content, and the confirm screen reads it from there. If neither the alipay flag nor the
 * homeinnpay flag is set, either choice shows a warning instead. onAttach loads the prices,
 * onCreateView builds the views, and onResume then decides which option to show.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;

public class PaymentFragment extends Fragment {
	
	public static final String TAG = "PaymentFragment";
	private AQuery aQuery;
	private View firstView;
	private View totalView;
	/**
	 * Whole-number prices from the intent; each defaults to 0 when its extra is absent.
	 */
	private int firstPrice;
	private int totalPrice;
	/**
	 * Holds the same object that getActivity().getIntent() returns, so extras put on it later are
	 * visible to the next fragment.
	 */
	private Intent intent;
	private boolean isHomeInnPay;
	private boolean isAlipay;
	
	private AlertDialog noSupportAlert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		noSupportAlert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setMessage(R.string.alert_no_pay_support)
				.setNegativeButton(R.string.text_yes, null)
				.create();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		aQuery = ((HomeInnApplication) activity.getApplication()).getAQuery();
		firstPrice = activity.getIntent().getIntExtra("first_day_price", 0);
		totalPrice = activity.getIntent().getIntExtra("total_price", 0);
		isAlipay = activity.getIntent().getBooleanExtra("alipay", false);
		isHomeInnPay = activity.getIntent().getBooleanExtra("homeinnpay", false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When both prices are equal, the first-day option would repeat the total, so it is
		// hidden. For example, a single night at 200 gives 200 and 200, and only the total option
		// remains.
		if(firstPrice == totalPrice) {
			aQuery.id(firstView).visibility(View.GONE);
		} else {
			aQuery.id(totalView).visibility(View.VISIBLE);
		}
		((PaymentOperateActivity)getActivity()).setupTopBanner(getString(R.string.title_online_payment));
        ((TextView)getActivity().findViewById(R.id.btn_back)).setText(R.string.btn_back_text);
        getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_online_payment, container, false);
		intent = getActivity().getIntent();
		// Promotions use a different format string but get the same hotel and room arguments.
		if(getActivity().getIntent().getBooleanExtra("is_promotion", false)) {
			aQuery.id(contentView.findViewById(R.id.online_pay_des)).text(
						getString(R.string.online_pay_promotion_des,
						intent.getStringExtra("hotel_name"),
						intent.getStringExtra("room_name")));
		}else {
			aQuery.id(contentView.findViewById(R.id.online_pay_des)).text(
					getString(R.string.online_pay_des,
							intent.getStringExtra("hotel_name"),
							intent.getStringExtra("room_name")));
		}
		firstView = contentView.findViewById(R.id.first_day_pay);
		totalView = contentView.findViewById(R.id.all_pay);
		aQuery.id(contentView.findViewById(R.id.payment_first_pay_price))
			.text(getPriceSpann(firstPrice + ""));
		aQuery.id(contentView.findViewById(R.id.payment_all_pay_price))
			.text(getPriceSpann(totalPrice + ""));
		// Both options share one listener class, which tells them apart by view id.
		aQuery.id(firstView).clicked(new PayListener());
		aQuery.id(totalView).clicked(new PayListener());
		return contentView;
	}
	
	private Spanned getPriceSpann(String price) {
		// For example, "268" becomes "￥268"; the span below covers only index 0, shrinking the
		// currency sign to 60% of the text size.
		String res = String.format("￥%1$s", price);
		Spannable priceSpan = new SpannableString(res);
		priceSpan.setSpan(new RelativeSizeSpan(0.6f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return priceSpan;
	}
	
	private class PayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(!isAlipay && !isHomeInnPay) {
				noSupportAlert.show();
			} else {
				// The first-day view selects the first-day price, and any other view selects the
				// total. Both are read again from the intent, with the same 0 default as the
				// fields.
				if(v.getId() == R.id.first_day_pay) {
					getActivity().getIntent().putExtra(
							"payment_pay_price", intent.getIntExtra("first_day_price", 0));
				} else {
					getActivity().getIntent().putExtra(
							"payment_pay_price", intent.getIntExtra("total_price", 0));
				}
				((PaymentOperateActivity) getActivity()).switchContent(18874371);
			}
		}
	}
}
