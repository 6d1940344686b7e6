/*
 * Shows a timed hotel promotion. It first asks the server whether a promotion exists and when it
 * starts, then either counts down to the start or loads the promotion cities and the discounted
 * hotels for the chosen city. promoCallBack chooses between two views. One is the countdown view
 * (setNotStartView), driven by handler ticks that ask again when time runs out. The other is the
 * running view (setStartView), which requests cities through citiesCallBack. The city dialog,
 * filter dialog and paging controls then send hotel requests whose replies land in hotelCallBack.
 * Shared fields such as page, currentBrand, sortType, city and the request coordinates form every
 * request, and promotionStatus tells setupTopBar which top-bar layout to show.
 */
package com.lorrelix.homeinn.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.HotelOperateActivity;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.adapter.PromotionItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.db.CityDataOperater;
import com.lorrelix.homeinn.dialog.CityChoiceDialog;
import com.lorrelix.homeinn.dialog.FilterDialog;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.data.PromotionCityResult;
import com.lorrelix.homeinn.server.data.PromotionResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;
import com.lorrelix.homeinn.view.HomeInnMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PromotionFragment extends Fragment {

	public static final String TAG = "PromotionFragment";
	private ServiceAccessor accessor;
	private TextView tipText;
	
	private CityDataOperater cityDataOperater;
	private TextView topTitle;
	private AlertDialog nocityAlerter;
	private AlertDialog failedAlerter;
	private CityChoiceDialog cityChoiceDialog;
	private ProgressDialog progressDialog;

	private String cityName;

	private City city;

	/**
	 * Index letters for the city dialog's side bar, filled by parseCities in the order its
	 * headings are inserted.
	 */
	private List<String> sideText = new ArrayList<String>();
	private FilterDialog filterDialog;
	/**
	 * Shared by the city and filter dialogs: set when either is shown and cleared on cancel, so a
	 * dismiss applies the choices only when the dialog closed without being cancelled.
	 */
	private boolean needchange = false;
	private View orderBtn;
	private AlertDialog noHotelAlert;
	private AlertDialog networkAlert;
	private PullToRefreshListView hotelList;
	/**
	 * Hotels of every page loaded so far for the current query, before the price filter;
	 * addMoreData appends later pages to it.
	 */
	private PromotionResult promotionResult;
	private PromotionItemAdapter promotionItemAdapter;
	private Toast toast;
	private HomeInnMapView hotelMap;
	/**
	 * Map centre, set in setupMapView; separate from locationLat and locationLng, which are sent
	 * with each request.
	 */
	private double lat;
	private double lng;
	/**
	 * Codes of the cities that have the promotion; null until citiesCallBack succeeds.
	 */
	private String[] cityCodes;
	private View promotionCnt;
	private View notStartCnt;
	private TextView probTip;
	private TextView timeText;
	/**
	 * Coordinates sent to the server: the device position where it applies, otherwise the chosen
	 * city's own coordinates.
	 */
	private double locationLat;
	private double locationLng;
	private boolean isSearchByBrand = false;
	private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	private Button dateText;

	public static final int CONTENT_TYPE_LIST = 2236417;
	public static final int CONTENT_TYPE_MAP = 2236418;
	/**
	 * Which of the list or map view shows the results; the top-right button flips it.
	 */
	private int currentType = CONTENT_TYPE_LIST;
	private View notStartRetry;
	/**
	 * Zero-based page of hotels. Page 0 replaces the results, higher pages append, and a failed or
	 * empty higher page is stepped back by one.
	 */
	private int page = 0;
	/**
	 * -1 until the first status reply, 0 while the promotion has not started or failed to load,
	 * and 1 once it is running.
	 */
	private int promotionStatus = -1;
	private int sortType = 34603009;
	public static final int TICK_WHAT = 74565;
	private static final int delay = 1000;
	/**
	 * Milliseconds left until the start; Long.MIN_VALUE means no countdown has been set, and both
	 * the handler and the notify checkbox then do nothing.
	 */
	private long deltaTime = Long.MIN_VALUE;
	private String currentBrand = "all";
	/**
	 * Device time when the status request was sent, used to take the request's round trip off the
	 * countdown.
	 */
	private long callStart;
	/**
	 * Lets only one pull-to-refresh page request run at a time; hotelCallBack clears it.
	 */
	private boolean isPullToRefresh = false;
	private View locationBtn;
	// counts down to the promotion start once per second, then reloads the promotion
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick takes one second off. For example, 2,500 ms becomes 1,500 and re-arms,
			// then 500 and re-arms. The next tick sees 500 ≤ 1,000, stops, and asks the server for
			// the status again so promoCallBack can switch to the running view.
			if (deltaTime != Long.MIN_VALUE) {
				if (deltaTime > delay) {
					deltaTime -= delay;
					timeText.setText(makeTimeText(deltaTime));
					handler.sendEmptyMessageDelayed(TICK_WHAT, delay);
				} else {
					removeMessages(TICK_WHAT);
					progressDialog.show();
					accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, promoCallBack);
				}
			}
		}
		
	};
	
	private AjaxCallback<String> promoCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("promotion time call back url = " + url + " json = " + json);
			// A null body means the request failed, so the view falls back to the not-started
			// layout with the retry button.
			if (json == null) {
				progressDialog.dismiss();
				failedAlerter.show();
				tipText.setVisibility(View.GONE);
				probTip.setVisibility(View.VISIBLE);
				probTip.setText(R.string.promotion_net_problem);
				promotionCnt.setVisibility(View.GONE);
				setNotStartView(-1, -1);
			} else {
				Gson parser = new Gson();
				PromotionResult promotionResult = parser.fromJson(json, PromotionResult.class);
				
				if (promotionResult.getResult_code() == 0) {
					if (promotionResult.isHas_promotion()) {
						// The start is today at start_hour on the device clock, with minutes,
						// seconds and milliseconds cleared.
						int hour = promotionResult.getStart_hour();
						Calendar startTime = Calendar.getInstance();
						startTime.setTime(new Date());
						startTime.set(Calendar.HOUR_OF_DAY, hour);
						startTime.set(Calendar.MINUTE, 0);
						startTime.set(Calendar.SECOND, 0);
						startTime.set(Calendar.MILLISECOND, 0);
						long startTimel = startTime.getTime().getTime();
						long currentTime = promotionResult.getCurrent_time();
						
						// Remaining time is measured against the server's current_time, not the
						// device clock, minus the time the request took. Example: start 10:00:00,
						// server reports 09:58:00, reply 500 ms after callStart gives 120,000 −
						// 500 = 119,500 ms.
						deltaTime = startTimel - currentTime - (System.currentTimeMillis() - callStart);
						// A positive remainder shows the countdown; zero or less means the
						// promotion has begun.
						if (deltaTime > 0) {
							progressDialog.dismiss();
							tipText.setVisibility(View.VISIBLE);
							probTip.setVisibility(View.GONE);
							// The start alarm is set only when the user has turned on the notify
							// option.
							if (PreferenceManager.getPromotionNotify()) {
								Utils.setUpAlarm(getActivity().getApplicationContext(), deltaTime);
							}
							// setNotStartView resets deltaTime to startTime minus currentTime, so
							// the round-trip adjustment above reaches only the alarm.
							setNotStartView(startTimel, currentTime);
						} else {
							setStartView();
						}
					} else {
						// No promotion at all: a closed message replaces the countdown text.
						progressDialog.dismiss();
						tipText.setVisibility(View.GONE);
						probTip.setVisibility(View.VISIBLE);
						probTip.setText(R.string.promotion_close);
						timeText.setVisibility(View.GONE);
					}
				} else {
					// A non-zero result code is shown the same way as a failed request.
					progressDialog.dismiss();
					failedAlerter.show();
					tipText.setVisibility(View.GONE);
					probTip.setVisibility(View.VISIBLE);
					probTip.setText(R.string.promotion_net_problem);
					promotionCnt.setVisibility(View.GONE);
					setNotStartView(-1, -1);
				}
			}
		}

		
	};
	
	/**
	 * Switches to the running-promotion layout, stops the countdown ticks and requests the city
	 * list; citiesCallBack then goes on to load hotels.
	 */
	private void setStartView() {
		promotionStatus = 1;
		promotionItemAdapter.setModel(TICK_WHAT);
		promotionCnt.setVisibility(View.VISIBLE);
		notStartCnt.setVisibility(View.GONE);
		handler.removeMessages(TICK_WHAT);
		accessor.getPromotionCities(citiesCallBack);
	}
	
	/**
	 * Shows the not-started layout. A startTime of -1 marks a failed load: the timer is hidden and
	 * the retry button shown. Otherwise the countdown is drawn and one tick is queued, after
	 * removing any queued tick so two tick chains never run at once.
	 */
	private void setNotStartView(long startTime, long currentTime) {
		promotionStatus = 0;
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		notStartCnt.setVisibility(View.VISIBLE);
		if (startTime == -1) {
			timeText.setVisibility(View.GONE);
			notStartRetry.setVisibility(View.VISIBLE);
		} else {
			tipText.setText(R.string.promotion_early_text);
			notStartRetry.setVisibility(View.GONE);
			timeText.setVisibility(View.VISIBLE);
			promotionCnt.setVisibility(View.GONE);
			deltaTime = startTime - currentTime;
			timeText.setText(makeTimeText(deltaTime));
			handler.removeMessages(TICK_WHAT);
			handler.sendEmptyMessageDelayed(TICK_WHAT, delay);
		}
	}

	/**
	 * Builds the countdown label by putting the remaining time, formatted HH:mm:ss, into
	 * promotion_promot_des. The first 12 characters keep normal size and the rest are drawn twice
	 * as large, so the result must be at least 12 characters long. The milliseconds are formatted
	 * as a clock reading: 3,725,000 ms reads 01:02:05 when the zone has no offset, and a day or
	 * more wraps past 24 hours.
	 */
	private Spannable makeTimeText(long time) {
		formatter.setTimeZone(TimeZone.getTimeZone("US"));
		String res = String.format(getString(R.string.promotion_promot_des), formatter.format(time));
		Spannable timeSpann = new SpannableString(res);
		timeSpann.setSpan(new RelativeSizeSpan(1f), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		timeSpann.setSpan(new RelativeSizeSpan(2f), 12, res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return timeSpann;
	}

	/**
	 * Handles every hotel-page reply, and always ends the progress dialog and pull-to-refresh
	 * state first. Page 0 replaces promotionResult and redraws. Later pages are appended through
	 * addMoreData. If a later page fails or brings no priced hotels, page is stepped back so the
	 * next pull asks for the same page again.
	 */
	private AjaxCallback<String> hotelCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("promotion hotel call back url = " + url + " json = " + json);
			progressDialog.dismiss();
			hotelList.onRefreshComplete();
			isPullToRefresh = false;
			if (page == 0) {
				if (json == null) {
					promotionItemAdapter.setModel(9029);
					failedAlerter.show();
				} else {
					Gson parser = new Gson();
					promotionResult = parser.fromJson(json, PromotionResult.class);
					if (promotionResult.getResult_code() == 0) {
						// An empty filtered page 0 still falls through to the redraw below, so the
						// list or map is cleared behind the alert.
						if (checkHotels(promotionResult.getHotels()).length == 0) {
							promotionItemAdapter.setModel(9029);
							// The message depends on whether the filter dialog was last opened for
							// brands.
							if (isSearchByBrand) {
								noHotelAlert.setMessage(getString(R.string.alert_no_hotel_by_brand));
								noHotelAlert.show();
							} else {
								noHotelAlert.setMessage(getString(R.string.alert_promotion_no_hotel));
								noHotelAlert.show();
							}
						}	
						if (currentType == CONTENT_TYPE_LIST) {
							setupListView(checkHotels(promotionResult.getHotels()));
						} else {
							setupMapView(checkHotels(promotionResult.getHotels()));
						}
					} else {
						promotionItemAdapter.setModel(9029);
						failedAlerter.show();
					}
				}	
			} else {
				if (json == null) {
					failedAlerter.show();
					// Undoes the increment made before the request.
					page--;
				} else {
					Gson parser = new Gson();
					PromotionResult result = parser.fromJson(json, PromotionResult.class);
					if (result.getResult_code() == 0) {
						if (checkHotels(result.getHotels()).length == 0) {
							toast.setText(R.string.hotel_no_more_des);
							toast.show();
							page--;
						} else {
							addMoreData(result.getHotels());
						}
					} else {
						failedAlerter.show();
						page--;
					}
				}
			}
		}
	};
	/**
	 * Handles the promotion-city list. On success it stores the codes, builds the city dialog and
	 * resolves which city to query. On failure it hides the top-right toggle and shows the failure
	 * alert.
	 */
	private AjaxCallback<String> citiesCallBack = new AjaxCallback<String>() {
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("promotion city call back url = " + url + " json = " + json);
			if (json == null) {
				progressDialog.dismiss();
				getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
				failedAlerter.show();
			} else {
				Gson parser = new Gson();
				PromotionCityResult promotionCityResult = parser.fromJson(json, PromotionCityResult.class);
				if (promotionCityResult.getResult_code() == 0) {
					cityCodes = promotionCityResult.getCity_codes();
					initialCityList();
					// A promotion city kept in the application from an earlier choice becomes the
					// current city.
					if (((HomeInnApplication) getActivity().getApplication()).getPromCity() != null) {
						city = ((HomeInnApplication) getActivity().getApplication()).getPromCity();
					} else {
						// Otherwise the app's selected city is used only if its code is among the
						// promotion cities; if not, nocityAlerter offers the city dialog.
						cityName = ((HomeInnApplication) getActivity().getApplication()).getSelCity().getCity_name();
						if (!hasCity()) {
							progressDialog.dismiss();
							promotionItemAdapter.setModel(9029);
							nocityAlerter.show();
						} else {
							getHotels();
						}
					}
				} else {
					progressDialog.dismiss();
					getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
					failedAlerter.show();
				}
				// Runs after either outcome of a parsed reply, so the title reflects
				// promotionStatus and the loaded codes.
				setupTopBar();
			}
		}
	};
	// keeps only hotels that have a promotion price
	private Hotel[] checkHotels(Hotel[] hotels) {
		List<Hotel> temp = new ArrayList<Hotel>();
		for (Hotel h : hotels) {
			// A zero or negative price drops the hotel; for example, prices 0, 199, 88 keep the
			// last two in their order.
			if (h.getPromotion_price() > 0) {
				temp.add(h);
			}
		}
		return temp.toArray(new Hotel[temp.size()]);
	}
	
	/**
	 * Builds the city dialog from the promotion codes, grouped by parseCities and without a search
	 * box. A dismiss that follows a pick without cancel resets brand, sort and filter, chooses the
	 * request coordinates and reloads from page 0.
	 */
	private void initialCityList() {
		City[] sortCity = cityDataOperater.parsePromitionCity(cityCodes);
		cityChoiceDialog = new CityChoiceDialog(getActivity(), parseCities(sortCity));
		cityChoiceDialog.setSiderTexts(sideText.toArray(new String[sideText.size()]));
		cityChoiceDialog.setSearchWidgetSupport(false);
		cityChoiceDialog.setCanceledOnTouchOutside(true);
		cityChoiceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				needchange = true;
			}
		});
		cityChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				needchange = false;
			}
		});
		cityChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// An Android Dialog runs its cancel listener before its dismiss listener, so a
				// cancelled dialog reaches here with needchange false and changes nothing.
				if (needchange) {
					isSearchByBrand = false;
					page = 0;
					City tempCity = cityChoiceDialog.getSelCity();
					// A null selection skips the reset but still reloads the current city from
					// page 0 below.
					if (tempCity != null) {
						currentBrand = "all";
						sortType = 34603009;
						filterDialog.resetSort();
						filterDialog.setFilterType("all");
						
						city = cityChoiceDialog.getSelCity();
						BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
						// Inside the device's city the real position is sent and the locate button
						// shown; elsewhere the city's coordinates are sent.
						if (Utils.isLoacationCity(location, city)) {
							locationLat = location.getLatitude();
							locationLng = location.getLongitude();
							locationBtn.setVisibility(View.VISIBLE);
						} else {
							locationLat = city.getLat();
							locationLng = city.getLng();
							locationBtn.setVisibility(View.GONE);
						}
						// Clears the old city's rows before the new request returns.
						promotionItemAdapter.setData(new Hotel[0], sortType);
						((HomeInnApplication) getActivity().getApplication()).setPromCity(city);
						cityName = city.getCity_name();
					}
					getHotels();
					setupTopBar();
				}
			}
		});
	}
	
	/**
	 * Inserts a heading entry of type 3 before each run of cities that share a first pinyin
	 * letter, and records that letter in upper case in sideText. A letter that comes back after
	 * another letter gets a second heading. Example: beijing, baoding, chengdu gives B, beijing,
	 * baoding, C, chengdu, with sideText B, C.
	 */
	private City[] parseCities(City[] cities) {
		List<City> result = new ArrayList<City>();
		String ch = "";
		for (City c : cities) {
			if (!c.getCity_pinyin().substring(0, 1).equals(ch)) {
				ch = c.getCity_pinyin().substring(0, 1);
				sideText.add(ch.toUpperCase());
				City ci = new City();
				ci.setCity_name(ch.toUpperCase());
				ci.setType(3);
				result.add(ci);
			}
			result.add(c);
		}
		return result.toArray(new City[result.size()]);
	}
	
	/**
	 * Forwards the lifecycle to the map view, paired with onResume and onDestroyView.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hotelMap.onPause();
	}
	
	/**
	 * Resolves the current city (saved promotion city first, then the app's selected city) and the
	 * request coordinates. It also takes the shared ServiceAccessor and builds the dialogs the
	 * callbacks reuse. No request is made here; the first status request is made in onCreateView
	 * or onResume.
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentType = CONTENT_TYPE_LIST;
		cityDataOperater = new CityDataOperater(getActivity());
		if (((HomeInnApplication) getActivity().getApplication()).getPromCity() != null) {
			city = ((HomeInnApplication) getActivity().getApplication()).getPromCity();
			cityName = ((HomeInnApplication) getActivity().getApplication()).getPromCity().getCity_name();
		} else if (((HomeInnApplication) getActivity().getApplication()).getSelCity() != null) {
			city = ((HomeInnApplication) getActivity().getApplication()).getSelCity();
			cityName = ((HomeInnApplication) getActivity().getApplication()).getSelCity().getCity_name();
		}
		BDLocation bdLocation = ((HomeInnApplication) getActivity().getApplication()).getLocation();
		if (bdLocation != null) {
			locationLat = bdLocation.getLatitude();
			locationLng = bdLocation.getLongitude();
		} else {
			// Without a device position the city's coordinates are sent instead, which needs city
			// set by one of the branches above.
			locationLat = city.getLat();
			locationLng = city.getLng();
		}
		accessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
		// The negative button carries the yes label and opens the city dialog; the positive one
		// only closes.
		nocityAlerter = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setMessage(R.string.alert_promotion_no_city)
				.setPositiveButton(R.string.text_cancel, null)
				.setNegativeButton(R.string.text_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cityChoiceDialog.show();
					}
				})
				.create();
		failedAlerter = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setMessage(R.string.loading_failed)
				.setPositiveButton(R.string.text_yes, null)
				.create();
		noHotelAlert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.text_warning)
				.setMessage(R.string.alert_promotion_no_hotel)
				.setPositiveButton(R.string.text_cancel, null)
				.setNegativeButton(R.string.text_yes, null)
				.create();
		networkAlert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_network_problem)
				.setMessage(R.string.toast_network_problem)
				.setNegativeButton(R.string.text_yes, null)
				.create();
		// The user cannot cancel it, so it stays until a callback or a connectivity check
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_loading_api));
		filterDialog = new FilterDialog(getActivity(), '!');
		filterDialog.setSortByScore(false);
		filterDialog.setCanceledOnTouchOutside(true);
		filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				needchange = true;
			}
		});
		filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				needchange = false;
			}
		});
		// A brand choice (non-null filter type) reloads from page 0 with that brand. A sort-only
		// choice re-sorts the loaded hotels in the adapter without a request.
		filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (needchange) {
					sortType = filterDialog.getSortByType();
					String filter = filterDialog.getFilterType();
					if (filter != null) {
						currentBrand = filter;
						page = 0;
						getHotels();
					} else {
						if (promotionResult != null) {
							promotionItemAdapter.setData(promotionResult.getHotels(), sortType);
						}
					}
				}
			}
		});
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
	}
	
	/**
	 * Requests the current page for the city, coordinates and brand, with the reply handled by
	 * hotelCallBack. The progress dialog is shown only if it is not already up, since callers such
	 * as citiesCallBack reach here while it is still showing.
	 */
	private void getHotels() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		promotionItemAdapter.setModel(TICK_WHAT);
		accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, hotelCallBack);
	}

	/**
	 * Looks up the code for cityName and checks it against the text of the whole code array, such
	 * as "[0101, 0201]", so the test is a substring match on that text.
	 */
	private boolean hasCity() {
		String code = cityDataOperater.getCityCode(cityName);
		return Arrays.toString(cityCodes).contains(code);
	}
	
	/**
	 * Sets the shared top bar for the current state. While the promotion runs, the title shows the
	 * city and opens the city dialog once codes are loaded. Otherwise it shows the promotion title
	 * and hides the right button.
	 */
	private void setupTopBar() {
		final ImageButton rightBtn = (ImageButton) getActivity().findViewById(R.id.btn_right);
		if (promotionStatus == 1) {
			topTitle.setText(cityName);
			if (cityCodes != null) {
				topTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_dark, 0);
				topTitle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cityChoiceDialog.show();						
					}
				});
			} else {
				topTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				topTitle.setOnClickListener(null);
			}
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			topTitle.setText(R.string.title_promotion);
			topTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			topTitle.setOnClickListener(null);
			rightBtn.setVisibility(View.INVISIBLE);
		}
		// setOnClickListener replaces the listener from any earlier call, so repeated calls leave
		// one handler. It flips between list and map using promotionResult, or an empty array
		// before any reply.
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hotelMap.closePopup();
				if (currentType == CONTENT_TYPE_LIST) {
					currentType = CONTENT_TYPE_MAP;
					rightBtn.setImageResource(R.drawable.top_btn_icon_list);
					setupMapView(promotionResult == null ? new Hotel[0] : promotionResult.getHotels());
				} else {
					currentType = CONTENT_TYPE_LIST;
					rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
					setupListView(promotionResult == null ? new Hotel[0] : promotionResult.getHotels());
				}
			}
		});
		if (currentType == CONTENT_TYPE_LIST) {
			rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
		} else {
			rightBtn.setImageResource(R.drawable.top_btn_icon_list);
		}
		// The left button opens the sliding menu and closes any open map popup.
		getActivity().findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				if (hotelMap != null) {
					hotelMap.closePopup();
				}
			}
		});
	}
	/**
	 * Appends the new page, unfiltered, to promotionResult and redraws from the whole array
	 * filtered again. Example: 10 stored plus 8 new gives 18 entries; if 3 lack a promotion price,
	 * 15 are shown. Needs promotionResult set by a page 0 reply.
	 */
	private void addMoreData(Hotel[] hotels) {
		hotelList.onRefreshComplete();
		Hotel[] temp = new Hotel[promotionResult.getHotels().length + hotels.length];
		System.arraycopy(promotionResult.getHotels(), 0, temp, 0, promotionResult.getHotels().length);
		System.arraycopy(hotels, 0, temp, promotionResult.getHotels().length, hotels.length);
		promotionResult.setHotels(temp);
		if (currentType == CONTENT_TYPE_LIST) {
			setupListView(checkHotels(promotionResult.getHotels()));
		} else {
			setupMapView(checkHotels(promotionResult.getHotels()));
		}
	}

	/**
	 * Shows the list and sort button and passes the hotels to the adapter with the current sort
	 * type.
	 */
	private void setupListView(Hotel[] hotels) {
		notStartCnt.setVisibility(View.GONE);
		orderBtn.setVisibility(View.VISIBLE);
		hotelList.setVisibility(View.VISIBLE);
		promotionItemAdapter.setData(hotels, sortType);
	}
	
	/**
	 * Centres the map on the first hotel, or on the city when there are none; with no city either,
	 * the previous centre stays. The device marker is placed only when the located city name
	 * contains the chosen city's name.
	 */
	private void setupMapView(Hotel[] hotels) {
		notStartCnt.setVisibility(View.GONE);
		hotelList.setVisibility(View.GONE);
		orderBtn.setVisibility(View.GONE);
		if (hotels.length > 0) {
			lat = hotels[0].getLat();
			lng = hotels[0].getLng();
		} else {
			if (city != null) {
				lat = city.getLat();
				lng = city.getLng();
			}
		}
		final BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
		if (location != null && city != null && location.getCity().contains(city.getCity_name())) {
			hotelMap.setLocationPoint(location.getLatitude(), location.getLongitude());
		}
		hotelMap.setLoactionData(lat, lng);
		hotelMap.setHotels(hotels, true);
	}
	
	/**
	 * Refreshes the date button. When PreferenceManager.resetDates returns true for the stored
	 * dates, it also asks for the promotion status again with a fresh callStart, or shows the
	 * network alert when offline.
	 */
	@Override
	public void onResume() {
		super.onResume();
		hotelMap.onResume();
		setDateText();
		if (PreferenceManager.resetDates(PreferenceManager.getCurrentDates())) {
			setDateText();
			progressDialog.show();
			callStart = System.currentTimeMillis();
			if (Utils.isConnect(getActivity())) {
				accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, promoCallBack);
			} else {
				progressDialog.dismiss();
				networkAlert.show();
			}
			setupTopBar();
		}
		setupTopBar();
	};
	
	/**
	 * Inflates the layout, binds the shared top bar and the controls, and starts the first status
	 * request. Both content areas start hidden until promoCallBack picks one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.fragment_promotion, container, false);
		topTitle = (TextView) getActivity().findViewById(R.id.top_title);
		topTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		topTitle.setOnClickListener(null);
		topTitle.setText(R.string.title_promotion);
		promotionCnt = contentView.findViewById(R.id.promotion_hotel_cnt);
		notStartCnt = contentView.findViewById(R.id.not_start_cnt);
		notStartCnt.setVisibility(View.GONE);
		promotionCnt.setVisibility(View.GONE);
		
		tipText = (TextView) notStartCnt.findViewById(R.id.promotion_no_tip);
		probTip = (TextView) notStartCnt.findViewById(R.id.promotion_tip_text);
		probTip.setVisibility(View.GONE);
		timeText = (TextView) contentView.findViewById(R.id.promotion_time_text);
		dateText = (Button) contentView.findViewById(R.id.time_sel_btn);
		CheckBox checkBox = (CheckBox) notStartCnt.findViewById(R.id.promotion_promot_status);
		checkBox.setChecked(PreferenceManager.getPromotionNotify());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.setPromotionNotify(isChecked);
				if (isChecked) {
					// An alarm is set only while more than one second remains; a deltaTime still
					// at Long.MIN_VALUE also fails this test.
					if (deltaTime > delay) {
						Utils.setUpAlarm(getActivity().getApplicationContext(), deltaTime);
					}
				} else {
					Utils.cancelAlarm(getActivity().getApplicationContext());
				}
			}
		});
		notStartRetry = notStartCnt.findViewById(R.id.promotion_refresh_btn);
		notStartRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				callStart = System.currentTimeMillis();
				if (Utils.isConnect(getActivity())) {
					accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, promoCallBack);
				} else {
					progressDialog.dismiss();
					networkAlert.show();
				}
			}
		});
		promotionItemAdapter = new PromotionItemAdapter(getActivity());
		// The adapter's refresh action loads hotels when the city codes are known, or fetches the
		// codes first.
		promotionItemAdapter.setOnRefreshListener(new PromotionItemAdapter.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if (cityCodes != null && cityCodes.length > 0) {
					getHotels();
				} else {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					accessor.getPromotionCities(citiesCallBack);
				}
			}
		});
		
		hotelList = (PullToRefreshListView) contentView.findViewById(R.id.promotion_list);
		// Pulling at the end of the list loads the next page.
		hotelList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		hotelList.getRefreshableView().setAdapter(promotionItemAdapter);
		hotelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter positions exclude the list's header rows, so the header count is
				// subtracted.
				Hotel selHotel = promotionItemAdapter.getItem(position - ((ListView)hotelList.getRefreshableView()).getHeaderViewsCount());
				if (selHotel != null) {
					Intent intent = new Intent(getActivity(), HotelOperateActivity.class);
					intent.putExtra("operate_type", 196610);
					intent.putExtra("hotel_code", selHotel.getHotel_code());
					intent.putExtra("hotel_name", selHotel.getName());
					intent.putExtra("hotel_phone", selHotel.getTel());
					intent.putExtra("hotel_address", selHotel.getAddress());
					intent.putExtra("is_promotion", true);
					getActivity().startActivity(intent);
				}
			}
		});
		hotelList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isPullToRefresh) {
					isPullToRefresh = true;
					page ++;
					accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, hotelCallBack);
				}
			}
		});
		
		orderBtn = contentView.findViewById(R.id.order_by_btn);
		orderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filterDialog.switchChooser(22);
				filterDialog.setSortByDistance(Utils.isLoacationCity(((HomeInnApplication) getActivity().getApplicationContext()).getLocation(), city));
				filterDialog.setSortByScore(false);
				isSearchByBrand = false;
				filterDialog.show();
			}
		});
		contentView.findViewById(R.id.filter_by_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				filterDialog.switchChooser(11);
				isSearchByBrand = true;
				filterDialog.show();
			}
		});
		
		hotelMap = (HomeInnMapView) contentView.findViewById(R.id.map_view);
		hotelMap.setOnPopupClickListener(new HomeInnMapView.OnPopupClickListener() {
			
			@Override
			public void onPopupClick(Hotel h) {
				Intent intent = new Intent(getActivity(), HotelOperateActivity.class);
				intent.putExtra("operate_type", 196610);
				intent.putExtra("hotel_code", h.getHotel_code());
				intent.putExtra("hotel_name", h.getName());
				intent.putExtra("hotel_phone", h.getTel());
				intent.putExtra("hotel_address", h.getAddress());
				intent.putExtra("is_promotion", true);
				hotelMap.closePopup();
				getActivity().startActivity(intent);
			}
		});
		contentView.findViewById(R.id.map_add_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Loads the next page from the map view; the results append through hotelCallBack.
				page ++;
				getHotels();
			}
		});
		hotelMap.setLongClicked(false);
		locationBtn = contentView.findViewById(R.id.map_location_btn);
		locationBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
				if (location != null) {
					hotelMap.setLocation(location.getLatitude(), location.getLongitude());
					hotelMap.setLocationPoint(location.getLatitude(), location.getLongitude());
				}
			}
		});
		BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
		if (location != null) {
			hotelMap.setLocationPoint(location.getLatitude(), location.getLongitude());
		}
		// The locate button is shown only when the device is in the current city.
		if (Utils.isLoacationCity(location, city)) {
			locationBtn.setVisibility(View.VISIBLE);
		} else {
			locationBtn.setVisibility(View.GONE);
		}
		// Without a saved promotion city, a first creation asks for the status, and a recreated
		// view with a known status only restarts the countdown tick. With a saved promotion city
		// the status is set to running without a request.
		if (((HomeInnApplication) getActivity().getApplication()).getPromCity() == null) {
			if (promotionStatus == -1) {
				progressDialog.show();
				callStart = System.currentTimeMillis();
				if (Utils.isConnect(getActivity())) {
					accessor.getPromotion(city, locationLat + "", locationLng + "", page + "", currentBrand, promoCallBack);
				} else {
					progressDialog.dismiss();
					networkAlert.show();
				}
			} else {
				handler.sendEmptyMessageDelayed(TICK_WHAT, delay);
			}
		} else {
			promotionStatus = 1;
			cityName = ((HomeInnApplication) getActivity().getApplication()).getPromCity().getCity_name();
		}
		return contentView;
	};
	
	/**
	 * Stops the countdown so no tick touches the released views, and releases the map.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hotelMap.destroy();
		handler.removeMessages(TICK_WHAT);
	};
	
	/**
	 * Shows a one-night stay from today on the date button, using the Utils helpers for the first
	 * and end dates.
	 */
	private void setDateText() {
		MDate dates = new MDate();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		dates.setDelt(0);
		dates.setDays(1);
		dates.setDate(c);
		String date = String.format(getString(R.string.time_btn_formatter), Utils.getButtonFitstDate(dates),
				Utils.getButtonEndDate(dates));
		dateText.setText(date);
	}
}
