/*
 * Shows an existing hotel order from the host activity's intent extras and offers the actions its
 * one-letter status code allows. The lifecycle order matters: onAttach fetches the shared AQuery,
 * onCreate builds the progress dialog, dialogs and toast, and only then does onCreateView fill
 * views and start requests that use them. Three request chains run through AjaxCallback fields.
 * The refund check shows or hides the cancel button. A successful cancellation triggers a balance
 * refresh and then leaves the screen. A hotel-info lookup opens a map. onResume points the
 * activity's banner, back button and right-hand call button at this fragment each time it returns.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.HotelOperateActivity;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.CancelOrderDialog;
import com.lorrelix.homeinn.server.data.BalanceResult;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

/**
 * Shows the details of an existing order and the actions available for its status.
 */
public class OrderReviewFragment extends Fragment{


	public static final String TAG = "OrderReviewFragment";

	/**
	 * Taken from the application in onAttach and used by onCreateView and the callbacks, so
	 * binding views depends on onAttach having run first.
	 */
	private AQuery aQuery;
	private ServiceAccessor accessor;

	/**
	 * When it is dismissed with a true status, the fragment leaves by pressing back.
	 */
	private CancelOrderDialog cancelOrderDialog;

	/**
	 * Kept as fields because checkCallBack arrives after onCreateView has returned and must still
	 * toggle these two views.
	 */
	private View payBtn;
	private View payWarning;

	/**
	 * Built once in onCreate. The confirming action sits on the negative button and the dismissing
	 * one on the positive button, so the listener is attached to the negative side.
	 */
	private AlertDialog cancelConfirmAlert;

	/**
	 * Shared by every request this fragment starts. Because it is not cancelable, only the
	 * callbacks can remove it: infoCallBack, cancelCallBack and checkCallBack each dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * One Toast instance is reused through setText, so each message replaces the text of the same
	 * toast instead of creating a new one.
	 */
	private Toast toast;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		aQuery = ((HomeInnApplication) activity.getApplication()).getAQuery();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();

