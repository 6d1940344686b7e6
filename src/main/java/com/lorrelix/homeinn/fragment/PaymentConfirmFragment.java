/*
 * Shows the signed-in user's name, certificate code, balance and the amount due, then sends a
 * password-protected payment to the server. The amount comes from the host activity's intent extra
 * "payment_pay_price", which the previous payment screen writes before switching here. The confirm
 * button calls the accessor with payCallBack. On success, payCallBack chains a balance request
 * into balanceCallBack, which stores the new balance, opens MainActivity and finishes this
 * activity. One progress dialog stays up across both requests, and whichever callback ends the
 * chain dismisses it.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.activity.MainActivity;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BalanceResult;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

public class PaymentConfirmFragment extends Fragment{
	
	public static final String TAG = "PaymentConfirmFragment";
	
	/**
	 * Shared application-wide instances fetched in onAttach, which runs before onCreateView, so
	 * both are ready when the view is filled in.
	 */
	private AQuery aQuery;
	private ServiceAccessor accessor;
	/**
	 * A single Toast is reused; each message replaces its text via setText before show.
	 */
	private Toast toast;
	/**
	 * Built in onCreate and made non-cancellable, so neither an outside touch nor back can hide it
	 * while a request is pending.
	 */
	private ProgressDialog progressDialog;
	private AlertDialog failedAlert;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_payment));
        
        // Only has a dismiss button; payCallBack sets its message for each failure before showing
        // it.
        failedAlert = new AlertDialog.Builder(getActivity()).setNegativeButton(
                R.string.text_yes, null).create();
        
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		aQuery = ((HomeInnApplication) activity.getApplication()).getAQuery();
		accessor = ((HomeInnApplication)activity.getApplication()).getAccessor();
	}

	@Override
	public void onResume() {
		// The top banner and the back and right buttons belong to PaymentOperateActivity and are
		// shared with other fragments, so they are reconfigured on every resume.
		super.onResume();
		((PaymentOperateActivity)getActivity()).setupTopBanner(getString(R.string.title_payment_confirm));
        ((TextView)getActivity().findViewById(R.id.btn_back)).setText(R.string.btn_back_text);
        getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_payment_confirm, container, false);
		User user = PreferenceManager.getUser();
		aQuery.id(contentView.findViewById(R.id.payment_user_name)).text(user.getName());
		String cardCode;
		// A null or empty code shows the fill-in prompt in brown; otherwise the text returned by
		// Utils.shadeString is shown in orange, not the raw code.
		if(user.getCtf_code() == null || user.getCtf_code().equals("")) {
			cardCode = getString(R.string.user_detail_fill_info_des);
			aQuery.id(contentView.findViewById(R.id.payment_user_ctf)).textColor(Color.parseColor("#4b2d09"));
		} else {
			cardCode = Utils.shadeString(8, user.getCtf_code().length(), user.getCtf_code());
			aQuery.id(contentView.findViewById(R.id.payment_user_ctf)).textColor(Color.parseColor("#ff6000"));
		}
		aQuery.id(contentView.findViewById(R.id.payment_user_ctf)).text(cardCode);
		aQuery.id(contentView.findViewById(R.id.payment_user_balance))
			.text(getString(R.string.price_format, user.getBalance()));
		// Falls back to 0 when the extra was never set.
		aQuery.id(contentView.findViewById(R.id.payment_pay_price))
			.text(getString(R.string.price_format,
				getActivity().getIntent().getIntExtra("payment_pay_price", 0)));
		aQuery.id(contentView.findViewById(R.id.payment_confirm_btn)).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pwd = ((EditText)contentView.findViewById(R.id.payment_password)).getText().toString();
				// Only an exactly empty password is stopped here, before any request;
				// whitespace-only input is still sent.
				if(pwd.equals("")) {
					toast.setText(R.string.toast_pay_need_password);
					toast.show();
				} else {
					Intent intent = getActivity().getIntent();
					progressDialog.show();
					// The price goes out as a decimal string built by concatenation, e.g. 268
					// becomes "268".
					accessor.homeInnPay(intent.getStringExtra("order_code"),
							PreferenceManager.getUserToken(),
							intent.getIntExtra("payment_pay_price", 0) + "",
							intent.getStringExtra("hotel_code"), pwd, payCallBack);
				}
			}
		});
		return contentView;
	}
	
	/**
	 * Runs only after a successful payment. It always dismisses the dialog. With a null response
	 * nothing else happens and the user stays on this screen. A non-zero result_code skips the
	 * balance update but still navigates away.
	 */
	private AjaxCallback<String> balanceCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("balance call back json = " + json);
			progressDialog.dismiss();
			if(json != null) {
				Gson parser = new Gson();
				BalanceResult result = parser.fromJson(json, BalanceResult.class);
				if(result.getResult_code() == 0) {
					PreferenceManager.updateUserBalance(result.getBalance());
				}
				Intent gotoMain = new Intent(getActivity(), MainActivity.class);
				// The constant is passed as-is in the frag_type extra.
				gotoMain.putExtra("frag_type", 1048644);
				gotoMain.putExtra("is_toggle", false);
				getActivity().startActivity(gotoMain);
				// Finishing removes this payment screen from the back stack, so back from the main
				// screen does not return to an already paid order.
				getActivity().finish();
			}
		}
	};
	
	/**
	 * Three outcomes follow. A null response shows the network-problem alert. Result code 0 shows
	 * a toast and requests the balance. Any other code shows the server's result text in the
	 * alert.
	 */
	private AjaxCallback<String> payCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("homeinn pay call back json = " + json);
			Gson parser = new Gson();
			BaseResult result = parser.fromJson(json, BaseResult.class);
			if(json == null) {
				progressDialog.dismiss();
				failedAlert.setMessage(getString(R.string.toast_network_problem));
				failedAlert.show();
			} else if(result.getResult_code() == 0){
				// 支付成功, 刷新余额后再送到支付成功界面
				toast.setText(R.string.payment_success);
				toast.show();
				// The progress dialog is left showing here; balanceCallBack dismisses it when the
				// balance request returns.
				accessor.getUserBalance(PreferenceManager.getUserToken(), balanceCallBack);
			} else {
				progressDialog.dismiss();
				failedAlert.setMessage(result.getResult());
				failedAlert.show();
			}
		}
	};
}
