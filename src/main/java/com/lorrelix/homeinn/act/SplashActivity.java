/*
 * Runs the startup sequence. It loads the city list, the logged-in user's info and the landing
 * image data, requests a location fix when none is stored, and then routes to the first-run
 * introduction or to the main screen. A Handler drives the timing. MSG_CHANGE waits while a needed
 * city list is still unsaved, then shows the landing image for WAIT_TIME. The next MSG_CHANGE sets
 * isStart, schedules CHECK_UPDATE and starts the next activity. Network results arrive in AQuery
 * callbacks that parse JSON with Gson and store the data through PreferenceManager. If the user
 * returns to this screen after routing, onResume finishes it.
 */
package com.lorrelix.homeinn.act;

import com.lorrelix.homeinn.activity.MainActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jpush.android.api.InstrumentedActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.CityResult;
import com.lorrelix.homeinn.server.data.LandingResult;
import com.lorrelix.homeinn.server.data.UpdateCheckResult;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class SplashActivity extends InstrumentedActivity {

	/**
	 * Handler message codes: MSG_CHANGE advances the splash sequence, and CHECK_UPDATE asks the
	 * server for version information.
	 */
	private static final int MSG_CHANGE = 0x00000100;

	private static final int CHECK_UPDATE = 0x00000200;

	private static final int WAIT_TIME = 3000;

	private AQuery aQuery;
	/**
	 * Set once routing to the next screen has happened; onResume then finishes this activity, and
	 * onPause no longer removes MSG_CHANGE.
	 */
	private boolean isStart = false;
	private LocationClient locationClient = null;

	/**
	 * Starts true and is cleared only after a city list is saved, so the handler keeps polling
	 * while needInitialCity is set.
	 */
	private boolean citySave = true;
	/**
	 * False until the landing image step has run once; the next MSG_CHANGE after that moves on to
	 * the next screen.
	 */
	private boolean landingShow = false;

	private boolean needInitialCity = false;
	private boolean needInitialUser = false;

	private AlertDialog initialFailedAlert;

	private AjaxCallback<String> updateCallBack = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("update url = " + url + " json = " + json);
			if (json != null) {
				Gson parser = new Gson();
				UpdateCheckResult result = parser.fromJson(json,
						UpdateCheckResult.class);
				// A must flag stores the download url and marks the update as forced. Otherwise an
				// update is flagged only when the server version string differs from the stored
				// app version. A missing version object or an unchanged version clears the status,
				// while a non-zero result code or a null body leaves the stored status as it was.
				if (result.getResult_code() == 0) {
					if (result.getVersion() != null) {
						if (result.getVersion().isMust()) {
							// 强制升级
							PreferenceManager.saveUpdateUrl(result.getVersion()
									.getUrl());
							PreferenceManager.saveUpdateStatus(true, true);
						} else if (!PreferenceManager.getAppVersion().equals(
								result.getVersion().getVersion())) {
							// 非强制升级
							PreferenceManager.saveUpdateUrl(result.getVersion()
									.getUrl());
							PreferenceManager.saveUpdateStatus(true, false);
						} else {
							// 不升级
							PreferenceManager.saveUpdateStatus(false, false);
						}
					}else {
						PreferenceManager.saveUpdateStatus(false, false);
					}
				}
			}
		}

	};

	private AjaxCallback<String> cityCallBack = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("city call back url " + url + "  json  " + json);
			// A null body or a result other than "ok" shows the retry dialog, which cannot be
			// cancelled. The splash sequence keeps polling meanwhile because citySave stays true.
			if (json == null) {
				initialFailedAlert.show();
			} else {
				Gson parser = new Gson();
				CityResult result = parser.fromJson(json, CityResult.class);
				if (result.getResult().equals("ok")) {
					PreferenceManager.saveCityList(result);
					SplashActivity.this.citySave = false;
				} else {
					initialFailedAlert.show();
				}
			}
		}

	};

	private AjaxCallback<String> landCallBack = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			System.out.println("land call back url " + url + "  json  " + json);
			if (json != null) {
				Gson parser = new Gson();
				LandingResult result = parser
						.fromJson(json, LandingResult.class);
				// The stored landing data is overwritten only by a zero result code with a
				// non-null landing object.
				if (result.getResult_code() == 0) {
					if (result.getLanding() != null)
						PreferenceManager.saveLanding(result.getLanding());
				}
			}
		}

	};

	private AjaxCallback<String> userCallBack = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("user call back url " + url + "  json  " + json);
			if (json != null) {
				Gson parser = new Gson();
				User user = parser.fromJson(json, User.class);
				if (user.getResult().equals("ok")) {
					PreferenceManager.saveUser(user);
				}
			}
		}

	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHANGE) {

				// Single & on two booleans gives the same result as &&. With needInitialCity set
				// and no city list saved yet, the check repeats every 1000 ms.
				if (needInitialCity & citySave) {
					mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 1000);
				} else {
					if (landingShow) {
						// Set before the next activity starts, so the following onPause leaves
						// MSG_CHANGE queued and the next onResume finishes this screen.
						isStart = true;
						mHandler.sendEmptyMessageDelayed(CHECK_UPDATE, 1000);

						if (PreferenceManager.isFirstStart()) {
							PreferenceManager.setFirstStart();
							Intent intent = new Intent(SplashActivity.this,
									StartShowActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(intent);
						}

					} else {
						Bitmap landPic = aQuery
								.getCachedImage(PreferenceManager.getLandUrl());
						// A cached bitmap shows at once. Otherwise the view stays hidden while
						// AQuery fetches the url, and the screen still advances after WAIT_TIME
						// whether or not the download has finished.
						if (landPic != null) {
							aQuery.id(R.id.imgLanding).image(landPic);
							aQuery.id(R.id.imgLanding).visibility(View.VISIBLE);
						} else {
							aQuery.id(R.id.imgLanding).visibility(View.INVISIBLE);
							aQuery.id(R.id.imgLanding).image(
									PreferenceManager.getLandUrl(), false, true);
						}
						landingShow = true;
						mHandler.sendEmptyMessageDelayed(MSG_CHANGE, WAIT_TIME);
					}
				}
			}
			if (msg.what == CHECK_UPDATE) {
				((HomeInnApplication) getApplication()).getAccessor()
				.checkUpdate(updateCallBack);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The loading text appears only on first start.
		if (PreferenceManager.isFirstStart()) {
			findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.loading_text).setVisibility(View.GONE);
		}

		initialFailedAlert = new AlertDialog.Builder(this)
				.setTitle(R.string.text_warning)
				.setMessage(R.string.alert_app_initial_failed)
				.setNegativeButton(R.string.text_close,
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SplashActivity.this.finish();
							}
						})
				.setPositiveButton(R.string.text_retry,
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((HomeInnApplication) getApplication())
										.getAccessor().getCityList(
												cityCallBack);
							}
						}).setCancelable(false).create();

		// A city list must be fetched before leaving the splash only when none is stored yet.
		if (!PreferenceManager.hasCityList()) {
			needInitialCity = true;
		}

		if (PreferenceManager.getLoginStatus()) {
			needInitialUser = true;
		}

		locationClient = new LocationClient(getApplicationContext());
		locationClient.setAK("YOUR_BAIDU_LBS_API_KEY");
		locationClient.registerLocationListener(locationListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setAddrType("all");
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(999);
		option.disableCache(true);// 禁止启用缓存定位
		option.setPoiNumber(5); // 最多返回POI个数
		option.setPoiDistance(1000); // 方圆1000米
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息

		// The listener stops the client after its first location callback, so scanning ends after
		// one result.
		locationClient.setLocOption(option);

		aQuery = new AQuery(this);

		if (((HomeInnApplication) getApplication()).getLocation() == null) {
			reqLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (needInitialCity) {
			((HomeInnApplication) getApplication()).getAccessor()
					.getCityList(cityCallBack);
		}
		if (needInitialUser) {
			((HomeInnApplication) getApplicationContext()).getAccessor()
					.getUserInfo(PreferenceManager.getUserToken(), userCallBack);
		}

		((HomeInnApplication) getApplicationContext()).getAccessor()
				.checkLanding(landCallBack);

		// The first MSG_CHANGE fires 2000 ms after resume. With no city wait, the image step then
		// adds WAIT_TIME, so the next screen opens about 2000 + 3000 = 5000 ms later.
		if (!isStart)
			mHandler.sendEmptyMessageDelayed(MSG_CHANGE, 2000);
		else
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Removing MSG_CHANGE pauses the sequence while the screen is in the background. The next
		// onResume restarts it, and landingShow keeps its value, so a landing step already shown
		// is not repeated.
		if (!isStart)
			mHandler.removeMessages(MSG_CHANGE);
	}

	private void reqLocation() {
		locationClient.start();
		locationClient.requestLocation();
	}

	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only a fix that has a city name is stored in the application; the client is stopped
			// in either case.
			if (location != null) {
				if (location.getCity() != null) {
					((HomeInnApplication) getApplication())
							.setLocation(location);
				}
			}
			locationClient.stop();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	};

}
