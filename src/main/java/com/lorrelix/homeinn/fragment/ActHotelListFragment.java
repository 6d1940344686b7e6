/*
 * Shows the hotels of one promotion event for a chosen city, either as a paged list that loads
 * more when pulled up or as markers on a map, switched by the activity's right top-bar button.
 * onAttach reads the city name from the application and the event code and event city codes from
 * the activity intent; onCreate builds the city, date, progress and no-city dialogs; onCreateView
 * binds the views and either requests page 0 or warns that the city is not part of the event.
 * Every request goes through getHotels to one shared AjaxCallback, which replaces currentHotel on
 * page 0 or appends to it on later pages and rolls page back when a later page fails or is empty.
 * The fields page, currentHotel, currentType, lat, lng and needchange are shared by all of these
 * listeners.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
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
import com.lorrelix.homeinn.adapter.HotelItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.db.City;
import com.lorrelix.homeinn.db.CityDataOperater;
import com.lorrelix.homeinn.dialog.CityChoiceDialog;
import com.lorrelix.homeinn.dialog.DateChoiceDialog;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.data.HotelListResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;
import com.lorrelix.homeinn.view.DateShowerView;
import com.lorrelix.homeinn.view.HomeInnMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to an activity whose application is HomeInnApplication and whose own layout
 * holds btn_right, top_title, btn_left and btn_back, because onAttach and setupTopBar look these
 * up on the activity and cast without checks.
 */
public class ActHotelListFragment extends Fragment {

    public static final String TAG                    = "ActHotelListFragment";
    /**
     * These two values are only compared for equality against currentType.
     */
    public static final int    CONTENT_TYPE_LIST      = 2236417;
    public static final int    CONTENT_TYPE_MAP       = 2236418;

    private String             cityName;                                                   // 城市
    /**
     * Null when the intent has no event_cities extra; hasCity searches it and onCreate turns it
     * into the city choices.
     */
    private String             cityCodes;                                                  // 活动参与城市
    private String             eventCode;

    /**
     * Decides whether the callback, addMoreData and the toggle draw into the list or onto the map.
     */
    private int                currentType            = CONTENT_TYPE_LIST;                 // 当前显示的是列表还是地图

    /**
     * Zero-based page index sent as a string. Load-more handlers increment it before requesting,
     * and the callback decrements it when that page fails or is empty, so it ends at the last page
     * actually appended. Setting it to 0 makes the next response replace the data instead of
     * appending.
     */
    private int                page                   = 0;

    //控件
    private View               locationBtn;                                                // 定位
    private ImageButton        rightBtn;                                                   // 列表和地图的切换

    private PullToRefreshListView hotelList;                                                  // 酒店列表
    private HotelItemAdapter      hotelItemAdapter;

    private DateShowerView     dateShow;                                                   // 日期显示

    private HomeInnMapView     hotelMap;                                                   // 地图酒店列表

    private ProgressDialog progressDialog;                 // 等待框
    private Toast          toast;                          // 提示

    /**
     * Fallback map center: set from the selected city in onCreateView and from a newly chosen
     * city, and overwritten by the first hotel in setupMapView.
     */
    double lat = 0;                                        // 纬度
    double lng = 0;                                        // 经度

    private DateChoiceDialog dateChoiceDialog; // 日期选择
    private CityChoiceDialog cityChoiceDialog; // 城市选择
    private AlertDialog      nocityAlerter;    // 提示无此城市
    private ServiceAccessor  accessor;         // 网络
    private City             city;             // 城市
    private CityDataOperater cityDataOperater; // 城市帮助类

    /**
     * Null until the first page-0 response is parsed; after that addMoreData grows its hotel
     * array, so it holds every page loaded so far and both views are redrawn from it on toggle.
     */
    private HotelListResult currentHotel;                        // 当前的酒店列表


    /** 设置酒店列表 **/
    private void setupListView(Hotel[] data) {
        // Re-shows the list after setupMapView hid it; the adapter always receives the whole
        // accumulated array, not only the newest page.
        hotelList.setVisibility(View.VISIBLE);
        hotelItemAdapter.setData(data, 34603009);
    }

