/*
 * Confirms cancellation of one order: setView stores the hotel and order codes and fills in the
 * name and prices, and the cancel button sends them to the server. A successful cancel shows a
 * toast, then fetches the user's balance; balanceCallBack stores the new balance when available
 * and closes the dialog. A missing reply closes the dialog at once, while a failure reply keeps it
 * open. isBack, read through getStatus, tells the caller after dismissal whether the dialog closed
 * after the request.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BalanceResult;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

public class CancelOrderDialog extends Dialog {
	private Toast toast;
	private ProgressDialog progressDialog;
	private ServiceAccessor accessor;
	private AQuery aQuery;
	private String orderCode;
	/**
	 * Set true on a successful cancel or an empty reply, and reset by setView so each order starts
	 * false.
	 */
	private boolean isBack = false;
	private String hotelCode;

	public CancelOrderDialog(Context context, int theme) {
		super(context, theme);
		initial(context);
	}

	public CancelOrderDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	private void initial(Context context) {
		aQuery = new AQuery(context);
		accessor = ((HomeInnApplication) context.getApplicationContext())
				.getAccessor();
		progressDialog = new ProgressDialog(context);
		// The progress dialog cannot be cancelled, so it stays up until one of the callbacks
		// dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context
				.getString(R.string.progress_cancel_order));
		toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout is set here rather than in the constructor, so the views setView fills exist only
		// once the dialog has been created.
		setContentView(R.layout.activity_cancel_order);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.order_cancel_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Utils.isConnect(getContext())) {
							progressDialog.show();
							accessor.cancelOrder(PreferenceManager.getUserToken(),
									orderCode, hotelCode, cancelCallBack);
						} else {
							toast.setText(R.string.toast_network_problem);
							toast.show();
						}
					}
				});
	}

	public void setView(String h_Code, String o_Code, String hotelName,
			int orderPrice, String grandPrice) {
		isBack = false;
		hotelCode = h_Code;
		orderCode = o_Code;
		aQuery.id(findViewById(R.id.cancel_hotel_name)).text(hotelName);
		aQuery.id(findViewById(R.id.cancel_order_price)).text(
				getContext().getString(R.string.price_fom, orderPrice));
		// The grand price arrives as text and is truncated toward zero: "199.8" shows as 199. A
		// null or non-numeric value throws.
		int price = (int) Float.parseFloat(grandPrice);
		aQuery.id(findViewById(R.id.cancel_price)).text(
				getContext().getString(R.string.price_fom, price));
	}
	
	public boolean getStatus () {
		return isBack;
	}

	private AjaxCallback<String> balanceCallBack = new AjaxCallback<String>() {
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("balance call back url = " + url + " json = "
					+ json);
			progressDialog.dismiss();
			if (json != null) {
				Gson parser = new Gson();
				BalanceResult result = null;
				try {
					result = parser.fromJson(json,
							BalanceResult.class);
				} catch (JsonParseException e) {
					result = null;
				}
				if (result != null && result.getResult_code() == 0) {
					PreferenceManager
							.updateUserBalance(result.getBalance());
				}
			}
			// Runs whatever the balance reply was, so the dialog closes after a cancel even if the
			// balance could not be refreshed.
			CancelOrderDialog.this.dismiss();
		}
	};

	private AjaxCallback<String> cancelCallBack = new AjaxCallback<String>() {
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("call back url = " + url + " json = " + json);
			if (json == null) {
				progressDialog.dismiss();
				// An empty reply is treated like completion: the dialog closes with isBack true
				// and no toast.
				isBack = true;
				CancelOrderDialog.this.dismiss();
			} else {
				Gson parser = new Gson();
				BaseResult result = null;
				try {
					result = parser.fromJson(json, BaseResult.class);
				} catch (JsonParseException e) {
					result = null;
				}
				if (result != null && result.getResult().equals("ok")) {
					toast.setText(R.string.order_cancel_success);
					toast.show();
					isBack = true;
					// The progress dialog stays up through this second request and is dismissed in
					// balanceCallBack.
					accessor.getUserBalance(PreferenceManager.getUserToken(),
							balanceCallBack);
				} else {
					progressDialog.dismiss();
					toast.setText(R.string.order_cancel_failed);
					toast.show();
				}
			}
		}
	};
}
