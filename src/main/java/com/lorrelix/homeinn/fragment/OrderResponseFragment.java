/*
 * Shows the confirmation screen for a hotel order that has just been placed, filling it from
 * extras on the host activity's intent: title, stay dates, price, address, contact, order code and
 * message. onAttach reads the shared AQuery and the hotel phone number first, so onCreate can
 * build the call dialog, a reusable toast and a progress dialog. onResume then rewires the host
 * activity's top-banner buttons, and onCreateView fills the layout and wires its buttons. An empty
 * "arr_time" extra marks a promotion order, which gets a shorter title and a one-night stay from
 * today. The map button asks the application's accessor for hotel info, and infoCallBack turns the
 * reply into a geo: intent or a toast.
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
import com.lorrelix.homeinn.activity.MainActivity;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

import java.util.Calendar;
import java.util.Date;

public class OrderResponseFragment extends Fragment {
	public static final String TAG = "OrderResponseFragment";
	
	/**
	 * Taken from the application object, so it is shared; each use calls id() to pick a view, then
	 * sets its text or click listener.
	 */
	private AQuery aQuery;
	
	private AlertDialog telAlert;
	private String telNum;
	private Toast toast;
	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		aQuery = ((HomeInnApplication) activity.getApplication()).getAQuery();
		// Read here, not in onCreate, because onCreate formats this number into the call dialog's
		// message and relies on it already being set.
		telNum = getActivity().getIntent().getStringExtra("hotel_phone");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String msg = String.format(getString(R.string.make_phone_call_formatter), telNum);
		// Built once and shown on each tap of the right banner button; ACTION_DIAL only opens the
		// dialer with the number filled in and does not place the call.
		telAlert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.text_warning)
			.setMessage(msg)
			.setNegativeButton(R.string.text_cancel, null)
			.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNum));
					getActivity().startActivity(intent);
				}
			})
			.create();
		// One toast is reused for every message, so a new text replaces the old one instead of
		// queuing another toast.
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		// Cannot be dismissed by the user, so it stays up until infoCallBack dismisses it when the
		// hotel-info request returns.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_loading_api));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//top banner
		((PaymentOperateActivity) getActivity()).setupTopBanner(getString(R.string.title_order_respon));
		((TextView) getActivity().findViewById(R.id.btn_back)).setText(R.string.text_main_page);
		// The back and right buttons live in the host activity's layout, not in this fragment's
		// view, so they are looked up through getActivity() and rebound each time this fragment
		// resumes.
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the payment flow before opening MainActivity; the frag_type value is
				// passed as it stands.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("frag_type", 1048577);
				startActivity(intent);
			}
		});
		
		ImageButton rightBtn = (ImageButton) getActivity().findViewById(R.id.btn_right);
		rightBtn.setImageResource(R.drawable.icon_tel);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				telAlert.show();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_order_respone, container, false);
		
		final Intent intent = getActivity().getIntent();
		
		TextView tip = ((TextView) contentView.findViewById(R.id.response_pay_des));
		// The "arr_time" extra must be present, because calling equals on a missing extra would
		// throw; an empty value selects the promotion title and payment note.
		if (intent.getStringExtra("arr_time").equals("")) {
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_title)))
				.text(getTitleSpan(intent.getStringExtra("hotel_name"), 
						intent.getStringExtra("room_name")));
			
			tip.setText(R.string.promotion_pay_des);
			contentView.findViewById(R.id.response_pay_des).setVisibility(View.VISIBLE);
		} else {
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_title)))
				.text(getTitleSpan(intent.getStringExtra("hotel_name"), 
						intent.getStringExtra("room_name"), 
						intent.getStringExtra("arr_time")));
			
			tip.setText(R.string.pay_des);
			contentView.findViewById(R.id.response_pay_des).setVisibility(View.VISIBLE);
		}
		
		if (intent.getStringExtra("arr_time").equals("")) {
			// A promotion order has no saved dates, so a stay starting on the current date is
			// built, with its day count set to 1.
			MDate date = new MDate();
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			date.setDate(c);
			date.setDelt(0);
			date.setDays(1);
			
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_date)))
				.text(String.format(getString(R.string.text_two_line_date), Utils.getFirstDate(date), Utils.getEndDate(date)));
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_total_day)))
				.text(String.format(getString(R.string.commit_days_num), date.getDays()));
		} else {
			// A normal order shows the room dates saved in PreferenceManager, not dates taken from
			// the intent.
			MDate date = PreferenceManager.getRoomDate();
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_date)))
				.text(String.format(getString(R.string.text_two_line_date), Utils.getFirstDate(date), Utils.getEndDate(date)));
			((AQuery) aQuery.id(contentView.findViewById(R.id.response_total_day)))
				.text(String.format(getString(R.string.commit_days_num), date.getDays()));
		}
		
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_price)))
			.text(getPriceSpan("" + intent.getIntExtra("total_price", 0)));
		
		String hotelAdd = intent.getStringExtra("hotel_address");
		// Starts empty so a missing address shows as blank text and does not throw.
		String[] addShow = new String[0];
		if(hotelAdd !=null){
			// Splits at the first ASCII or full-width opening parenthesis and keeps the text
			// before it, so "12 Main St (near station)" shows as "12 Main St ".
			addShow = hotelAdd.split("\\(|（");
		}
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_hotel_addr))).text(addShow.length > 0 ? addShow[0] : "");
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_contact_name)))
			.text(intent.getStringExtra("contact_name"));
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_contact_num)))
			.text(intent.getStringExtra("contact_num"));
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_order_num)))
			.text(intent.getStringExtra("order_code"));
		
		
		// Only the button's label depends on must_pay_now; both labels lead to the same
		// switchContent call.
		if(intent.getBooleanExtra("must_pay_now", false)){
			((AQuery) aQuery.id(contentView.findViewById(R.id.online_pay_btn)))
			.text(R.string.must_pay);
		}else{
			((AQuery) aQuery.id(contentView.findViewById(R.id.online_pay_btn)))
			.text(R.string.online_pay);
		}
		((AQuery) aQuery.id(contentView.findViewById(R.id.online_pay_btn)))
			.clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    ((PaymentOperateActivity) getActivity()).switchContent(18874370);
				}
			});
		
		((AQuery) aQuery.id(contentView.findViewById(R.id.order_message)))
			.text(intent.getStringExtra("message"));
		
		//go to hotel location in map application
		((AQuery) aQuery.id(contentView.findViewById(R.id.response_hotel_location))).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request is keyed by the hotel_code extra, and its result arrives in
				// infoCallBack.
				progressDialog.show();
				((HomeInnApplication) getActivity().getApplication()).getAccessor().getHotelInfo(intent.getStringExtra("hotel_code"), infoCallBack);
			}
		});
		
		((AQuery) aQuery.id(contentView.findViewById(R.id.goto_order))).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoIntent = new Intent(getActivity(), HotelOperateActivity.class);
				// operate_type and detail_type choose what HotelOperateActivity shows; detail_type
				// 0 here and 1 on the hotel-detail button tell the two buttons apart.
				gotoIntent.putExtra("operate_type", 196610);
				gotoIntent.putExtra("detail_type", 0);
				gotoIntent.putExtra("hotel_name", intent.getStringExtra("hotel_name"));
				gotoIntent.putExtra("hotel_code", intent.getStringExtra("hotel_code"));
				// putExtras copies every extra of the original intent and replaces keys that are
				// already set, so values for the same keys in the original intent win over those
				// put just above.
				gotoIntent.putExtras(intent);
				startActivity(gotoIntent);
			}
		});
		
		//go to hotel details
		((AQuery) aQuery.id(contentView.findViewById(R.id.hotel_detail_btn))).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gotoIntent = new Intent(getActivity(), HotelOperateActivity.class);
				gotoIntent.putExtra("operate_type", 196610);
				gotoIntent.putExtra("detail_type", 1);
				gotoIntent.putExtra("hotel_name", intent.getStringExtra("hotel_name"));
				gotoIntent.putExtra("hotel_code", intent.getStringExtra("hotel_code"));
				gotoIntent.putExtras(intent);
				startActivity(gotoIntent);
			}
		});
		
		return contentView;
	}
	
	private Spanned getTitleSpan(String hotelName, String roomName, String arrTime) {
		// The span ranges assume the formatted title begins with the hotel name; a null hotel name
		// would throw at length().
		String res = String.format(getString(R.string.respon_order_title), hotelName, roomName, arrTime);
		
		Spannable titleSpan = new SpannableString(res);
		// For hotel name "Inn A" (length 5), characters 0 to 4 are drawn at 1.25 times size, and
		// everything from index 5 to the end at 0.75 times.
		titleSpan.setSpan(new RelativeSizeSpan(1.25f), 0, hotelName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new RelativeSizeSpan(0.75f), hotelName.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return titleSpan;
	}
	
	private Spanned getPriceSpan(String price) {
		String res = String.format(getString(R.string.commit_hotel_price), price);
		
		Spannable priceSpan = new SpannableString(res);
		// The offsets are fixed and do not depend on the price. For a 10-character result,
		// characters 0 to 5 are drawn at 0.75 times size and 6 to 9 at 1.5 times, while the opaque
		// orange colour covers 5 to 9, so index 5 is coloured but still small.
		priceSpan.setSpan(new RelativeSizeSpan(0.75f), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new RelativeSizeSpan(1.5f), 6, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		priceSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 96, 0)), 5, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return priceSpan;
	}

	//promotion version title
	private Spanned getTitleSpan(String hotelName, String roomName) {
		// Same sizing as the three-argument version, but uses a format with no arrival time for
		// promotion orders.
		String res = String.format(getString(R.string.respon_order_room), hotelName, roomName);
		
		Spannable titleSpan = new SpannableString(res);
		titleSpan.setSpan(new RelativeSizeSpan(1.25f), 0, hotelName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new RelativeSizeSpan(0.75f), hotelName.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return titleSpan;
	}
	
	/**
	 * Handles the reply to the hotel-info request started by the map button.
	 */
	private AjaxCallback<String> infoCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			// Dismissed first, so the blocking progress dialog closes on every path below.
			progressDialog.dismiss();
			System.out.println("get hotel info url " + url + " json " + json);
			
			// A null body means the request gave no content; it gets the same failure toast as bad
			// data.
			if(json == null) {
				toast.setText(getString(R.string.toast_location_get_failed));
				toast.show();
			} else {
				Gson parser = new Gson();
				HotelInfo info = null;
				try {
					info = parser.fromJson(json, HotelInfo.class);
				} catch (JsonParseException e) {
					// JSON that fails to parse is handled like a missing reply and falls through
					// to the failure toast.
					info = null;
				}
				
				if(info != null && info.getResult_code() == 0) {
					// Both coordinates must be above zero; a zero or negative value for either
					// shows the failure toast instead of opening a map.
					if(info.getLat() > 0 && info.getLng() > 0) {
						System.out.println("get geo point lat = " + info.getLat() + " lng = " + info.getLng());
						//turn the geo to intent
						Uri uri = Uri.parse("geo:" + info.getLat() + "," + info.getLng());
						
						// For lat 31.2 and lng 121.5 the URI is "geo:31.2,121.5", which any
						// installed map app can handle.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							// startActivity throws when no app can handle a geo: URI; the catch
							// turns that into the "no map app" toast.
							getActivity().startActivity(intent);
						} catch (Exception e) {
							toast.setText(R.string.toast_no_map_app);
							toast.show();
						}
					} else {
						toast.setText(getString(R.string.toast_location_get_failed));
						toast.show();
					}
				} else {
					toast.setText(getString(R.string.toast_location_get_failed));
					toast.show();
				}
			}
		}
	};
	
}