    /** 设置地图上的酒店列表 **/
    private void setupMapView(Hotel[] data) {
        // Within this class only setupListView and setupMapView change the list's visibility; the
        // map view itself is never shown or hidden here.
        hotelList.setVisibility(View.GONE);

        // With an empty array lat and lng keep their earlier values, for example the chosen city's
        // coordinates, so the map is still centered on the city.
        if (data.length > 0) {
            lat = data[0].getLat();
            lng = data[0].getLng();
        }

        // 设置地图的中心坐标
        hotelMap.setLoactionData(lat, lng);
        hotelMap.setHotels(data, false);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        /** 初始化显示类型、活动城市和活动参数 **/
        currentType = CONTENT_TYPE_LIST;

        // The event city stored in the application takes priority over the generally selected
        // city; if both are null, cityName keeps its previous value.
        if (((HomeInnApplication)activity.getApplication()).getActCity() != null)
            cityName = ((HomeInnApplication)activity.getApplication()).getActCity().getCity_name();
        else if (((HomeInnApplication)activity.getApplication()).getSelCity() != null)
            cityName = ((HomeInnApplication)activity.getApplication()).getSelCity().getCity_name();

        // Both extras are null when the launching intent does not carry them.
        cityCodes = activity.getIntent().getStringExtra("event_cities");
        eventCode = activity.getIntent().getStringExtra("event_code");

        // Looked up on the activity, because the fragment's own view does not exist yet during
        // onAttach.
        rightBtn = (ImageButton) activity.findViewById(R.id.btn_right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open marker popup is closed before the view changes.
                hotelMap.closePopup();
                if (currentType == CONTENT_TYPE_LIST) {
                    // 显示地图
                    currentType = CONTENT_TYPE_MAP;
                    rightBtn.setImageResource(R.drawable.top_btn_icon_list);
                    // Switching only redraws hotels already loaded; no request is sent.
                    setupMapView(currentHotel == null ? new Hotel[] {} : currentHotel
                            .getHotels());
                    // Also calls setLocation with the same point setupMapView used: the first
                    // loaded hotel, or lat and lng when nothing is loaded.
                    if (currentHotel != null && currentHotel.getHotels().length != 0) {
                        hotelMap.setLocation(currentHotel.getHotels()[0].getLat(),
                                             currentHotel.getHotels()[0].getLng());
                    } else {
                        hotelMap.setLocation(lat, lng);
                    }
                } else {
                    // 显示列表
                    currentType = CONTENT_TYPE_LIST;
                    rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
                    setupListView(currentHotel == null ? new Hotel[] {} : currentHotel
                            .getHotels());
                }

            }
        });

    }

    // 追加下一页的酒店数据
    private void addMoreData(Hotel[] data) {
        // The new array is old length plus page length, with old hotels first; for example 20
        // loaded plus 10 arriving gives 30, the new ones at indexes 20 to 29. currentHotel is
        // non-null here because getHotels forces page 0 while it is null, and only pages above 0
        // reach this method.
        Hotel[] newData = new Hotel[currentHotel.getHotels().length + data.length];

        System.arraycopy(currentHotel.getHotels(), 0, newData, 0,
                         currentHotel.getHotels().length);
        System.arraycopy(data, 0, newData, currentHotel.getHotels().length, data.length);

        // The whole merged array is redrawn in whichever mode is current.
        currentHotel.setHotels(newData);
        if (currentType == CONTENT_TYPE_LIST)
            setupListView(currentHotel.getHotels());
        else
            setupMapView(currentHotel.getHotels());
    }
    
    /**
     * Filled by parseCities and read once in onCreate; it is never cleared, so another parseCities
     * call would append further letters.
     */
    private List<String> sideText=new ArrayList<String>();
    //按拼音首字母插入分组标题，并记录侧边栏字母
    private City[] parseCities(City[] cities) {
        //解析城市列表
        List<City> result = new ArrayList<City>();
        // Starts with no letter, so the first city always opens a group.
        String ch = "";
        
        for (City c : cities) {
        	// A header row is inserted whenever the first pinyin letter differs from the previous
        	// city's, so the input must already be sorted by pinyin or a letter appears as several
        	// headers and side entries. For pinyin beijing, baoding, chengdu the result is B,
        	// beijing, baoding, C, chengdu, with sideText B, C. The header is a new City carrying
        	// the upper-case letter as its name and type 3.
        	if(!c.getCity_pinyin().substring(0,1).equals(ch)){
        		ch = c.getCity_pinyin().substring(0,1);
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

    // 加载当前页的活动酒店数据
    private void getHotels(boolean isShowProgress) {
        // Pull-up loads pass false, since the list shows its own refresh indicator.
        if (isShowProgress) progressDialog.show();
        // Without a loaded first page, the first page is requested again.
        if (currentHotel == null) page = 0;
        // The callback chooses between replacing and appending from the value of page when the
        // response arrives, not from the page string sent here.
        accessor.getActHotels(eventCode, city,
                              PreferenceManager.getActDate(), page + "", callback);
    }

    // 判断活动城市是否有此城市
    private boolean hasCity() {
        // The code is looked up in the local city table for the current cityName; as the test is a
        // plain substring search, code 12 would also match inside a string holding 123.
        String code = cityDataOperater.getCityCode(cityName);
        // Checks whether the city's code appears anywhere inside the event's city-code string.
        // Without event cities, no city matches.
        return cityCodes != null && cityCodes.contains(code);
    }
    
    /**
     * Handles every hotel response. Page 0 counts as success when result equals ok, while later
     * pages test result_code 0 instead.
     */
    private AjaxCallback<String> callback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            System.out.println("act hotel call back url = " + url + " json = " + json);
            // Whatever the outcome, the progress dialog, the pull-up flag and the pull indicator
            // are reset first, so pulling up works again after any response.
            progressDialog.dismiss();
            isPullToRefresh = false;

            hotelList.onRefreshComplete();
            Gson parser = new Gson();
            if(page == 0){
                if (json == null) {
                    // 服务器无数据返回，走网络访问失败的流程
                    toast.setText(R.string.api_called_failed);
                    toast.show();
                    if (currentType == CONTENT_TYPE_LIST)
                        setupListView(new Hotel[] {});
                    else
                        setupMapView(new Hotel[] {});
                } else {
                    // currentHotel becomes non-null here, which lets getHotels send page numbers
                    // above 0 from now on.
                    currentHotel = parser.fromJson(json,
                        				HotelListResult.class);
                    if (currentHotel.getResult().equals("ok")) {
                        if (currentType == CONTENT_TYPE_LIST)
                            setupListView(currentHotel.getHotels());
                        else
                            setupMapView(currentHotel.getHotels());
                    } else {
                        if (currentType == CONTENT_TYPE_LIST)
                            setupListView(new Hotel[] {});
                        else
                            setupMapView(new Hotel[] {});

                        // The server's result text itself is shown as the message.
                        toast.setText(currentHotel.getResult());
                        toast.show();
                    }
                }
            }else{
                if (json == null) {
                    // 服务器无数据返回，走网络访问失败的流程
                    toast.setText(R.string.api_called_failed);
                    toast.show();
                    // Rolls back the increment made by the pull-up or add-more handler; for
                    // example a failed page 3 leaves page at 2, so the next load asks for page 3
                    // again.
                    --page;
                } else {
                    HotelListResult data = parser.fromJson(json,
                            HotelListResult.class);
                    // Only result_code 0 with at least one hotel is appended; every other answer
                    // undoes the page increment.
                    if(data.getResult_code() == 0){
                        if (data.getHotels().length > 0) {
                            addMoreData(data.getHotels());
                        } else {
                            // 无更多了，恢复页数, 提示
                            toast.setText(R.string.hotel_no_more_des);
                            toast.show();
                            --page;
                        }
                    }else{
                        toast.setText(R.string.api_called_failed);
                        toast.show();
                        --page;
                    }
                }
            }
        }
    };

    /**
     * Set in onRefresh and cleared by every callback; while it is true further pull-up events are
     * ignored, so at most one pull-up page is requested at a time. The add-more button does not
     * check it.
     */
    private boolean isPullToRefresh = false;                                          // 是否是由上拉刷新触发的加载事件

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after onAttach, so cityName and cityCodes are already set here.
        cityDataOperater = new CityDataOperater(getActivity());
        accessor = ((HomeInnApplication)getActivity().getApplication()).getAccessor();

        // city is the object sent with every request and checked against the device location.
        city = cityDataOperater.getCity(cityName);
        // Without event cities the dialog receives an empty array, so it offers no cities and no
        // side letters.
        City[] sortCity=new City[0];
        if(cityCodes!=null){
        	sortCity = cityDataOperater.parsePromitionCity(cityCodes);
        }
        cityChoiceDialog = new CityChoiceDialog(getActivity(), parseCities(sortCity));
        //设置右侧边栏
        cityChoiceDialog.setSiderTexts(sideText.toArray(new String[sideText.size()]));
        
        cityChoiceDialog.setSearchWidgetSupport(false);
        cityChoiceDialog.setCanceledOnTouchOutside(true);
        // needchange is shared with the date dialog: showing sets it, cancelling clears it, and
        // the dismiss handler acts only while it is still true. Cancelling a dialog also dismisses
        // it, so a cancel reaches the dismiss handler with needchange false and nothing is
        // reloaded.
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
                // Storing the choice as the application's event city makes later onAttach calls
                // start from it; page 0 makes the response replace the current hotels.
                if (needchange && cityChoiceDialog.getSelCity()!=null) {
                    city = cityChoiceDialog.getSelCity();
                    ((HomeInnApplication)getActivity().getApplication()).setActCity(city);
                    cityName = city.getCity_name();

                    lat = city.getLat();
                    lng = city.getLng();

                    page = 0;

                    BDLocation loc = ((HomeInnApplication)getActivity().getApplication())
                            .getLocation();
                    // The location button is shown only when Utils reports the device location as
                    // lying in the chosen city.
                    if (Utils.isLoacationCity(loc, city))
                         locationBtn.setVisibility(View.VISIBLE);
                    else
                         locationBtn.setVisibility(View.GONE);

                    // setupTopBar refreshes the title with the new cityName.
                    getHotels(true);
                    setupTopBar();
                }
            }
        });

        // Shown when the current city is not in the event: the button wired as positive leaves the
        // screen through onBackPressed, the negative one opens the city dialog, whose dismiss then
        // loads hotels.
        nocityAlerter = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_warning)
                .setMessage(R.string.alert_act_no_city_des)
                .setPositiveButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                }).setNegativeButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cityChoiceDialog.show();
                    }
                }).create();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable by the user, so only the callback's dismiss closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_loading_api));

        dateChoiceDialog = new DateChoiceDialog(getActivity());
        dateChoiceDialog.setCanceledOnTouchOutside(true);
        dateChoiceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                needchange = true;
                // The dialog is reset to the stored date both when shown and when cancelled, so an
                // abandoned selection is not kept.
                dateChoiceDialog.setDateStatus(PreferenceManager.getActDate());
            }
        });
        dateChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                needchange = false;
                dateChoiceDialog.setDateStatus(PreferenceManager.getActDate());
            }
        });
        dateChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal after a show without a cancel, and only when isDateChange
                // reports the picked range as different from the stored one, stores the dates and
                // reloads from page 0.
                if (needchange
                        && PreferenceManager.isDateChange(PreferenceManager.getActDate(),
                                                          dateChoiceDialog.getDelta(),
                                                          dateChoiceDialog.getSelDays())) {

                    PreferenceManager.setDates(PreferenceManager.getActDate(),
                                               dateChoiceDialog.getDelta(),
                                               dateChoiceDialog.getSelDays());

                    dateShow.setDate(PreferenceManager.getActDate());
                    page = 0;
                    getHotels(true);
                }
            }
        });

        // One Toast is reused for every message through setText.
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_promotion_hotel, container,
                                            false);

        hotelList = (PullToRefreshListView) contentView.findViewById(R.id.hotel_list);
        // Only pulling up at the end of the list triggers onRefresh, which loads the next page.
        hotelList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        hotelItemAdapter = new HotelItemAdapter(getActivity());
        hotelItemAdapter.noDateType(0);
        hotelItemAdapter.setNearByShow(false);
        hotelList.getRefreshableView().setAdapter(hotelItemAdapter);
        hotelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Click positions include the ListView's header rows; with one header, position 3
                // maps to adapter item 2.
                Hotel selHotel = hotelItemAdapter
                        .getItem(position
                                - ((ListView) hotelList.getRefreshableView())
                                        .getHeaderViewsCount());
                if (selHotel != null) {
                    // Carries the same extras as the map popup handler, opening
                    // HotelOperateActivity for the tapped hotel.
                    Intent intent = new Intent(getActivity(),
                            HotelOperateActivity.class);
                    intent.putExtra("operate_type", 196610);
                    intent.putExtra("hotel_code",
                                    selHotel.getHotel_code());
                    intent.putExtra("hotel_name", selHotel.getName());
                    intent.putExtra("hotel_phone", selHotel.getTel());
                    intent.putExtra("hotel_address", selHotel.getAddress());
                    intent.putExtra("date_from", 2);
                    intent.putExtra("is_promotion", false);
                    getActivity().startActivity(intent);
                }

            }
        });
        hotelList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isPullToRefresh) {
                    isPullToRefresh = true;
                    page += 1;
                    getHotels(false);
                }
            }
        });

        // Increments page without checking isPullToRefresh; the modal progress dialog it shows
        // blocks further taps until the response arrives.
        final View addMoreBtn = contentView.findViewById(R.id.map_add_btn);
        addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page += 1;
                getHotels(true);
            }
        });

        dateShow = (DateShowerView) contentView.findViewById(R.id.date_show);
        dateShow.setDate(PreferenceManager.getActDate());
        dateShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dateChoiceDialog.show();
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
                intent.putExtra("date_from", 2);
                intent.putExtra("is_promotion", false);
                hotelMap.closePopup();
                getActivity().startActivity(intent);
            }
        });
        hotelMap.setLongClicked(false);

        locationBtn = contentView.findViewById(R.id.map_location_btn);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BDLocation loc = ((HomeInnApplication)getActivity().getApplication())
                        .getLocation();
                // Without a location fix the button does nothing.
                if (loc != null) {
                    hotelMap.setLocation(loc.getLatitude(), loc.getLongitude());
                    hotelMap.setLocationPoint(loc.getLatitude(), loc.getLongitude());
                }
            }
        });

        BDLocation loc = ((HomeInnApplication)getActivity().getApplication())
                .getLocation();
        if (loc != null)
            hotelMap.setLocationPoint(loc.getLatitude(), loc.getLongitude());

        // loc may still be null here; it is passed to Utils as it is.
        if (Utils.isLoacationCity(loc, city))
            locationBtn.setVisibility(View.VISIBLE);
        else
            locationBtn.setVisibility(View.GONE);

        // lat and lng start at the generally selected city, which must be non-null here, even
        // though cityName may come from the event city.
        City selCity = ((HomeInnApplication)getActivity().getApplication()).getSelCity();
        lat = selCity.getLat();
        lng = selCity.getLng();

        // When the city is not part of the event nothing is loaded until the user picks a city
        // from the dialog.
        if (!hasCity()) {
            nocityAlerter.show();
        } else {
            getHotels(true);
        }

        return contentView;
    }

    /**
     * Set by both dialogs' show listeners, cleared by their cancel listeners and read by their
     * dismiss listeners.
     */
    private boolean needchange = false;

    @Override
    public void onResume() {
        super.onResume();
        // The top bar belongs to the activity, so its title, buttons and toggle icon are reapplied
        // on every resume.
        setupTopBar();
        dateShow.setDate(PreferenceManager.getActDate());
        dateChoiceDialog.setDateStatus(PreferenceManager.getActDate());

        // When resetDates reports true, the stored date was changed, so both date views are
        // updated again and page 0 is reloaded.
        if (PreferenceManager.resetDates(PreferenceManager.getActDate())) {
            dateShow.setDate(PreferenceManager.getActDate());
            dateChoiceDialog.setDateStatus(PreferenceManager.getActDate());
            page = 0;
            getHotels(true);
        }

        // The map view receives the fragment's resume, pause and destroy events itself.
        hotelMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions from the map view are printed and swallowed so the fragment's own pause and
        // view teardown still complete.
        try {
            hotelMap.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            hotelMap.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Spanned getTitleSpan() {
        // Everything from character index 5 to the end is drawn at 0.65 size; for a 12-character
        // title, characters 5 to 11 shrink. The formatted text must be at least 5 characters long
        // for setSpan to accept the range.
        String res = String.format(getString(R.string.promotion_title), cityName);

        Spannable titleSpan = new SpannableString(res);
        titleSpan.setSpan(new RelativeSizeSpan(0.65f), 5, res.length(),
                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return titleSpan;
    }

    private void setupTopBar() {

        // 设置城市选择的弹出
        TextView topTitle = (TextView) getActivity().findViewById(R.id.top_title);
        topTitle.setText(getTitleSpan());
        // The down arrow sits at the right of the title, and tapping the title opens the city
        // dialog.
        topTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_dark,
                                                         0);
        topTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityChoiceDialog.show();
            }
        });
        // The left button is hidden and the back button is shown; back closes any map popup before
        // leaving.
        getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.btn_back).setOnClickListener(
                                                                     new View.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(
                                                                                 View v) {
                                                                             hotelMap.closePopup();
                                                                             getActivity()
                                                                                     .onBackPressed();
                                                                         }
                                                                     });

        // The icon shows the mode a tap switches to, matching the toggle in onAttach: the list
        // icon while the map is shown.
        if (currentType == CONTENT_TYPE_LIST) {
            rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
        } else {
            rightBtn.setImageResource(R.drawable.top_btn_icon_list);
        }
    }
}