		// Touches and back presses cannot close it, which keeps the user from acting while a
		// request is pending.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		cancelOrderDialog = new CancelOrderDialog(getActivity());
		cancelOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cancelOrderDialog.getStatus()) getActivity().onBackPressed();
			}
		});


		cancelConfirmAlert = new AlertDialog.Builder(getActivity()).setTitle(R.string.text_warning).setMessage
				(R.string.alert_cancel_order).setNegativeButton(R.string.text_yes, new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.setMessage(getString(R.string.progress_cancel_order));
						progressDialog.show();
						// The order and hotel codes are read from the activity's intent when the
						// user confirms, and the reply goes to cancelCallBack.
						accessor.cancelOrder(PreferenceManager.getUserToken(), getActivity().getIntent()
								.getStringExtra("order_code"), getActivity().getIntent().getStringExtra
								("hotel_code"), cancelCallBack);
					}
				}).setPositiveButton(R.string.text_cancel, null).create();

		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
	}

	@Override
	public void onResume() {
		super.onResume();
		((PaymentOperateActivity) getActivity()).setupTopBanner(getString(R.string
				.title_order_review));
		((TextView) getActivity().findViewById(R.id.btn_back)).setText(R.string.btn_back_text);
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		final ImageButton rightBtn = (ImageButton) getActivity().findViewById(R.id.btn_right);
		final String telNum = getActivity().getIntent().getStringExtra("hotel_phone");
		rightBtn.setImageResource(R.drawable.icon_tel);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNum));
				getActivity().startActivity(intent);
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.fragment_order_review, container, false);

		// All shown data comes from this intent. It is final so the click listeners below can read
		// the same extras later.
		final Intent intent = getActivity().getIntent();
		String orderCode = intent.getStringExtra("order_code");
		String orderStatus = intent.getStringExtra("order_status");

		setStatusTag(contentView, orderStatus);

		// Statuses P, W and C use the title without an arrival time; every other status gets the
		// arrival hour as well.
		if(orderStatus.equals("P") || orderStatus.equals("W") || orderStatus.equals("C")){
			aQuery.id(contentView.findViewById(R.id.response_title)).text(getTitleSpan(intent
					.getStringExtra("hotel_name"), intent.getStringExtra("room_name")));
		}else{
			String arrTime = intent.getStringExtra("arr_time");
			// Only the first two characters are kept as the hour, so "1830" or "18:30" both become
			// "18:00".
			if (arrTime != null) arrTime = arrTime.substring(0, 2) + ":00";
			aQuery.id(contentView.findViewById(R.id.response_title)).text(getTitleSpan(intent
					.getStringExtra("hotel_name"), intent.getStringExtra("room_name"), arrTime));
		}


		aQuery.id(contentView.findViewById(R.id.response_date)).text(String.format(getString(R
				.string.text_two_line_date), intent.getStringExtra("start_date"),intent
				.getStringExtra("end_date")));

		int days = Utils.parseDays(intent.getStringExtra("start_date"), intent.getStringExtra("end_date"));
		aQuery.id(contentView.findViewById(R.id.response_total_day)).text(String.format
				(getString(R.string.commit_days_num), days));
		// The integer price becomes a string; a missing extra shows 0.
		aQuery.id(contentView.findViewById(R.id.response_price)).text(getPriceSpan("" + intent
				.getIntExtra("total_price", 0)));
		// show the address without its bracketed suffix
		String[] addShow = intent.getStringExtra("hotel_address").split("\\(|\uff08");
		aQuery.id(contentView.findViewById(R.id.response_hotel_addr)).text(addShow[0]);
		aQuery.id(contentView.findViewById(R.id.response_contact_name)).text(intent
				.getStringExtra("contact_name"));
		aQuery.id(contentView.findViewById(R.id.response_contact_num)).text(intent
				.getStringExtra("contact_num"));
		aQuery.id(contentView.findViewById(R.id.response_order_num)).text(intent
				.getStringExtra("order_code"));

		View title = contentView.findViewById(R.id.order_review_banner);
		// The banner shows only for statuses R and W.
		if( orderStatus.equals("R")|orderStatus.equals("W")){
			title.setVisibility(View.VISIBLE);
		}else{
			title.setVisibility(View.GONE);
		}


		if(orderStatus.equals("W")){
			aQuery.id(contentView.findViewById(R.id.order_detail_status_text)).text(R.string
					.order_detail_status_des);
		}else if(orderStatus.equals("R")){
			aQuery.id(contentView.findViewById(R.id.order_detail_status_text)).text
					(R.string.order_detail_status_suc);
		}

		payBtn = contentView.findViewById(R.id.online_pay_btn);
		payWarning = contentView.findViewById(R.id.online_pay_warning);
		// Both views start hidden, and each status branch below shows only what it needs. Statuses
		// other than W, R and P leave them hidden.
		payBtn.setVisibility(View.GONE);
		payWarning.setVisibility(View.GONE);


		if(orderStatus.equals("W")){
			aQuery.id(payBtn).text(R.string.order_pay_now);
			aQuery.id(payBtn).visibility(View.VISIBLE);
			aQuery.id(payWarning).visibility(View.VISIBLE);
			aQuery.id(payWarning).background(R.drawable.oder_revier_warning_text_bg);
			aQuery.id(payWarning).text(R.string.alert_order_must_pay);
			aQuery.id(payBtn).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Merges the captured intent's extras into the activity's current intent
					// before switching content.
					getActivity().getIntent().putExtras(intent);
					// switch to the payment page
					((PaymentOperateActivity) getActivity()).switchContent(18874370);
				}
			});
		}else if (orderStatus.equals("R")){
			aQuery.id(payBtn).text(R.string.online_pay);
			aQuery.id(payBtn).visibility(View.VISIBLE);
			aQuery.id(payWarning).visibility(View.VISIBLE);
			aQuery.id(payWarning).text(R.string.pay_des);
			// Passing 0 clears the highlighted background that the W and P branches set.
			aQuery.id(payWarning).background(0);
			aQuery.id(payBtn).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getIntent().putExtras(intent);
					// switch to the payment page
					((PaymentOperateActivity) getActivity()).switchContent(18874370);
				}
			});
		}else if (orderStatus.equals("P")) {

			// For a refundable paid order, the cancel button stays hidden until checkCallBack
			// decides whether to show it. The progress dialog covers the wait.
			if (intent.getBooleanExtra("can_refund", false)) {

				progressDialog.setMessage(getString(R.string.progress_loading_api));
				progressDialog.show();
				((HomeInnApplication) getActivity().getApplication()).getAccessor().checkOrderCancel(
						orderCode, intent.getStringExtra("hotel_code"), checkCallBack);

			} else {
				// A non-refundable order never shows the button. The warning text depends on
				// whether the order was a promotion.
				aQuery.id(payBtn).visibility(View.GONE);
				aQuery.id(payWarning).visibility(View.VISIBLE);
				aQuery.id(payWarning).background(R.drawable.oder_revier_warning_text_bg);
				if (intent.getBooleanExtra("is_promotion", false)) {
					aQuery.id(payWarning).text(R.string.alert_can_not_refund_promotion);
				} else {
					aQuery.id(payWarning).text(R.string.alert_can_not_refund);
				}
			}
			// The label and the handler are set in both cases, but the button is visible only
			// where checkCallBack made it so.
			aQuery.id(payBtn).text(R.string.order_pay_cancel);
			aQuery.id(payBtn).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrderDialog.show();
					// The dialog is shown first and then filled with this order's codes, name,
					// total price and grand_rate extra.
					cancelOrderDialog.setView(intent.getStringExtra("hotel_code"), intent
							.getStringExtra("order_code"), intent.getStringExtra("hotel_name"),
							intent.getIntExtra("total_price", 0), intent.getStringExtra
									("grand_rate"));
				}
			});
		}

		aQuery.id(contentView.findViewById(R.id.response_hotel_location)).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog keeps whatever message it last had. infoCallBack dismisses
                // it.
                progressDialog.show();
                accessor.getHotelInfo(intent.getStringExtra("hotel_code"), infoCallBack);
            }
        });

		aQuery.id(contentView.findViewById(R.id.hotel_detail_btn)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoIntent = new Intent(getActivity(), HotelOperateActivity.class);
				// This and the goto_order handler differ only in detail_type (1 here, 0 there).
				// putExtras then copies every order extra, so hotel_name and hotel_code keep the
				// same values.
				gotoIntent.putExtra("operate_type", 196610);
				gotoIntent.putExtra("detail_type", 1);
				gotoIntent.putExtra("hotel_name", intent.getStringExtra("hotel_name"));
				gotoIntent.putExtra("hotel_code", intent.getStringExtra("hotel_code"));
				gotoIntent.putExtras(intent);
				startActivity(gotoIntent);
			}
		});

		aQuery.id(contentView.findViewById(R.id.goto_order)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoIntent = new Intent(getActivity(), HotelOperateActivity.class);
				gotoIntent.putExtra("operate_type", 196610);
				gotoIntent.putExtra("detail_type", 0);
				gotoIntent.putExtra("hotel_name", intent.getStringExtra("hotel_name"));
				gotoIntent.putExtra("hotel_code", intent.getStringExtra("hotel_code"));
				gotoIntent.putExtras(intent);
				startActivity(gotoIntent);
			}
		});

		aQuery.id(contentView.findViewById(R.id.order_detail_cancel)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation is offered only while a connection exists; otherwise a network
				// toast is shown.
				if (Utils.isConnect(getActivity())){
					cancelConfirmAlert.show();
				} else {
					toast.setText(R.string.toast_network_problem);
					toast.show();
				}
			}
		});

		return contentView;
	}

	/**
	 * The checks are independent ifs, but at most one can match a single status. An unknown status
	 * leaves the tag image as the layout set it, and W clears it with resource 0.
	 */
	private void setStatusTag(View contentView, String orderStatus){

		if(orderStatus.equals("R")){
			aQuery.id(contentView.findViewById(R.id.order_status_tag)).image(R.drawable.status_order_success);
		}

		if(orderStatus.equals("C")){
			aQuery.id(contentView.findViewById(R.id.order_status_tag)).image(R.drawable.status_order_cancel);
		}

		if(orderStatus.equals("P")){
			aQuery.id(contentView.findViewById(R.id.order_status_tag)).image(R.drawable.status_order_pay);
		}

		if(orderStatus.equals("I")){
			aQuery.id(contentView.findViewById(R.id.order_status_tag)).image(R.drawable.status_order_check);
		}

		if(orderStatus.equals("W")){
			aQuery.id(contentView.findViewById(R.id.order_status_tag)).image(0);
		}
	}

	/**
	 * The dialog is dismissed before the detach check so it never outlives a reply. A null reply,
	 * a parse failure, a nonzero result_code or a non-positive coordinate all show the same
	 * location-failed toast.
	 */
	private AjaxCallback<String> infoCallBack = new AjaxCallback<String>(){
		@Override
		public void callback(String url, String json, AjaxStatus status) {

			progressDialog.dismiss();
			System.out.println("get hotel info url " + url + " json " + json);
			if (getActivity() == null) return;

			if (json == null) {
				toast.setText(getString(R.string.toast_location_get_failed));
				toast.show();
			} else {
				Gson parser = new Gson();
				HotelInfo info = null;
				try {
					info = parser.fromJson(json, HotelInfo.class);
				} catch (JsonParseException e) {
					info = null;
				}
				if (info != null && info.getResult_code() == 0) {
					if (info.getLat() > 0 && info.getLng() > 0) {
						System.out.println("get geo point lat = " + info.getLat() + " lng = " +
								info.getLng());
                        // For lat 31.2 and lng 121.5 the URI is "geo:31.2,121.5".
                        Uri uri = Uri.parse("geo:" + info.getLat() + "," + info.getLng());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            getActivity().startActivity(intent);
                        }catch (Exception e){
                            toast.setText(R.string.toast_no_map_app);
                            toast.show();
                        }
					}else{
						toast.setText(getString(R.string.toast_location_get_failed));
						toast.show();
					}
				}else{
					toast.setText(getString(R.string.toast_location_get_failed));
					toast.show();
				}
			}
		}
	};


	/**
	 * Requested only after a successful cancellation. The stored balance is updated when
	 * result_code is 0, but the fragment backs out in every case while it is still attached.
	 */
	private AjaxCallback<String> balanceCallBack = new AjaxCallback<String>(){
		@Override
		public void callback(String url, String json, AjaxStatus status) {

			super.callback(url, json, status);
			System.out.println("balance call back url = " + url + " json = " + json);

			if (json != null) {
				Gson parser = new Gson();
				BalanceResult result = null;
				try {
					result = parser.fromJson(json, BalanceResult.class);
				} catch (JsonParseException e) {
					result = null;
				}
				if (result != null && result.getResult_code() == 0) {
					PreferenceManager.updateUserBalance(result.getBalance());
				}
			}

			if (getActivity() != null) getActivity().onBackPressed();
		}
	};

	/**
	 * A null reply backs out silently. A result of "ok" shows success and requests the balance,
	 * whose callback then backs out. Any other reply shows the failure toast and stays on screen.
	 */
	private AjaxCallback<String> cancelCallBack = new AjaxCallback<String>(){
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("cancel call back url = " + url + " json = " + json);
			if (json == null) {
				progressDialog.dismiss();
				if (getActivity() != null) getActivity().onBackPressed();
			}else{
				Gson parser = new Gson();
				BaseResult result = null;
				try {
					result = parser.fromJson(json, BaseResult.class);
				} catch (JsonParseException e) {
					result = null;
				}
				if (result != null && result.getResult().equals("ok")) {
					progressDialog.dismiss();
					toast.setText(R.string.order_cancel_success);
					toast.show();
					accessor.getUserBalance(PreferenceManager.getUserToken(),
							balanceCallBack);
				}else{
					progressDialog.dismiss();
					toast.setText(R.string.order_cancel_failed_normal);
					toast.show();
				}
			}


		}
	};

	/**
	 * A null reply, an unparsable reply or a result_code of 0 all make the cancel button visible.
	 * Only a nonzero code hides it and replaces the warning with the time-left alert.
	 */
	private AjaxCallback<String> checkCallBack = new AjaxCallback<String>(){
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("check cancel call back url = " + url + " json = " + json);

			progressDialog.dismiss();

			if (json == null) {
				aQuery.id(payBtn).visibility(View.VISIBLE);
			} else {
				Gson parser = new Gson();
				BaseResult result = null;
				try {
					result = parser.fromJson(json, BaseResult.class);
				} catch (JsonParseException e) {
					result = null;
				}
				if (result == null || result.getResult_code() == 0) {
					aQuery.id(payBtn).visibility(View.VISIBLE);
				} else {
					aQuery.id(payBtn).visibility(View.GONE);
					aQuery.id(payWarning).visibility(View.VISIBLE);
					aQuery.id(payWarning).text(R.string.alert_order_time_left);
				}
			}
		}
	};


	/**
	 * The size split falls at hotelName.length(), so it lines up with the name only when the
	 * format resource puts the name first. For an 8-character name, characters 0–7 are drawn at
	 * 1.25x and the rest at 0.75x.
	 */
	private Spanned getTitleSpan(String hotelName, String roomName, String arrTime){
		String res = String.format(getString(R.string.respon_order_title), hotelName, roomName, arrTime);
		Spannable titleSpan = new SpannableString(res);
		titleSpan.setSpan(new RelativeSizeSpan(1.25f), 0, hotelName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new RelativeSizeSpan(0.75f), hotelName.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return titleSpan;
	}

	/**
	 * Uses the same split as the three-argument version, but with the room-only format and no
	 * arrival time.
	 */
	private Spanned getTitleSpan(String hotelName, String roomName){
		String res = String.format(getString(R.string.respon_order_room), hotelName, roomName);
		Spannable titleSpan = new SpannableString(res);
		titleSpan.setSpan(new RelativeSizeSpan(1.25f), 0, hotelName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new RelativeSizeSpan(0.75f), hotelName.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return titleSpan;
	}

	/**
	 * The offsets are fixed, so the formatted text needs at least 6 characters. For a 10-character
	 * result, characters 0–5 are shrunk, 6–9 are enlarged, and 5–9 are colored orange, so
	 * character 5 is small but colored.
	 */
	private Spanned getPriceSpan(String price){
		String res = String.format(getString(R.string.commit_hotel_price), price);
		Spannable priceSpan = new SpannableString(res);
		priceSpan.setSpan(new RelativeSizeSpan(0.75f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new RelativeSizeSpan(1.5f), 6, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 96, 0)), 5, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return priceSpan;
	}
}
