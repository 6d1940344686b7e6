/*
 * Shows one hotel's detail screen inside a host activity, with a tab for bookable rooms and a tab
 * for hotel information, the map, photos and guest comments. onAttach reads the hotel code, name,
 * phone, starting tab and promotion flag from the host activity's intent, and copies one chosen
 * date range into the shared room date. Each tab change goes through setupCurrentView, which
 * starts a request through the service accessor. Each request shows the shared progress dialog,
 * and its AjaxCallback dismisses it, then fills the view from the parsed result or shows an empty
 * state when no response body arrives. Ordering hands the chosen room and its prices to the host
 * activity and then asks it to switch content.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.HotelOperateActivity;
import com.lorrelix.homeinn.activity.MapActivity;
import com.lorrelix.homeinn.act.UserOperateActivity;
import com.lorrelix.homeinn.act.ViewPagerActivity;
import com.lorrelix.homeinn.adapter.RoomItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.DateChoiceDialog;
import com.lorrelix.homeinn.dialog.ShareChoiceDialog;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.Comment;
import com.lorrelix.homeinn.server.data.DetailPrice;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.server.data.Room;
import com.lorrelix.homeinn.server.data.RoomPriceResult;
import com.lorrelix.homeinn.server.data.RoomResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;
import com.lorrelix.homeinn.view.DateShowerView;
import com.lorrelix.homeinn.view.FixContainer;
import com.lorrelix.homeinn.view.HomeInnMapView;
import com.lorrelix.homeinn.view.ScoreView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * onCreateView creates the views, and onCreate creates the dialogs and the accessor, so every
 * listener and callback below relies on both having run before it fires.
 */
public class HotelDetailFragment extends Fragment {
	public static final String TAG = "HotelDetailFragment";
	/**
	 * Chooses the tab onResume checks: 1 selects the hotel description and any other value selects
	 * room ordering. setupCurrentView rewrites it on each tab switch, so a resumed fragment
	 * returns to the last tab shown.
	 */
	private int detailType = 0;
	private LayoutInflater inflater;
	private String hotelName;
	private String hotelCode;
	private String telNum;
	private View contentView;
	private HomeInnMapView mapView;
	private RadioGroup radioGroup;
	private RoomItemAdapter mRoomItemAdapter;
	private ServiceAccessor serviceAccessor;
	/**
	 * When true, rooms come from the promotion request, the date shower is fixed to a single day
	 * from today, and ordering builds its price locally instead of asking the server.
	 */
	private boolean isPromotion;

	private AQuery aQuery;
	private ProgressDialog progressDialog;
	private ShareChoiceDialog shareChoiceDialog;
	private DateChoiceDialog dateChoiceDialog;
	private DateShowerView dateShower;
	private Toast toast;
	private AlertDialog addAlert;
	private AlertDialog unLoginAlert;
	private AlertDialog telAlert;

	/**
	 * onPause sets this so the next onResume reloads whichever tab is showing, and onResume clears
	 * it right after that reload.
	 */
	private boolean needRefresh = false;
	/**
	 * True while a date the user picks may still be applied. The show listener sets it and the
	 * cancel listener clears it, so the dismiss listener reloads only after a choice that was not
	 * cancelled.
	 */
	private boolean needchange = false;

