/*
 * Wraps each endpoint of a hotel-booking backend as one method that builds a URL from the
 * configured base address plus a path constant, then hands it to the shared AQuery instance with
 * the caller's AjaxCallback<String>. Read-style calls fill the positional %n$s placeholders of a
 * path template with String.format and use the no-params ajax overload, which AQuery issues as a
 * GET. Write-style calls put named form fields into a HashMap and use the params overload, which
 * AQuery sends as a POST. Responses arrive asynchronously as raw strings through the callback;
 * nothing here parses or caches them. The constructor must run first, because it fixes the base
 * URL and the request timeout used by every later call.
 */
package com.lorrelix.homeinn.server.manager;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceAccessor {
	/**
	 * Bound to the Context given to the constructor; every request in this class is dispatched
	 * through this one instance.
	 */
	private AQuery aQuery;
	
	// Read from the api_base_url setting, as ApiFactory does.
	private final String targetURI;
	
	/**
	 * Endpoint paths are relative and have no leading slash, and each method appends one directly
	 * to targetURI, so the base value itself has to end with the separator.
	 */
	public static final String LANDING_IMAGE = "api/landings";
	
	public static final String USER_LOGIN_API ="api/user/login";
	
	public static final String SIGN_UP_API = "api/user/register";
	
	/**
	 * Templates use indexed specifiers such as %1$s, so each String.format call must pass its
	 * arguments in index order; an unused trailing argument is ignored, and a missing one throws
	 * MissingFormatArgumentException.
	 */
	public static final String USER_INFO_API = "api/user/info?auth_token=%1$s";
	
	/**
	 * Eight positional values: an encoded region, a city code, the two stay dates, the latitude
	 * and longitude strings, the brand, and the page, which fills %8$s.
	 */
	public static final String REGION_SEARCH_API = "api/hotel/region?region=%1$s&city=%2$s&start_date=%3$s&end_date=%4$s&lat=%5$s&lng=%6$s&brand=%7$s&page=%8$s";
	
	public static final String CITY_SEARCH_API = "api/hotel/city?city=%1$s&start_date=%2$s&end_date=%3$s&lat=%4$s&lng=%5$s&brand=%6$s&page=%7$s";
	
	public static final String LANDMARK_SEARCH_API = "api/hotel/landmark?landmark=%1$s&city=%2$s&start_date=%3$s&end_date=%4$s&lat=%5$s&lng=%6$s&brand=%7$s&page=%8$s";
	
	public static final String CITY_LIST_API = "api/hotel/city_list";
	
	public static final String HOTEL_ROOM_API = "api/hotel/room_detail?hotel_code=%1$s&start_date=%2$s&end_date=%3$s&auth_token=%4$s";
	
	/**
	 * Only the hotel code and token are placeholders; the start and end dates are sent empty on
	 * every request built from this template.
	 */
	public static final String HOTEL_INFO_API= "api/hotel/info_detail?hotel_code=%1$s&start_date=&end_date=&auth_token=%2$s";
	
	public static final String ROOM_PRICE_API = "api/hotel/daily_price?hotel_code=%1$s&room_type=%2$s&start_date=%3$s&end_date=%4$s&auth_token=%5$s";
	
	public static final String ORDER_ROOM_API ="api/order/new";
	
	public static final String EVENTS_API = "api/hotel/all_activities";
	
	public static final String FAVORITE_GET_API = "api/collection/all?auth_token=%1$s";
	
	public static final String FAVORITE_ADD_API = "api/collection/new";
	
	public static final String FAVORITE_DEL_API = "api/collection/destroy";
	
	public static final String USER_ORDER_API = "api/order/all?auth_token=%1$s&kind=%2$s&page=%3$s";
	
	public static final String USER_CONTACT_API = "api/contact/all?auth_token=%1$s";
	
	public static final String USER_CONTACT_ADD_API = "api/contact/new";
	
	public static final String USER_CONTACT_DEL_API = "api/contact/destroy";
	
	public static final String USER_CHANGE_PWD_API = "api/user/change_password";
	
	public static final String EVENT_HOTEL_API ="api/hotel/city_activities?activity=%1$s&city=%2$s&start_date=%3$s&end_date=%4$s&lat=%5$s&lng=%6$s&page=%7$s";
	
	public static final String PROMOTION_CITY_API ="api/hotel/promotion_city_list";
	
	public static final String PROMOTION_HOTEL_API ="api/hotel/promotion?city=%1$s&start_date=%2$s&end_date=%3$s&lat=%4$s&lng=%5$s&page=%6$s&brand=%7$s";
	
	public static final String CHECK_PHONE_API ="api/user/check_phone?phone=%1$s";
	
	public static final String GET_REG_CODE="api/user/get_register_code";
	
	public static final String VALID_REG_CODE = "api/user/valid_register_code?phone=%1$s&code=%2$s";
	
	public static final String UPDATE_USER_CODE_API = "api/user/update_ctf";
	
	public static final String GET_SPLASH_API = "api/splashes";
	
	public static final String SEND_FEEDBACK_API = "api/user/feedback";
	
	public static final String PAY_IN_HOME_API = "api/order/pay_balance";
	
	public static final String LOGIN_ADS_API = "api/posters";
	
	public static final String EVENT_GET_API = "api/hotel/activity?activity=%1$s";
	
	public static final String ORDER_CANCEL_API = "api/order/cancel";
	
	public static final String GET_REST_PWD_CODE = "api/user/get_reset_password_code";
	
	public static final String REST_PWD_API = "api/user/reset_password";
	
	public static final String PROMOTION_ROOM_API = "api/hotel/promotion_room_detail?start_date=%1$s&end_date=%2$s&hotel_code=%3$s";
	
	public static final String CHECK_CANCEL_API = "api/order/check_cancel?order_code=%1$s&hotel_code=%2$s";
	
	/**
	 * Has no placeholders, so it is used as-is with a fixed os query value.
	 */
	public static final String CHECK_UPDATE_API = "api/latest_v2?os=Android";
	
	public static final String USER_BALANCE_API ="api/user/balance?auth_token=%1$s";
	
	public static final String CHECK_ORDER_STATUS="api/order/query?order_code=%1$s&hotel_code=%2$s";
	
	/**
	 * Needs a valid Context: it is used to create the AQuery instance and to read the base URL
	 * resource.
	 */
	public ServiceAccessor(Context mContext) {
		aQuery = new AQuery(mContext);
		// Reading through the application context ties the string lookup to the app rather than to
		// the particular caller, which may be an Activity.
		targetURI = mContext.getApplicationContext().getString(R.string.api_base_url);
		// setTimeout is static on AjaxCallback, so this 20000 ms (20 second) limit is a class-wide
		// default, and every newly constructed accessor sets it again to the same value.
		AjaxCallback.setTimeout(20000);
	}
	
	/**
	 * Form-encodes one query value so that it cannot break the surrounding query string; only the
	 * region, landmark, phone and code values pass through it.
	 */
	private static String encodeParam(String value){
		// String.valueOf turns a null argument into the literal text "null", so a null value is
		// encoded and sent as that text instead of throwing.
		String text = String.valueOf(value);
		try {
			// Uses form encoding, so for example "West Lake" becomes "West+Lake" and "a&b" becomes
			// "a%26b".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this fallback, which returns
			// the text unencoded, is not expected to run.
			return text;
		}
	}
	
	/* get current landing scheme
	 * */
	public void checkLanding(AjaxCallback<String> callback){
		String targetUrl = targetURI+LANDING_IMAGE;
		// The overload without a params map makes this a GET request.
		aQuery.ajax(targetUrl, String.class, callback);
	}
	
	/* get user info
	 * */
	public void getUserInfo(String token,AjaxCallback<String> callback){
		String apiFormater = targetURI+USER_INFO_API;
		// The token is inserted as given, without encodeParam; a null token appears in the URL as
		// "null".
		String url = String.format(apiFormater, token);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* get hotel list
	 * */
	public void getHotelList(String cityName,MDate dates,double lat,double lng,String brand,String page,AjaxCallback<String> callback){
		String apiFormatter = targetURI+CITY_SEARCH_API;
		System.out.println("to get city code name is = "+cityName);
		// The city name is turned into a code through PreferenceManager before formatting,
		// Double.toString renders coordinates such as 31.23 as "31.23", and brand and page are
		// inserted without encoding.
		String url = String.format(apiFormatter, PreferenceManager.getCityCode(cityName),Utils.getFirstDate(dates),Utils.getEndDate(dates),Double.toString(lat),Double.toString(lng),brand,page);
		aQuery.ajax(url, String.class,callback);
	}
	/*	get hotel list by region code
	 * */
	public void getRegionHotelList(String region,String cityName,MDate dates,double lat,double lng,String brand,String page,AjaxCallback<String> callback){
		String apiFormatter = targetURI+REGION_SEARCH_API;
		// Only the region value is encoded; the rest of the arguments are built exactly as in
		// getHotelList.
		String url = String.format(apiFormatter,encodeParam(region), PreferenceManager.getCityCode(cityName),Utils.getFirstDate(dates),Utils.getEndDate(dates),Double.toString(lat),Double.toString(lng),brand,page);
		aQuery.ajax(url, String.class,callback);
	}
	
	/* get hotel list by landmark name
	 * */
	public void getLandmarkHotelList(String landmark,String cityName,MDate dates,double lat,double lng,String brand,String page,AjaxCallback<String> callback){
		String apiFormatter = targetURI+LANDMARK_SEARCH_API;
		// Same argument layout as getRegionHotelList, with the encoded landmark in the first slot.
		String url = String.format(apiFormatter,encodeParam(landmark), PreferenceManager.getCityCode(cityName),Utils.getFirstDate(dates),Utils.getEndDate(dates),Double.toString(lat),Double.toString(lng),brand,page);
		aQuery.ajax(url, String.class,callback);
	}
	
	/*	send a login request to server
	 * 	id - login phone
	 * 	pwd - password string
	 * */
	public void login(String id,String pwd,AjaxCallback<String> callback){
		String postUrl = targetURI+USER_LOGIN_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("phone", id);
		params.put("password", pwd);
		// Passing the map selects the POST overload, so the phone and password travel as form
		// fields in the request body rather than in the URL.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	
	/* a register method
	 * id - user name, pwd- password, tel - phone number, sex - sex, code - reg code
	 * */
	public void signUp(String id,String tel,String code,String sex,String pwd,AjaxCallback<String> callback){
		String postUrl = targetURI+SIGN_UP_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("name", id);
		params.put("phone", tel);
		params.put("sex", sex);
		params.put("code", code);
		params.put("password", pwd);
		// The parameter order differs from the field names: id fills "name" and tel fills "phone",
		// so callers must match by position in the signature.
		aQuery.ajax(postUrl, params ,String.class, callback);
	}
	
	/* get city list
	 * */
	public void getCityList(AjaxCallback<String> callback){
		aQuery.ajax(targetURI + CITY_LIST_API, String.class, callback);
	}
	
	/* get hotel room
	 * hotelCode - current hotel code
	 * date - the live date
	 * token - user auth token
	 * */
	public void getHotelRooms(String hotelCode,MDate date,String token,AjaxCallback<String> callback){
		String apiFormat = targetURI + HOTEL_ROOM_API;
		// Without this replacement, String.format would write a null token as "null"; with it, a
		// null token yields "auth_token=" with an empty value.
		if(token == null){
			token = "";
		}
		String url = String.format(apiFormat, hotelCode,Utils.getFirstDate(date),Utils.getEndDate(date),token);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* get hotel info
	 * hotelCode - current hotel code
	 * */
	public void getHotelInfo(String hotelCode,AjaxCallback<String> callback){
		String apiFormat = targetURI + HOTEL_INFO_API;
		// The empty string fills the auth_token slot, so this request never carries a user token.
		String url = String.format(apiFormat, hotelCode,"");
		aQuery.ajax(url, String.class, callback);	
	}
	
	/* get the room price by code and type
	 * code - hotel code
	 * roomType - room type
	 * dates  - live date
	 * */
	public void getRoomPrices(String code,String roomType,MDate dates,AjaxCallback<String> callback){
		String apiFormat = targetURI + ROOM_PRICE_API;
		// Unlike getHotelRooms, the token is not a parameter but is read from PreferenceManager at
		// call time.
		String url = String.format(apiFormat, code,roomType,Utils.getFirstDate(dates),Utils.getEndDate(dates),PreferenceManager.getUserToken());
		aQuery.ajax(url, String.class, callback);
	}
	
	/* commit a order
	 * */
	public void commitOrder(Map<String,Object> params,AjaxCallback<String> callback){
		String postUrl = targetURI + ORDER_ROOM_API;
		// The caller builds the whole form map; this method adds no fields of its own.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get events list
	 * */
	public void getEvents(AjaxCallback<String> callback){
		String postUrl = targetURI + EVENTS_API;
		aQuery.ajax(postUrl, String.class, callback);
	}
	/*	add hotel to favorites
	 * auth_token, hotel_code
	 * */
	public void addFavorite(String userToken,String hotelCode,AjaxCallback<String> callback){
		String postUrl = targetURI + FAVORITE_ADD_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", userToken);
		params.put("hotel_code", hotelCode);
		// The favorite is keyed by the token and hotel code, which are the same two fields
		// delFavoriteHotels sends.
		aQuery.ajax(postUrl, params,String.class, callback);
	}
	/* get all favorite hotels
	 * */
	public void getFavoriteHotels(String token,AjaxCallback<String> callback){
		String urlFormatter = targetURI + FAVORITE_GET_API;
		String url = String.format(urlFormatter, token);
		// Token inserted unencoded, as in the other GET calls that take one.
		aQuery.ajax(url, String.class, callback);
	}
	/* del a hotel from favorites
	 * */
	public void delFavoriteHotels(String token,String hotelCode,AjaxCallback<String> callback){
		String postUrl = targetURI + FAVORITE_DEL_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", token);
		params.put("hotel_code", hotelCode);
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get user orders
	 * */
	public void getUserOrder(String token,String type,String page,AjaxCallback<String> callback){
		String urlFormatter = targetURI + USER_ORDER_API;
		// The type argument fills the kind query parameter, and page is passed through as text.
		String url = String.format(urlFormatter, token,type,page);
		aQuery.ajax(url, String.class, callback);
	}
	/*	change user password
	 * */
	public void changePwd(Map<String,Object> params,AjaxCallback<String> callback){
		String postUrl = targetURI + USER_CHANGE_PWD_API;
		// As with commitOrder, the caller supplies every form field, including any token.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get user all contacts 
	 * */
	public void getContact(String token, AjaxCallback<String> callback){
		String urlFormatter = targetURI+USER_CONTACT_API;
		String url = String.format(urlFormatter, token);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* add a user contact
	 * 
	 * */
	public void addContact(String userToken,String name,String phone,AjaxCallback<String> callback){
		String postUrl = targetURI + USER_CONTACT_ADD_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", userToken);
		params.put("name", name);
		params.put("phone", phone);
		// Sends the contact's name and phone together with the owner's token.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	
	/*	delete user contact
	 * 
	 * */
	public void delContact(String userToken,String phone,AjaxCallback<String> callback){
		String postUrl = targetURI + USER_CONTACT_DEL_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", userToken);
		params.put("phone", phone);
		// A contact is identified for deletion by its phone number and the owner's token alone; no
		// name is sent.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get act hotel list
	 * */
	public void getActHotels(String actCode,City city,MDate dates,String page,AjaxCallback<String> callback){
		String urlFormatter = targetURI + EVENT_HOTEL_API;
		// City must not be null; its code and coordinates fill slots two, five and six, and %s
		// formats the coordinates with their own toString.
		String url = String.format(urlFormatter, actCode,city.getCity_code(),Utils.getFirstDate(dates),Utils.getEndDate(dates),city.getLat(),city.getLng(),page);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* get promotion cities method*/
	public void getPromotionCities(AjaxCallback<String> callback){
		String url = targetURI + PROMOTION_CITY_API;
		aQuery.ajax(url, String.class, callback);
	}
	
	/* get promotion hotels of a city for tonight
	 * */
	public void getPromotion(City city,String lat,String lng,String page,String brand,AjaxCallback<String> callback){
		String urlFormatter = targetURI+ PROMOTION_HOTEL_API;
		// Builds a stay window from the current moment instead of taking an MDate from the caller.
		MDate m = new MDate();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		m.setDate(c);
		// Together with the day count of 1 set below, this fixes the window passed to
		// Utils.getFirstDate and Utils.getEndDate, so every request uses the same relative dates.
		m.setDelt(0);
		m.setDays(1);
		// Unlike getActHotels, the coordinates come from the lat and lng string parameters, while
		// the City supplies only its code.
		String url = String.format(urlFormatter,city.getCity_code(),Utils.getFirstDate(m),Utils.getEndDate(m),lat,lng,page,brand);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* check a user phone
	 * */
	public void checkPhone(String phone,AjaxCallback<String> callback){
		String urlFormatter = targetURI+CHECK_PHONE_API;
		// The phone is encoded, so characters such as a leading "+" are sent as "%2B" rather than
		// read by the server as a space.
		String url = String.format(urlFormatter, encodeParam(phone));
		aQuery.ajax(url, String.class, callback);
	}
	
	/* get registration code
	 * phone - tel number
	 * */
	public void getRegCode(String phone,AjaxCallback<String> callback){
		String postUrl = targetURI+GET_REG_CODE;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("phone", phone);
		// Requests a registration code by POST; the code is later checked with validCode against
		// the same phone.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	
	/* get reset password code
	 * 
	 * */
	public void getRestCode(String phone,String name,AjaxCallback<String> callback){
		String postUrl = targetURI+GET_REST_PWD_CODE;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("phone", phone);
		params.put("name", name);
		// Sends both the phone and the account name to request a reset code; resetPwd then submits
		// that code.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	
	/* check the reg code
	 * phone - phone nuber
	 * code - reg code
	 * */
	public void validCode(String phone,String code,AjaxCallback<String> callback){
		String urlFormatter = targetURI+VALID_REG_CODE;
		// Both values are encoded before being placed into the phone and code slots.
		String url = String.format(urlFormatter, encodeParam(phone),encodeParam(code));
		aQuery.ajax(url, String.class, callback);
	}
	
	/* update user code
	 * token - auth token
	 * code - new code
	 * */
	public void updateUserCode(String token,String code,AjaxCallback<String> callback){
		String postUrl = targetURI+UPDATE_USER_CODE_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", token);
		// The certificate type is fixed to "ID", so this method only ever submits that type
		// together with the given code.
		params.put("ctf_type", "ID");
		params.put("ctf_code", code);
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get splash image
	 * */
	public void getSplash(AjaxCallback<String> callback){
		String url = targetURI+GET_SPLASH_API;
		aQuery.ajax(url, String.class, callback);
	}
	/* send user feed back
	 * 
	 * */
	public void sendFeedback(String text,AjaxCallback<String> callback){
		String postUrl = targetURI+SEND_FEEDBACK_API;
		Map<String, Object> params = new HashMap<String,Object>();
		// The token is read from PreferenceManager at send time, not passed by the caller.
		params.put("auth_token", PreferenceManager.getUserToken());
		params.put("content", text);
		// The same fixed "android" client tag is also sent by homeInnPay and cancelOrder.
		params.put("client_info", "android");
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* check version update
	 * */
	public void checkUpdate(AjaxCallback<String> callback){
		String url = targetURI +CHECK_UPDATE_API;
		aQuery.ajax(url, String.class, callback);
	}
	/* use account balance to pay the order
	 * 
	 * */
	public void homeInnPay(String order_code,String token,String amount,String hotelCode,String pwd,AjaxCallback<String> callback){
		String postUrl = targetURI+PAY_IN_HOME_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", token);
		params.put("order_code", order_code);
		params.put("amount", amount);
		params.put("trans_pass", pwd);
		params.put("hotel_code", hotelCode);
		params.put("client_info", "android");
		// The order code, amount, hotel code and transaction password all go in the POST body;
		// amount is passed as text exactly as given.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/*	get login picture */
	public void getLoginPic(AjaxCallback<String> callback){
		String url = targetURI +LOGIN_ADS_API;
		aQuery.ajax(url, String.class, callback);
	}
	/* get event detail by event code
	 * eventCode - the event code
	 * */
	public void getEventDetail(String eventCode,AjaxCallback<String> callback){
		String urlFormatter = targetURI+EVENT_GET_API;
		// The event code fills the single activity placeholder without encoding.
		String url = String.format(urlFormatter, eventCode);
		aQuery.ajax(url, String.class, callback);
	}
	/* cancel a order
	 * */
	public void cancelOrder(String token,String orderCode,String hotelCode,AjaxCallback<String> callback){
		String postUrl = targetURI+ORDER_CANCEL_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("auth_token", token);
		params.put("order_code", orderCode);
		params.put("hotel_code", hotelCode);
		params.put("client_info", "android");
		// Cancels by POST using the token, order code and hotel code; checkOrderCancel queries the
		// same order and hotel codes by GET.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/*	restore a password
	 * tel - phone number
	 * code - sms code
	 * pwd - password
	 * */
	public void resetPwd(String tel,String code,String pwd,AjaxCallback<String> callback){
		String postUrl = targetURI+REST_PWD_API;
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("phone", tel);
		params.put("code", code);
		params.put("password", pwd);
		// The code is the one issued by getRestCode for the same phone.
		aQuery.ajax(postUrl, params, String.class, callback);
	}
	/* get promotion room info for a certain hotel and the specific date
	 * */
	public void getPromotionRoom(MDate mDate,String hotelCode,AjaxCallback<String> callback){
		String urlFormatter = targetURI+PROMOTION_ROOM_API;
		// The dates come first and the hotel code last, matching the placeholder order of
		// PROMOTION_ROOM_API.
		String url = String.format(urlFormatter, Utils.getFirstDate(mDate),Utils.getEndDate(mDate),hotelCode);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* check order can cancel
	 * */
	public void checkOrderCancel(String orderCode,String hotelCode,AjaxCallback<String> callback){
		String urlFormatter = targetURI+CHECK_CANCEL_API;
		// Fills order_code and then hotel_code, in argument order.
		String url = String.format(urlFormatter,orderCode,hotelCode);
		aQuery.ajax(url, String.class, callback);
	}
	/* get user balance
	 * */
	public void getUserBalance(String token,AjaxCallback<String> callback){
		String urlFormatter = targetURI+USER_BALANCE_API;
		// The balance lookup sends only the token, unencoded, in the query string.
		String url = String.format(urlFormatter,token);
		aQuery.ajax(url, String.class, callback);
	}
	
	/* to check a order status by order code
	 * */
	public void checkOrderStatus(String hotelCode,String orderCode,AjaxCallback<String> callback){
		String urlFormatter = targetURI + CHECK_ORDER_STATUS;
		String url = String.format(urlFormatter, hotelCode,orderCode);
		aQuery.ajax(url, String.class, callback);
	}
	
}
