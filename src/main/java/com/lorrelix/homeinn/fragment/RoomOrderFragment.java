/*
 * Builds and drives a room-booking form: the hotel, room, available amount, promotion code and
 * price JSON come from the host activity's intent, and the prices come from the host's room
 * result. The view shows a title, the stay dates, per-night prices and a total, which is each
 * night's price for the user's card type summed and then multiplied by the selected room count.
 * Submitting checks the contact fields, fills orderParams and posts them through the application's
 * ServiceAccessor. orderCallBack then opens the payment screen on result code 0, or otherwise
 * moves to MainActivity or back. A non-empty promotion code switches to a one-night stay from
 * today, a fixed single room and a hidden keep-time row.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.DetailActivity;
import com.lorrelix.homeinn.act.HotelOperateActivity;
import com.lorrelix.homeinn.activity.MainActivity;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.ContactSelDialog;
import com.lorrelix.homeinn.dialog.ContactSelDialog.ContactSelListener;
import com.lorrelix.homeinn.server.data.DetailPrice;
import com.lorrelix.homeinn.server.data.OrderResult;
import com.lorrelix.homeinn.server.data.RoomPriceResult;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;
import com.lorrelix.homeinn.view.OrderDetailPriceView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RoomOrderFragment extends Fragment {

	public static final String TAG = "RoomOrderFragment";
	
	/**
	 * Format string for the coupon-count label; it is filled with selRoomNum each time the room
	 * count changes.
	 */
	private String numFormatter;
	
	private String titleFormatter;

	private String twoLineFormatter;

	private String totalPriceFormatter;
	
	private String hotelName;

	private String roomName;
	
	private String hotelPhone;
	
	private String hotelAddress;
	
	/**
	 * Room price result from the host activity; each entry of its prices array is one night, and
	 * the day count shown is that array's length.
	 */
	private RoomPriceResult result;
	
	/**
	 * Sum over all nights for one room, computed once in onCreateView by parshPrice; every
	 * displayed or sent total multiplies it by selRoomNum.
	 */
	private int pricePerDay;
	
	private EditText nameInput;
	
	private EditText telInput;

	/**
	 * One dialog shared by the order-failure text and both room-limit alerts; the plus handler
	 * overwrites its message before each show.
	 */
	private AlertDialog failedAlerter;
	
	private TextView couponNum;

	/**
	 * Rooms chosen; it starts at 1, the minus handler never takes it below 1, and the plus handler
	 * never raises it past 3 or past amount.
	 */
	private int selRoomNum = 1;
	
	/**
	 * Rooms available, read from the intent with 0 as the default; with 0 or 1 the plus button
	 * only shows the max-amount alert.
	 */
	private int amount;

	private ServiceAccessor accessor;
	
	/**
	 * Rebuilt on every submit and read back in orderCallBack for the hotel code, contact fields
	 * and first-day price, so the callback relies on a submit having filled it.
	 */
	private Map<String, Object> orderParams;
	
	private ProgressDialog progressDialog;
	
	private Toast toast;
	
	/**
	 * Price detail JSON, passed unchanged to DetailActivity when the price view's detail link is
	 * tapped.
	 */
	private String detailJson;
	
	private ContactSelDialog contactSelDialog;

	private String promotionCode;

	/**
	 * Forwarded to the payment screen as is_promotion.
	 */
	private boolean isPromotion;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hotelName = activity.getIntent().getStringExtra("hotel_name");
		roomName = activity.getIntent().getStringExtra("room_name");
		hotelPhone = activity.getIntent().getStringExtra("hotel_phone");
		hotelAddress = activity.getIntent().getStringExtra("hotel_address");
		amount = activity.getIntent().getIntExtra("amount", 0);
		promotionCode = activity.getIntent().getStringExtra("promotion_code");
		// An empty promotion code marks a normal booking, and any other value marks a promotion
		// booking; the rest of the class branches on the same test.
		isPromotion = promotionCode.equals("") ? false : true;
		detailJson = activity.getIntent().getStringExtra("price_json");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		twoLineFormatter = getString(R.string.text_two_line_date);
		titleFormatter = getString(R.string.commit_title_formatter);
		totalPriceFormatter = getString(R.string.commit_hotel_price);
		numFormatter = getString(R.string.commit_coupon_num);
		// The host activity is cast to HotelOperateActivity, so the fragment can only be attached
		// to that activity or a subclass of it.
		result = ((HotelOperateActivity) getActivity()).getRoomResult();
		accessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
		failedAlerter = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning).setMessage(R.string.text_order_faild)
				.setNegativeButton(R.string.text_yes, null).create();
		// A single Toast is reused for every validation message through setText, so a new message
		// replaces the one showing instead of stacking.
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_order_api));
		contactSelDialog = new ContactSelDialog(getActivity());
		// Choosing a contact overwrites both inputs; those fields are assigned in onCreateView,
		// and the dialog is opened only from the contact button in that view.
		contactSelDialog.setListener(new ContactSelListener() {

			@Override
			public void selContact(String name, String phone) {
				nameInput.setText(name);
				telInput.setText(phone);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_commit_order, container, false);
		TextView hotelNameText = (TextView) contentView.findViewById(R.id.commit_hotel_name);
		hotelNameText.setText(getRoomInfoSpan(hotelName, roomName));
		TextView dateText = (TextView) contentView.findViewById(R.id.commit_date);
		final String startDate;
		final String endDate;
		// Normal bookings take their dates from the room date stored in preferences; promotion
		// bookings build a date from today's calendar with setDelt(0) and setDays(1).
		if (promotionCode.equals("")) {
			MDate date = PreferenceManager.getRoomDate();
			startDate = Utils.getFirstDate(date);
			endDate = Utils.getEndDate(date);
		} else {
			MDate date = new MDate();
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			date.setDate(c);
			date.setDelt(0);
			date.setDays(1);
			startDate = Utils.getFirstDate(date);
			endDate = Utils.getEndDate(date);
		}
		dateText.setText(String.format(twoLineFormatter, startDate, endDate));
		TextView daysText = (TextView) contentView.findViewById(R.id.commit_total_day);
		String formatter = getResources().getString(R.string.commit_days_num);
		daysText.setText(String.format(formatter, result.getPrices().length));
		final TextView totalPriceView = (TextView) contentView.findViewById(R.id.commit_total_price);
		// Example: two nights priced 200 and 180 for the user's card give pricePerDay 380, and
		// choosing three rooms later shows 1140.
		pricePerDay = parshPrice(result.getPrices());
		totalPriceView.setText(getTotalPriceSpan(pricePerDay + ""));
		couponNum = (TextView) contentView.findViewById(R.id.commit_coupon_num);
		couponNum.setText(String.format(numFormatter, selRoomNum));
		if (promotionCode.equals("")) {
			contentView.findViewById(R.id.commit_divider).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.commit_tiem_cnt).setVisibility(View.VISIBLE);
			TextView keepTime = (TextView) contentView.findViewById(R.id.commit_keep_time);
			// Card type "gd" gets the 20:00 keep time and every other card 19:00; the same split
			// picks arrTime at submit and arr_time in the callback.
			if (PreferenceManager.getUser().getCard_type().equals("gd")) {
				keepTime.setText("20:00 前");

			} else {
				keepTime.setText("19:00 前");
			}
		} else {
			contentView.findViewById(R.id.commit_divider).setVisibility(View.GONE);
			contentView.findViewById(R.id.commit_tiem_cnt).setVisibility(View.GONE);
		}
		OrderDetailPriceView priceView = (OrderDetailPriceView) contentView
				.findViewById(R.id.detail_price_view);
		// The card type is passed so the price view can pick each night's entry for that card.
		priceView.setPrices(result.getPrices(), PreferenceManager.getUser().getCard_type());
		priceView.setOnDetailClickListener(new OrderDetailPriceView.OnDetailClickListener() {
			
			@Override
			public void onDetailClick() {
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtra("detail_json", detailJson);
				intent.putExtra("hotel_name", hotelName);
				intent.putExtra("room_name", roomName);
				getActivity().startActivity(intent);
			}
		});
		final TextView roomNum = (TextView) contentView.findViewById(R.id.commit_room_num);
		View addBtn = contentView.findViewById(R.id.commit_plus_btn);
		View decBtn = contentView.findViewById(R.id.commit_decrease_btn);
		if (promotionCode.equals("")) {
			addBtn.setVisibility(View.VISIBLE);
			decBtn.setVisibility(View.VISIBLE);
			roomNum.setBackgroundColor(Color.parseColor("#A84400"));
			roomNum.setTextColor(Color.parseColor("#ffffff"));
		} else {
			addBtn.setVisibility(View.GONE);
			decBtn.setVisibility(View.GONE);
			roomNum.setBackgroundResource(0);
			roomNum.setTextColor(Color.parseColor("#ff6000"));
		}
		roomNum.setText(selRoomNum + "间");
		decBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Minus stops at one room; each change refreshes the room label, the total and the
				// coupon count together.
				if (selRoomNum > 1) {
					selRoomNum--;
					roomNum.setText(selRoomNum + "间");
					totalPriceView.setText(getTotalPriceSpan(pricePerDay * selRoomNum + ""));
					couponNum.setText(String.format(numFormatter, selRoomNum));
				}
			}
		});
		addBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The 3-room cap is tested before the stock: with amount 2 and two rooms chosen,
				// the max-amount alert shows 2, and at three rooms the max-room alert shows
				// whatever amount is.
				if (selRoomNum < 3) {
					if (selRoomNum < amount) {
						selRoomNum++;
						roomNum.setText(selRoomNum + "间");
						totalPriceView.setText(getTotalPriceSpan(pricePerDay * selRoomNum + ""));
						couponNum.setText(String.format(numFormatter, selRoomNum));
					} else {
						String max = getString(R.string.alert_max_amount);
						String alert = String.format(max, amount);
						failedAlerter.setMessage(alert);
						failedAlerter.show();
					}
				} else {
					failedAlerter.setMessage(getString(R.string.alert_max_room_num));
					failedAlerter.show();
				}
			}
		});
		nameInput = (EditText) contentView.findViewById(R.id.commit_contact_name);
		telInput = (EditText) contentView.findViewById(R.id.commit_contact_tel);
		// When a stored user exists, the contact fields start with that user's name and phone.
		User user = PreferenceManager.getUser();
		if (user != null) {
			nameInput.setText(user.getName());
			telInput.setText(user.getPhone());
		}
		ImageButton contactSel = (ImageButton) contentView.findViewById(R.id.commit_contact_btn);
		contactSel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contactSelDialog.show();
			}
		});
		contentView.findViewById(R.id.commit_order_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contactName = nameInput.getText().toString().trim();
				String contactTel = telInput.getText().toString().trim();
				// Checks run in order: empty name or phone, then a phone shorter than 11
				// characters, then network; only an input that passes all three is submitted.
				if (contactName.equals("") |
						contactTel.equals("")) {
					toast.setText(getString(R.string.need_contact_des));
					toast.show();
				} else if (contactTel.length() < 11) {
					toast.setText(getString(R.string.toast_right_contact));
					toast.show();
				} else if (Utils.isConnect(getActivity())) {
					String userName = PreferenceManager.getUser().getName();
					String hotelCode = result.getHotel_code();
					String roomCode = result.getRoom_type();
					String amount = selRoomNum + "";
					String coupons = "";
					// The arrival code follows the same card-type split as the keep time shown
					// above.
					String arrTime = PreferenceManager.getUser().getCard_type().equals("gd") ? "1420" : "1419";
					String token = PreferenceManager.getUserToken();
					orderParams = new HashMap<String, Object>();
					orderParams.put("name", userName);
					orderParams.put("hotel_code", hotelCode);
					// Normal bookings read the preference dates again at submit time; promotion
					// bookings reuse the startDate and endDate captured when the view was built.
					orderParams.put("start_date", promotionCode.equals("") ? Utils.getFirstDate(PreferenceManager.getRoomDate()) : startDate);
					orderParams.put("end_date", promotionCode.equals("") ? Utils.getEndDate(PreferenceManager.getRoomDate()) : endDate);
					orderParams.put("room_type", roomCode);
					orderParams.put("amount", amount);
					orderParams.put("contact_name", contactName);
					orderParams.put("contact_phone", contactTel);
					orderParams.put("client_info", "android");
					orderParams.put("auth_token", token);
					orderParams.put("arrd_time", arrTime);
					// Example: a first night of 200 with two rooms sends 400; both prices are
					// stored as Integer, and the callback casts first_day_price back to Integer.
					orderParams.put("first_day_price", getPriceByCard(result.getPrices()[0]) * selRoomNum);
					orderParams.put("total_price", pricePerDay * selRoomNum);
					orderParams.put("coupon_codes", coupons);
					orderParams.put("promotion_code", promotionCode);
					orderParams.put("memo", "");
					// The progress dialog cannot be cancelled and is dismissed only in
					// orderCallBack, which blocks a second submit while the request runs.
					progressDialog.show();
					accessor.commitOrder(orderParams, orderCallBack);
				} else {
					toast.setText(getString(R.string.toast_network_problem));
					toast.show();
				}
			}
		});
		// The order description shows only for promotion bookings.
		if (promotionCode.equals("")) {
			contentView.findViewById(R.id.room_order_des).setVisibility(View.GONE);
		} else {
			contentView.findViewById(R.id.room_order_des).setVisibility(View.VISIBLE);
		}
		return contentView;
	}
	
	/**
	 * Handles the commitOrder reply. A null body opens MainActivity with is_toggle false and a
	 * fixed frag_type, then finishes. Result code 0 opens the payment screen. Any other code shows
	 * a room-shortage toast; code 5 also shows the server's message, and its button leads to the
	 * same MainActivity screen, while any other code goes back.
	 */
	private AjaxCallback<String> orderCallBack = new AjaxCallback<String>() {
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("get order call back url " + url + 
					" json " + json);
			// Dismissed before any branch, so the dialog does not stay over the next screen or the
			// alert.
			progressDialog.dismiss();
			if (json == null) {
				Intent orderList = new Intent(getActivity(), MainActivity.class);
				orderList.putExtra("is_toggle", false);
				orderList.putExtra("frag_type", 1048644);
				getActivity().startActivity(orderList);
				getActivity().finish();
			} else {
				Gson parser = new Gson();
				OrderResult result = parser.fromJson(json, OrderResult.class);
				if (result.getResult_code() == 0) {
					Intent intent = new Intent(getActivity(), PaymentOperateActivity.class);
					intent.putExtra("payment_oper_type", 18874369);
					intent.putExtra("hotel_name", hotelName);
					intent.putExtra("room_name", roomName);
					String arrTime = PreferenceManager.getUser().getCard_type().equals("gd") ? "20:00" : "19:00";
					// Promotion bookings pass an empty arrival time; normal ones pass the
					// card-based hour.
					if (promotionCode.equals("")) {
						intent.putExtra("arr_time", arrTime);
					} else {
						intent.putExtra("arr_time", "");
					}
					intent.putExtra("hotel_address", hotelAddress);
					intent.putExtra("hotel_phone", hotelPhone);
					intent.putExtra("hotel_code", (String) orderParams.get("hotel_code"));
					intent.putExtra("contact_name", (String) orderParams.get("contact_name"));
					intent.putExtra("contact_num", (String) orderParams.get("contact_phone"));
					intent.putExtra("hotel_brand", result.getBrand());
					intent.putExtra("order_code", result.getOrder_code());
					intent.putExtra("first_day_price", (Integer) orderParams.get("first_day_price"));
					// Recomputed from the current pricePerDay and selRoomNum, the same value sent
					// as total_price.
					intent.putExtra("total_price", pricePerDay * selRoomNum);
					intent.putExtra("must_pay_now", result.isMust_pay_now());
					intent.putExtra("is_promotion", isPromotion);
					intent.putExtra("alipay", result.isAlipay());
					intent.putExtra("homeinnpay", result.isBalance());
					intent.putExtra("message", result.getMessage());
					getActivity().startActivity(intent);
					getActivity().finish();
				} else {
					// The toast wording depends on whether more than one room was requested.
					if (selRoomNum > 1) {
						toast.setText(R.string.toast_not_enough_room);
					} else {
						toast.setText(R.string.toast_room_full);
					}
					toast.show();
					if (result.getResult_code() == 5) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.text_warning)
								.setMessage(result.getResult())
								.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent orderList = new Intent(getActivity(), MainActivity.class);
										orderList.putExtra("is_toggle", false);
										orderList.putExtra("frag_type", 1048644);
										getActivity().startActivity(orderList);
										getActivity().finish();
									}
								}).show();
					} else {
						getActivity().onBackPressed();
					}
				}
			}
		};
	};
	
	/**
	 * Price of one night for the user's card: arrays with several entries use index 1 for "NT", 2
	 * for "gb" and 3 for "gd", and any other card gives 0. Single-entry arrays give entry 0 for
	 * every card. Example: {210,200,190,180} with "gb" gives 190.
	 */
	private int getPriceByCard(DetailPrice detailPrice) {
		int price = 0;
		if (detailPrice.getPrice().length > 1) {
			User user = PreferenceManager.getUser();
			if (user.getCard_type().equals("NT")) {
				price = getPrice(detailPrice.getPrice(), 1);
			} else if (user.getCard_type().equals("gb")) {
				price = getPrice(detailPrice.getPrice(), 2);
			} else if (user.getCard_type().equals("gd")) {
				price = getPrice(detailPrice.getPrice(), 3);
			}
		} else {
			price = detailPrice.getPrice()[0];
		}
		return price;
	}
	
	/**
	 * Applies the same card-based selection as getPriceByCard to every night and sums the results,
	 * so any change to the card indices has to be made in both methods.
	 */
	private int parshPrice(DetailPrice[] result) {
		int price = 0;
		for (DetailPrice prices : result) {
			if (prices.getPrice().length > 1) {
				User user = PreferenceManager.getUser();
				if (user.getCard_type().equals("NT")) {
					price += getPrice(prices.getPrice(), 1);
				} else if (user.getCard_type().equals("gb")) {
					price += getPrice(prices.getPrice(), 2);
				} else if (user.getCard_type().equals("gd")) {
					price += getPrice(prices.getPrice(), 3);
				}
			} else {
				price += prices.getPrice()[0];
			}
		}
		return price;
	}
	
	/**
	 * Returns 0 instead of throwing when the array is null or too short; for example, a 3-entry
	 * array with index 3 gives 0.
	 */
	private int getPrice(int[] prices, int index) {
		return (prices != null && prices.length >= (index + 1)) ? prices[index] : 0;
	}
	
	/**
	 * Shrinks everything after the hotel name to 65%, which assumes the formatted title begins
	 * with the hotel name itself.
	 */
	private Spanned getRoomInfoSpan(String hotelName, String roomName) {
		String res = String.format(titleFormatter, hotelName, roomName);
		Spannable span = new SpannableString(res);
		span.setSpan(new RelativeSizeSpan(0.65f), hotelName.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
	
	/**
	 * Colours the text from character 5 onward orange and enlarges it from character 6 at 1.75×;
	 * the offsets are fixed, so they depend on the formatter's prefix, and the formatted string
	 * must be at least six characters long.
	 */
	private Spanned getTotalPriceSpan(String price) {
		String res = String.format(totalPriceFormatter, price);
		Spannable span = new SpannableString(res);
		span.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 96, 0)), 5, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new RelativeSizeSpan(1.75f), 6, res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	@Override
	public void onResume() {
		// The title bar belongs to the host activity, so each resume sets the title again, hides
		// the right button and makes back call onBackPressed.
		super.onResume();
		((TextView) getActivity().findViewById(R.id.top_title)).setText(R.string.title_order_room);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}
}