	/**
	 * Handles room list responses from both the normal and the promotion room requests. A null
	 * body means no response body arrived, and the list is then cleared rather than left showing
	 * rooms for an earlier date.
	 */
	private AjaxCallback<String> roomCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			progressDialog.dismiss();
			System.out.println("get room url " + url + " json " + json);
			if (json == null) {
				toast.setText(getString(R.string.detail_room_failed));
				toast.show();
				setupOrderView(null);
			} else {
				Gson parser = new Gson();
				RoomResult result = parser.fromJson(json, RoomResult.class);
				setupOrderView(result);
			}
		}
	};

	/**
	 * Parses the hotel information response. On a null body the detail view gets null, which
	 * blanks the photo, map, address and info sections.
	 */
	private AjaxCallback<String> infoCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			progressDialog.dismiss();
			System.out.println("get hotel info url " + url + " json " + json);
			if (json == null) {
				toast.setText(getString(R.string.detail_info_failed));
				toast.show();
				setupDetailView(null);
			} else {
				Gson parser = new Gson();
				HotelInfo info = parser.fromJson(json, HotelInfo.class);
				setupDetailView(info);
			}
		}
	};

	/**
	 * Handles the reply to the price request made when ordering a non-promotion room. Only a
	 * result of "ok" with at least one price moves on. The price JSON and the room fields are
	 * written into the host activity's own intent, so the next content screen can read them there.
	 */
	private AjaxCallback<String> orderCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("order call back url " + url + " json " + json);
			progressDialog.dismiss();
			if (json == null) {
				toast.setText(getString(R.string.detail_price_failed));
				toast.show();
			} else {
				Gson parser = new Gson();
				RoomPriceResult result = parser.fromJson(json,
						RoomPriceResult.class);
				if (result.getResult().equals("ok")) {
					if (result.getPrices().length > 0) {
						Intent intent = getActivity().getIntent();
						((HotelOperateActivity) getActivity())
								.setRoomResult(result);
						intent.putExtra("price_json", json);
						intent.putExtra("hotel_name", hotelName);
						intent.putExtra(
								"room_name",
								mRoomItemAdapter.getItem(
										mRoomItemAdapter.getSelPosition())
										.getRoom_name());
						intent.putExtra(
								"amount",
								mRoomItemAdapter.getItem(
										mRoomItemAdapter.getSelPosition())
										.getAmount());
						// An empty promotion code goes with a normal booking; the promotion path
						// in the order button puts the room's own code here instead.
						intent.putExtra("promotion_code", "");
						((HotelOperateActivity) getActivity())
								.switchContent(196611);
					} else {
						toast.setText(getString(R.string.detail_price_failed));
						toast.show();
					}
				}
			}
		}
	};

	/**
	 * Reports the add-favorite outcome in the shared warning alert: a network failure, the
	 * server's "ok", or any other server result.
	 */
	private AjaxCallback<String> addFavoriteCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out
					.println("add Favorite url " + url + " json " + json);
			progressDialog.dismiss();
			if (json == null) {
				addAlert.setMessage(getString(R.string.favorite_add_failed_network));
				addAlert.show();
			} else {
				Gson parser = new Gson();
				BaseResult result = parser.fromJson(json, BaseResult.class);
				if (result.getResult().equals("ok")) {
					addAlert.setMessage(getString(R.string.favorite_add_success));
					addAlert.show();
				} else {
					addAlert.setMessage(getString(R.string.favorite_add_failed));
					addAlert.show();
				}
			}
		}
	};

	/**
	 * Reads the hotel's identity and display options from the host activity's intent before any
	 * view exists, so onCreate can build the phone alert from telNum.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hotelName = activity.getIntent().getStringExtra("hotel_name");
		hotelCode = activity.getIntent().getStringExtra("hotel_code");
		telNum = activity.getIntent().getStringExtra("hotel_phone");
		detailType = activity.getIntent().getIntExtra("detail_type", 0);
		isPromotion = activity.getIntent().getBooleanExtra("is_promotion",
				false);
		// Chooses which stored date range seeds the room date: 0, 1 and 2 pick the main, search
		// and act ranges, and a missing extra (-1) or any other value uses the current dates.
		int dateFrom = activity.getIntent().getIntExtra("date_from", -1);
		switch (dateFrom) {
		case 0:
			PreferenceManager.copyDate(PreferenceManager.getMainDates(),
					PreferenceManager.getRoomDate());
			break;
		case 1:
			PreferenceManager.copyDate(PreferenceManager.getSearchDate(),
					PreferenceManager.getRoomDate());
			break;
		case 2:
			PreferenceManager.copyDate(PreferenceManager.getActDate(),
					PreferenceManager.getRoomDate());
			break;
		default:
			PreferenceManager.copyDate(PreferenceManager.getCurrentDates(),
					PreferenceManager.getRoomDate());
			break;
		}

	}

	/**
	 * Builds the reusable dialogs, toast and helpers once per fragment instance; the callbacks and
	 * click listeners reuse these objects rather than creating new ones.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceAccessor = ((HomeInnApplication) getActivity().getApplication())
				.getAccessor();
		progressDialog = new ProgressDialog(getActivity());
		// The user cannot dismiss the progress dialog, so it stays up until the matching callback
		// dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		shareChoiceDialog = new ShareChoiceDialog(getActivity());

		addAlert = (AlertDialog) new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setNegativeButton(R.string.text_ok, null).create();
		// One toast is kept and its text is replaced before each show, so the messages share a
		// single toast object.
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		aQuery = new AQuery(getActivity());
		inflater = LayoutInflater.from(getActivity());

		dateChoiceDialog = new DateChoiceDialog(getActivity());
		dateChoiceDialog.setCanceledOnTouchOutside(true);
		// On show the dialog is loaded with the current room date, so it opens at the range in
		// use.
		dateChoiceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				needchange = true;
				dateChoiceDialog.setDateStatus(PreferenceManager.getRoomDate());
			}
		});
		dateChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				needchange = false;
				// Resetting the dialog to the stored room date throws away the cancelled picks, so
				// the next show starts from the stored range.
				dateChoiceDialog.setDateStatus(PreferenceManager.getRoomDate());
			}
		});
		dateChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismiss also runs after a cancel, so the flag and isDateChange together limit
				// the reload to a pick that was not cancelled and that isDateChange reports as
				// differing from the stored room date for the dialog's delta and day count.
				if (needchange
						&& PreferenceManager.isDateChange(PreferenceManager.getRoomDate(),
								dateChoiceDialog.getDelta(),
								dateChoiceDialog.getSelDays())) {
					// The stored room date is updated first, so the date shower and the room
					// request below both read the new range.
					PreferenceManager.setDates(PreferenceManager.getRoomDate(),
							dateChoiceDialog.getDelta(),
							dateChoiceDialog.getSelDays());
					dateShower.setDate(PreferenceManager.getRoomDate());
					progressDialog.setMessage(getString(R.string.progress_loading_api));
					progressDialog.show();
					serviceAccessor.getHotelRooms(hotelCode,
							PreferenceManager.getRoomDate(), PreferenceManager.getUserToken(), roomCallBack);
				}
			}
		});

		// Shown when a logged-out user tries to order or add a favorite. Confirming opens the user
		// screen with fixed open and back options in its intent.
		unLoginAlert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setMessage(R.string.alert_unlogin)
				.setNegativeButton(R.string.text_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(getActivity(),
										UserOperateActivity.class);
								intent.putExtra(
										"user_oper_open_type",
										327680);
								intent.putExtra(
										"user_oper_back_type",
										true);
								getActivity().startActivity(intent);
							}
						}).setPositiveButton(R.string.text_cancel, null)
				.create();
		
		// telNum was set in onAttach, so the message and the dial action both use the number the
		// fragment was attached with.
		String msg = String.format(getString(R.string.make_phone_call_formatter), telNum);
		telAlert = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.text_warning)
		.setMessage(msg)
		.setNegativeButton(R.string.text_cancel, null)
		.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telNum));
				getActivity().startActivity(intent);
			}
		}).create();
		
	}

	/**
	 * Rebinds the host activity's title and its back and phone buttons each time the fragment
	 * becomes visible, because onPause hides the phone button.
	 */
	public void onResume() {
		super.onResume();
		((TextView) getActivity().findViewById(R.id.top_title)).setText(hotelName);
		ImageButton rightBtn=((ImageButton) getActivity().findViewById(R.id.btn_right));
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setImageResource(R.drawable.icon_tel);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				telAlert.show();
			}
		});
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// When resetDates returns true for the room date, the room list is reloaded for that
		// range.
		if (PreferenceManager.resetDates(PreferenceManager.getRoomDate())) {
			getRooms();
		}
		// Promotion mode shows today only and removes the click listener, so the date cannot be
		// changed.
		if(isPromotion){
			dateShower.setSingleModel();
			dateShower.setDate(getToday());
			dateShower.setOnClickListener(null);
		}else{
			dateShower.setDate(PreferenceManager.getRoomDate());
			dateShower.setNormalModel();
			dateShower.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dateChoiceDialog.show();
				}
			});
			dateChoiceDialog.setDateStatus(PreferenceManager.getRoomDate());
		}
		this.mapView.onResume();

		// Checking a radio button fires the group's change listener only when the checked button
		// actually changes, which then loads that tab through setupCurrentView.
		if (detailType == 1) {
			((RadioButton) contentView
					.findViewById(R.id.detail_radio_hotel_des)).setChecked(true);
		} else {
			((RadioButton) contentView
					.findViewById(R.id.detail_radio_room_order))
					.setChecked(true);
		}
		// After a return from onPause the tab may already be checked, so no change event fires;
		// this forces a reload of the current tab.
		if(needRefresh){
			setupCurrentView();
			needRefresh = false;
		}
	}
	
	/**
	 * The phone button belongs to the host activity, so it is hidden here when this fragment
	 * pauses.
	 */
	public void onPause(){
		((ImageButton) getActivity().findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);
		super.onPause();
		needRefresh = true;
		mapView.onPause();
	}

	/**
	 * The map view is released together with the view hierarchy; onCreateView finds the map view
	 * again if the view is rebuilt.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		this.mapView.destroy();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates the layout and wires the tab group, room list and buttons; data arrives later
	 * through setupCurrentView and the callbacks.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_hotel_detail,
				container, false);
		mapView = (HomeInnMapView) contentView.findViewById(R.id.map_image);
		// Starts the map with no hotels; setupDetailView places the single hotel once its info
		// loads.
		mapView.setHotels(null);

		radioGroup = (RadioGroup) contentView
				.findViewById(R.id.detail_radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				setupCurrentView();
			}
		});

		dateShower = (DateShowerView) contentView
				.findViewById(R.id.date_shower_view);
		ListView mRoomList = (ListView) contentView
				.findViewById(R.id.room_type_list);

		// Ordering requires a logged-in user, a non-empty room list and a selected row (-1 means
		// no row is selected) before doing anything.
		contentView.findViewById(R.id.order_room_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (PreferenceManager.getUserStatus()) {
							String roomType;
							if (mRoomItemAdapter.getCount() == 0) {
								toast.setText(getString(R.string.text_sel_room_warning));
								toast.show();
							} else if (mRoomItemAdapter.getSelPosition() == -1) {
								toast.setText(getString(R.string.text_sel_room_warning));
								toast.show();
							} else if (isPromotion) {
								Intent intent = getActivity().getIntent();
								RoomPriceResult result = new RoomPriceResult();
								result.setRoom_type(mRoomItemAdapter.getItem(
										mRoomItemAdapter.getSelPosition())
										.getRoom_type());
								result.setHotel_code(hotelCode);
								// For example, a promotion price of 199 gives one DetailPrice
								// dated today's first date with a price array of [199].
								DetailPrice[] price = new DetailPrice[1];
								price[0] = new DetailPrice();
								price[0].setDate(Utils
										.getFirstDate(getToday()));
								int[] ps = new int[1];
								ps[0] = mRoomItemAdapter.getItem(
										mRoomItemAdapter.getSelPosition())
										.getPromotion_price();
								price[0].setPrice(ps);
								result.setPrices(price);
								((HotelOperateActivity) getActivity())
										.setRoomResult(result);
								intent.putExtra("hotel_name", hotelName);
								intent.putExtra(
										"room_name",
										mRoomItemAdapter.getItem(
												mRoomItemAdapter.getSelPosition())
												.getRoom_name());
								intent.putExtra(
										"amount",
										mRoomItemAdapter.getItem(
												mRoomItemAdapter.getSelPosition())
												.getAmount());
								intent.putExtra(
										"promotion_code",
										mRoomItemAdapter.getItem(
												mRoomItemAdapter.getSelPosition())
												.getPromotion_code());
								((HotelOperateActivity) getActivity())
										.switchContent(196611);
							} else {
								// Normal bookings fetch the prices for the selected room type and
								// the current room date, and orderCallBack moves on when they
								// arrive.
								roomType = mRoomItemAdapter.getItem(
										mRoomItemAdapter.getSelPosition()).getRoom_type();
								serviceAccessor.getRoomPrices(hotelCode, roomType, PreferenceManager.getRoomDate(), orderCallBack);
							}
						} else {
							unLoginAlert.show();
						}
					}
				});

		// The adapter starts with an empty room array, so it exists before the first room
		// response.
		mRoomItemAdapter = new RoomItemAdapter(getActivity(), new Room[0]);
		mRoomList.setAdapter(mRoomItemAdapter);

		contentView.findViewById(R.id.detail_favorite_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (PreferenceManager.getUserStatus()) {
							progressDialog
									.setMessage(getString(R.string.progress_loading_favorite));
							progressDialog.show();
							serviceAccessor.addFavorite(PreferenceManager.getUserToken(), hotelCode, addFavoriteCallBack);
						} else {
							unLoginAlert.show();
						}
					}
				});
		return contentView;
	}

	/**
	 * A null result clears the list. The promotion flag is set on the adapter before each new data
	 * set.
	 */
	private void setupOrderView(RoomResult result) {
		Room[] list;
		if (result == null) {
			list = new Room[0];
		} else {
			list = result.getRooms();
		}
		mRoomItemAdapter.setPromotion(isPromotion);
		mRoomItemAdapter.setData(list);

	}

	/**
	 * Fills the information tab from info, or blanks it when info is null. The share button is
	 * rebound in both cases to the info passed in.
	 */
	private void setupDetailView(final HotelInfo info) {
		if (info != null) {
			mapView.setLocation(info.getLat(), info.getLng());
			mapView.setLoactionData(info.getLat(), info.getLng());
			mapView.setController(true);
			mapView.setSingleHotel(info);
			// Tapping the map opens the map activity with this hotel's lat and lng as extras.
			mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.putExtra("lat", info.getLat());
					intent.putExtra("lng", info.getLng());
					getActivity().startActivity(intent);
				}
			});

			// A brand-specific default image is used as the photo placeholder; a null or unknown
			// brand falls back to the general default image.
			String brand = info.getBrand();
			final int defaultLogo;
			if (brand == null) {
				defaultLogo = R.drawable.defult_rujia_image;
			} else if (brand.equals("rujia")) {
				defaultLogo = R.drawable.default_icon_rutel;
			} else if (brand.equals("heyi")) {
				defaultLogo = R.drawable.default_icon_yitel;
			} else if (brand.equals("motai")) {
				defaultLogo = R.drawable.default_icon_motel;
			} else {
				defaultLogo = R.drawable.defult_rujia_image;
			}
			Bitmap placeHolder = BitmapFactory.decodeResource(getResources(),
					defaultLogo);

			// With no photos the placeholder is shown and the tap handler is removed. Otherwise
			// the first photo loads over the placeholder, and a tap opens all photos in the pager.
			if (info.getPhotos() == null || info.getPhotos().length == 0) {
				((AQuery) aQuery
						.id(contentView.findViewById(R.id.detail_hotel_photo)))
						.clicked(null);
				((AQuery) aQuery
						.id(contentView.findViewById(R.id.detail_hotel_photo)))
						.image(placeHolder);
			} else {
				((AQuery) aQuery
						.id(contentView.findViewById(R.id.detail_hotel_photo)))
						.image(info.getPhotos()[0], false, true, 0, 0,
								placeHolder, -1);
				((AQuery) aQuery
						.id(contentView.findViewById(R.id.detail_hotel_photo)))
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),
										ViewPagerActivity.class);
								intent.putExtra("photos", info.getPhotos());
								intent.putExtra("brand", info.getBrand());
								getActivity().startActivity(intent);
							}
						});

			}

			TextView hotelAddr = (TextView) contentView
					.findViewById(R.id.detail_hotel_addr);
			// Keeps only the text before the first ASCII "(" or full-width "（", so for example
			// "abc(def)" becomes "abc".
			hotelAddr.setText(info.getAddress() == null ? "" : info
					.getAddress().split("\\(|\uff08")[0]);
			FixContainer container = (FixContainer) contentView
					.findViewById(R.id.detail_icon_cnt);
			container.setContent(info.getService());
			container.setVisibility(View.VISIBLE);
			TextView hotelDes = (TextView) contentView
					.findViewById(R.id.detail_hotel_des);
			// The description text is always set, but it is only made visible when the hotel has a
			// description.
			hotelDes.setText(String.format(
					getString(R.string.detail_hotel_des_formatter),
					info.getDesp()));
			if (info.getDesp() != null) {
				hotelDes.setVisibility(View.VISIBLE);
			}
			// A positive average score shows the score block with the four grade averages; zero or
			// below hides it.
			if (info.getSum_avg() > 0) {
				contentView.findViewById(R.id.info_score_cnt).setVisibility(
						View.VISIBLE);
				TextView sumScore = (TextView) contentView
						.findViewById(R.id.info_hotel_sum_score);
				sumScore.setText(info.getSum_avg() + "");
				ScoreView scoreView = (ScoreView) contentView
						.findViewById(R.id.info_score_view);
				scoreView.setScore(info.getClean_grade_avg(),
						info.getService_grade_avg(),
						info.getShower_grade_avg(), info.getSleep_grade_avg());
			} else {
				contentView.findViewById(R.id.info_score_cnt).setVisibility(
						View.GONE);
			}

			ViewGroup infoCnt = (ViewGroup) contentView
					.findViewById(R.id.detail_cnt);
			// Old rows are removed first, so repeated loads of the tab do not stack duplicate info
			// and comment rows.
			infoCnt.removeAllViews();
			infoCnt.setVisibility(View.VISIBLE);
			TextView proView = (TextView) inflater.inflate(
					R.layout.item_hotel_info, null, false);
			String res;
			// Missing or empty hotel messages show a fixed placeholder text instead of a blank.
			if (info.getHotel_msg() == null || info.getHotel_msg().length==0) {
				res = "无";
			} else {
				res = makeHotelMsgText(info.getHotel_msg());
			}
			String formatter = getString(R.string.detail_hotel_prom_formatter);
			proView.setText(String.format(formatter, res));
			infoCnt.addView(proView);
			TextView msgView = (TextView) inflater.inflate(
					R.layout.item_hotel_info, null, false);
			String messageFmt = getString(R.string.detail_hotel_msg_formatter);
			msgView.setText(String.format(messageFmt, info.getAddress(),
					info.getTel()));
			// The address and phone row is added only when the message array is non-null.
			if (info.getHotel_msg() != null) {
				infoCnt.addView(msgView);
			}
			ViewGroup cnt = (ViewGroup) inflater.inflate(
					R.layout.include_hotel_common_cnt, null, false);
			Comment[] commons = info.getComments();
			if (commons == null) {
				commons = new Comment[0];
			}
			// Sorts the comments newest first by creation date before the rows are built.
			Arrays.sort(commons, new DateComparator());
			for (Comment c : commons) {
				View commonView = inflater.inflate(R.layout.item_hotel_common,
						null, false);
				TextView content = (TextView) commonView
						.findViewById(R.id.common_content);
				TextView score = (TextView) commonView
						.findViewById(R.id.common_score);
				TextView user = (TextView) commonView
						.findViewById(R.id.common_user);
				TextView replay = (TextView) commonView
						.findViewById(R.id.common_replay);
				TextView date = (TextView) commonView
						.findViewById(R.id.common_date);

				content.setText(c.getContent());
				score.setText(String.format(
						getString(R.string.common_scroe_formatter),
						c.getGrade()));
				user.setText(String.format(
						getString(R.string.common_user_formatter),
						c.getUser()));
				// A reply line is shown only when the reply is neither null nor empty.
				if (c.getReply() != null && !c.getReply().equals("")) {
					replay.setVisibility(View.VISIBLE);
					replay.setText(String.format(
							getString(R.string.common_replay_formatter),
							c.getReply()));
				} else {
					replay.setVisibility(View.GONE);
				}
				// Shows the first ten characters of the creation time, the yyyy-MM-dd part that
				// DateComparator also parses.
				date.setText(c.getCreated_at().substring(0, 10));
				cnt.addView(commonView);
			}
			infoCnt.addView(cnt);
		} else {
			((AQuery) aQuery
					.id(contentView.findViewById(R.id.detail_hotel_photo)))
					.image(0);
			((AQuery) aQuery
					.id(contentView.findViewById(R.id.detail_hotel_photo)))
					.clicked(null);
			// Without info the map moves to 0,0, and its controls and tap handler are turned off.
			mapView.setLocation(0.0, 0.0);
			mapView.setController(false);
			mapView.setOnClickListener(null);

			((AQuery) aQuery.id(contentView
					.findViewById(R.id.detail_hotel_addr))).text("");
			contentView.findViewById(R.id.detail_icon_cnt).setVisibility(
					View.INVISIBLE);
			contentView.findViewById(R.id.detail_hotel_des).setVisibility(
					View.INVISIBLE);
			contentView.findViewById(R.id.detail_cnt).setVisibility(
					View.INVISIBLE);
		}
		contentView.findViewById(R.id.detail_share_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Sharing needs info that has an address; otherwise a toast reports that
						// there is no data.
						if (info != null && info.getAddress() != null) {
							shareChoiceDialog.setShareContet(info);
							shareChoiceDialog.show();
						} else {
							toast.setText(getString(R.string.detail_share_no_date));
							toast.show();
						}
					}
				});
	}

	/**
	 * Builds one block per message, each starting with two newlines and a tab. For example, name
	 * "Parking" with content "Free" adds "\n\n\tParking:Free".
	 */
	private String makeHotelMsgText(HotelInfo.HotelMsg[] hotel_msg) {
		StringBuilder sb = new StringBuilder();
		for (HotelInfo.HotelMsg info : hotel_msg) {
			sb.append("\n\n").append("\t").append(info.getName()).append(":")
					.append(info.getContent());
		}
		return sb.toString();
	}

	/**
	 * Shows the room section only on the room-order tab and loads that tab's data; detailType
	 * records the choice for onResume.
	 */
	private void setupCurrentView() {
		contentView.findViewById(R.id.room_order_include).setVisibility(
				View.GONE);
		if (radioGroup.getCheckedRadioButtonId() == R.id.detail_radio_room_order) {
			detailType = 0;
			contentView.findViewById(R.id.room_order_include).setVisibility(
					View.VISIBLE);
			getRooms();
		} else {
			detailType = 1;
			contentView.findViewById(R.id.room_order_include).setVisibility(
					View.GONE);
			getInfo();
		}
	}

	/**
	 * Builds today as an MDate with delta 0 and one day. Promotion mode uses it both for the date
	 * shown and for the date of the locally built price.
	 */
	private MDate getToday() {
		MDate date = new MDate();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		date.setDate(c);
		date.setDelt(0);
		date.setDays(1);
		return date;
	}
	
	/**
	 * Promotion rooms are requested with the current dates and no user token, while normal rooms
	 * use the room date and the user's token.
	 */
	private void getRooms(){
		progressDialog.setMessage(getString(R.string.progress_loading_api));
		progressDialog.show();
		String token = PreferenceManager.getUserToken();
		if (isPromotion) {
			serviceAccessor.getPromotionRoom(PreferenceManager.getCurrentDates(), hotelCode, roomCallBack);
		} else {
			serviceAccessor.getHotelRooms(hotelCode, PreferenceManager.getRoomDate(), token, roomCallBack);
		}
	}

	/**
	 * Shows the progress dialog first; infoCallBack dismisses it.
	 */
	private void getInfo() {
		progressDialog.setMessage(getString(R.string.progress_loading_api));
		progressDialog.show();
		serviceAccessor.getHotelInfo(hotelCode, infoCallBack);
	}

	/**
	 * Orders comments by created_at with later dates first, comparing only the yyyy-MM-dd part.
	 */
	private class DateComparator implements Comparator<Comment> {
		/**
		 * Each comparator holds its own format instance. parse reads the leading date and ignores
		 * any trailing time text.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		public int compare(Comment arg0, Comment arg1) {
			int result = 0;
			try {
				Long time0 = format.parse(arg0.getCreated_at()).getTime();
				Long time1 = format.parse(arg1.getCreated_at()).getTime();
				// Comparing time1 with time0 reverses the natural order, so a later comment sorts
				// first.
				result = time1.compareTo(time0);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}

	}
	
	
}
