/*
 * Shows a paged list of hotels for a city, region or landmark search, and lets the user flip the
 * same results onto a map. onAttach reads the search parameters from the host activity's intent.
 * getHotelList and the pull listener request the current page, and hotelCallBack either replaces
 * currentHotel (page 0) or appends to it, then redraws the list or map that currentType selects.
 * The filter and date dialogs share the needchange flag; on dismiss they reset page to 0 and
 * refetch when their choice changes the query. Views are built in onCreateView before onResume
 * uses them, and the map view is paused, resumed and destroyed along with the fragment.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.lorrelix.homeinn.dialog.DateChoiceDialog;
import com.lorrelix.homeinn.dialog.FilterDialog;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.data.HotelListResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.MDate;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;
import com.lorrelix.homeinn.view.HomeInnMapView;

/**
 * Expects to be hosted by HotelOperateActivity, since hotel taps in both the list and the map cast
 * to it, in an activity whose layout provides top_title, btn_right and btn_back.
 */
public class SearchResultFragment extends Fragment {

    public static final String TAG = "SearchResultFragment";

    /**
     * These are the two values currentType can take; the result_type extra picks the starting one,
     * and the right title button toggles between them.
     */
    public static final int CONTENT_TYPE_LIST = 0x222001;
    public static final int CONTENT_TYPE_MAP = 0x222002;

    private String cityName;
    /**
     * Chooses which accessor call getHotelList and the pull listener make: 0 for the city-wide
     * list, 1 for a region and 2 for a landmark, both of which also send key. Nearby and
     * long-press searches force it to 0.
     */
    private int searchType;
    /**
     * The search centre sent with every request; onAttach seeds it from the intent, nearby and
     * long-press searches overwrite it, and setupMapView may move it to a hotel's coordinates.
     */
    private double lat;
    private double lng;
    private String key;
    private int currentType;
    private ServiceAccessor accessor;
    private ProgressDialog progressDialog;
    private HotelItemAdapter hotelItemAdapter;
    private PullToRefreshListView hotelList;
    /**
     * Holds the result of the last page-0 load, and addMoreData appends later pages to its hotel
     * array; it stays null until the first response body is parsed.
     */
    private HotelListResult currentHotel;
    private HomeInnMapView hotelMap;
    private FilterDialog filterDialog;
    private DateChoiceDialog dateChoiceDialog;
    /**
     * The sort order passed to the adapter with every setData call; it is replaced from
     * filterDialog whenever that dialog is dismissed with needchange set.
     */
    private int sortType = 34603009;
    /**
     * The brand filter sent with each request; only a non-null filter from filterDialog replaces
     * it.
     */
    private String currentBrand = "all";
    /**
     * The zero-based index of the page last requested. It is raised before a load-more request and
     * lowered again in hotelCallBack when that request fails or returns no hotels, so the next
     * pull asks for the same page.
     */
    private int page = 0;
    /**
     * Set by a long press on the map so the next setupMapView keeps the touched point as the
     * centre instead of moving to a hotel; setupMapView clears it after one use.
     */
    private boolean isLongClickSearch = false;
    /**
     * Stops the pull listener from sending a second next-page request before hotelCallBack clears
     * this flag.
     */
    private boolean isPulltoRefresh = false;
    private Button timeBtn;
    /**
     * Shared by both dialogs: set on show, cleared on cancel and read on dismiss, so a cancelled
     * dialog changes nothing.
     */
    private boolean needchange = false;
    private Button orderBtn;
    private ImageButton rightBtn;

    /**
     * A single toast is reused for every message, so a new text replaces the one already on
     * screen.
     */
    private Toast toast;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Missing numeric extras default to 0, so a missing search_type gives the city-wide search
        // and missing coordinates give 0,0.
        cityName = activity.getIntent().getStringExtra("operate_city");
        searchType = activity.getIntent().getIntExtra("search_type", 0);
        lat = activity.getIntent().getDoubleExtra("location_lat", 0);
        lng = activity.getIntent().getDoubleExtra("location_lng", 0);
        key = activity.getIntent().getStringExtra("key");
        currentType = activity.getIntent().getIntExtra("result_type", CONTENT_TYPE_LIST);

        accessor = ((HomeInnApplication) activity.getApplication()).getAccessor();
        // Seeds this screen's search date from the main dates; the date dialog below then changes
        // only the search date.
        PreferenceManager.copyDate(PreferenceManager.getMainDates(), PreferenceManager.getSearchDate());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user cannot dismiss the loading dialog; only hotelCallBack closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_loading_api));

        filterDialog = new FilterDialog(getActivity(), '!');
        filterDialog.setCanceledOnTouchOutside(true);

        filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                needchange = true;
            }
        });
        // A cancel clears needchange, so the dismiss that follows it applies neither a sort nor a
        // filter.
        filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                needchange = false;
            }
        });
        filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A new filter restarts paging at page 0 and refetches. With no filter only the
                // sort changed, so the cached hotels are re-sorted locally without a request.
                if (needchange) {
                    sortType = filterDialog.getSortByType();
                    String filter = filterDialog.getFilterType();
                    if (filter != null) {
                        currentBrand = filter;
                        page = 0;
                        getHotelList();
                    } else if (currentHotel != null) {
                        hotelItemAdapter.setData(currentHotel.getHotels(), sortType);
                    }
                }
            }
        });

        dateChoiceDialog = new DateChoiceDialog(getActivity());
        dateChoiceDialog.setCanceledOnTouchOutside(true);

        dateChoiceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                needchange = true;
                // Loads the stored search date into the dialog each time it opens.
                dateChoiceDialog.setDateStatus(PreferenceManager.getSearchDate());
            }
        });
        dateChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                needchange = false;
                // Puts the dialog back to the stored search date, so abandoned picks are not shown
                // the next time it opens.
                dateChoiceDialog.setDateStatus(PreferenceManager.getSearchDate());
            }
        });
        dateChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (needchange) {
                    // Refetches only when isDateChange reports a difference from the search date.
                    // The new dates go to the search date, never to the main dates.
                    if (PreferenceManager.isDateChange(PreferenceManager.getSearchDate(), dateChoiceDialog.getDelta(),
                            dateChoiceDialog.getSelDays())) {
                        PreferenceManager.setDates(PreferenceManager.getSearchDate(), dateChoiceDialog.getDelta(),
                                dateChoiceDialog.getSelDays());
                        // Updates the button label before the refetch so it matches the dates
                        // being queried.
                        setupTimeBtn(PreferenceManager.getSearchDate());
                        page = 0;
                        getHotelList();
                    }
                }
            }
        });

        // Created with empty text; every use sets the text before calling show.
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // hotelMap is assigned in onCreateView, which runs before onResume, so it is already set
        // here.
        hotelMap.onResume();
        ((TextView) getActivity().findViewById(R.id.top_title)).setText(cityName);
        // The title-bar buttons belong to the activity layout, so their listeners are attached
        // again on every resume to act on this fragment.
        rightBtn = ((ImageButton) getActivity().findViewById(R.id.btn_right));
        rightBtn.setVisibility(View.VISIBLE);
        if (currentType == CONTENT_TYPE_LIST) {
            rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
        } else {
            rightBtn.setImageResource(R.drawable.top_btn_icon_list);
        }
        // Toggling only redraws from currentHotel and sends no request; with no results yet it
        // shows an empty list or map.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hotelMap.closePopup();
                if (currentType == CONTENT_TYPE_LIST) {
                    currentType = CONTENT_TYPE_MAP;
                    rightBtn.setImageResource(R.drawable.top_btn_icon_list);
                    setupMapView(currentHotel == null ? new Hotel[0] : currentHotel.getHotels());
                } else {
                    currentType = CONTENT_TYPE_LIST;
                    rightBtn.setImageResource(R.drawable.top_btn_icon_earch);
                    setupListView(currentHotel == null ? new Hotel[0] : currentHotel.getHotels());
                }
            }
        });
        getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        setupTimeBtn(PreferenceManager.getSearchDate());
        dateChoiceDialog.setDateStatus(PreferenceManager.getSearchDate());
        // If resetDates reports a change to the stored search date, the button, the dialog and the
        // results are refreshed from page 0.
        if(PreferenceManager.resetDates(PreferenceManager.getSearchDate())){
            setupTimeBtn(PreferenceManager.getSearchDate());
            dateChoiceDialog.setDateStatus(PreferenceManager.getSearchDate());
            page = 0;
            getHotelList();
        }

        // The first resume loads page 0; later resumes redraw the cached results in the current
        // mode without a request.
        if (currentHotel == null) {
            getHotelList();
        } else {
            if (currentType == CONTENT_TYPE_LIST) {
                setupListView(currentHotel.getHotels());
            } else {
                setupMapView(currentHotel.getHotels());
            }
        }
    }

    /**
     * Sends the request for whatever page the caller has set: 0 for a fresh search, or higher to
     * load more.
     */
    private void getHotelList() {
        progressDialog.show();
        hotelItemAdapter.noDateType(0);
        switch (searchType) {
            case 0:
                // The page index is sent as a decimal string, so page 2 goes out as "2".
                accessor.getHotelList(cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                break;
            case 1:
                accessor.getRegionHotelList(key, cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                break;
            case 2:
                accessor.getLandmarkHotelList(key, cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                break;
        }
    }

    /**
     * Receives every hotel-list response, whether from getHotelList, the pull listener, retry or
     * the map add button, and uses page to decide between replacing and appending.
     */
    private AjaxCallback<String> hotelCallBack = new AjaxCallback<String>() {

        @Override
        public void callback(String url, String json, AjaxStatus status) {
            System.out.println("search hotel call back url = " + url + " json = " + json);

            Gson parser = new Gson();
            // The loading and pull indicators are closed and the pull guard is released before
            // parsing, whatever the outcome.
            progressDialog.dismiss();
            hotelList.onRefreshComplete();
            isPulltoRefresh = false;
            // A page-0 failure, either a null body or a nonzero result_code, puts the list into an
            // empty state with pulling disabled; a success turns pulling from the end back on.
            if (page == 0) {
                if (json == null) {
                    hotelItemAdapter.noDateType(1620);
                    hotelList.setMode(PullToRefreshBase.Mode.DISABLED);
                    // On failure the list view is shown with no hotels, whatever currentType is.
                    setupListView(new Hotel[0]);
                } else {
                    // currentHotel is replaced only here, so appended pages always build on a
                    // fresh page-0 result.
                    currentHotel = parser.fromJson(json, HotelListResult.class);
                    if (currentHotel.getResult_code() == 0) {
                        hotelItemAdapter.noDateType(0);
                        hotelList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        if (currentType == CONTENT_TYPE_LIST) {
                            setupListView(currentHotel.getHotels());
                        } else {
                            setupMapView(currentHotel.getHotels());
                        }
                    } else {
                        hotelItemAdapter.noDateType(1620);
                        hotelList.setMode(PullToRefreshBase.Mode.DISABLED);
                        setupListView(new Hotel[0]);
                    }
                }
            } else {

                // For later pages, a failure or an empty page undoes the increment so the next
                // pull retries the same index. For example, if page 3 returns no hotels, page goes
                // back to 2 and the no-more message appears.
                if (json == null) {
                    toast.setText(R.string.api_called_failed);
                    toast.show();
                    page--;
                } else {
                    HotelListResult hotel = parser.fromJson(json, HotelListResult.class);
                    if (hotel.getResult_code() == 0) {
                        if (hotel.getHotels().length == 0) {
                            page--;
                            toast.setText(R.string.hotel_no_more_des);
                            toast.show();
                        } else {
                            addMoreData(hotel.getHotels());
                        }
                    } else {
                        toast.setText(R.string.api_called_failed);
                        toast.show();
                        page--;
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed along with the view hierarchy; onCreateView builds a new one
        // if the view is recreated.
        hotelMap.destroy();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment itself.
        hotelMap.onPause();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_search_result, container, false);
        hotelList = (PullToRefreshListView) contentView.findViewById(R.id.hotel_item_list);
        // Pulling up at the end of the list loads the next page.
        hotelList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        hotelList.setScrollingWhileRefreshingEnabled(true);
        hotelList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulls are ignored while a next-page request is outstanding. Each accepted pull
                // raises page by one, so the first pull asks for page 1.
                if (!isPulltoRefresh) {
                    isPulltoRefresh = true;
                    page++;
                    hotelItemAdapter.noDateType(0);
                    switch (searchType) {
                        case 0:
                            accessor.getHotelList(cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                            break;
                        case 1:
                            accessor.getRegionHotelList(key, cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                            break;
                        case 2:
                            accessor.getLandmarkHotelList(key, cityName, PreferenceManager.getSearchDate(), lat, lng, currentBrand, "" + page, hotelCallBack);
                            break;
                    }
                }

            }
        });

        // The adapter exists only once onCreateView has run, and getHotelList and the dialog
        // listeners rely on that.
        hotelItemAdapter = new HotelItemAdapter(getActivity());
        hotelList.getRefreshableView().setAdapter(hotelItemAdapter);
        hotelList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header views, so the header count is subtracted to get
                // the adapter index; a null item from the adapter is ignored.
                Hotel selHotel = hotelItemAdapter.getItem(position - ((ListView) hotelList.getRefreshableView()).getHeaderViewsCount());
                if (selHotel != null) {
                    // The hotel details are written onto the activity's own intent, not a new one,
                    // before the activity switches its content.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("hotel_code", selHotel.getHotel_code());
                    intent.putExtra("hotel_name", selHotel.getName());
                    intent.putExtra("hotel_phone", selHotel.getTel());
                    intent.putExtra("hotel_address", selHotel.getAddress());
                    intent.putExtra("date_from", 1);
                    intent.putExtra("is_promotion", false);
                    ((HotelOperateActivity) getActivity()).switchContent(196610);
                }
            }
        });
        hotelItemAdapter.setOnNearbyClickListener(new HotelItemAdapter.OnNearbyClickListener() {
            @Override
            public void onNearbyClick(Hotel hotel) {
                // Restarts as a city-wide search centred on the chosen hotel, and clears the list
                // at once so old results do not show while the new ones load.
                lat = hotel.getLat();
                lng = hotel.getLng();
                searchType = 0;
                page = 0;
                hotelItemAdapter.setData(new Hotel[0], sortType);
                getHotelList();
            }
        });
        hotelItemAdapter.setOnCallListener(new HotelItemAdapter.OnCallListener() {
            @Override
            public void onCall() {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
                getActivity().startActivity(intent);
            }
        });
        hotelItemAdapter.setOnRetryListener(new HotelItemAdapter.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry repeats the request for the current page as it stands.
                getHotelList();
            }
        });

        hotelMap = (HomeInnMapView) contentView.findViewById(R.id.map_view);
        hotelMap.setOnLongLocationListener(new HomeInnMapView.OnLongLocationListener() {
            @Override
            public void onLongLocation(double touchLat, double touchLng) {
                // Works like the nearby restart but centres on the touched point;
                // isLongClickSearch keeps setupMapView from moving the centre away from it.
                isLongClickSearch = true;
                lat = touchLat;
                lng = touchLng;
                searchType = 0;
                page = 0;
                getHotelList();

            }
        });
        hotelMap.setOnPopupClickListener(new HomeInnMapView.OnPopupClickListener() {
            @Override
            public void onPopupClick(Hotel hotel) {
                // Closes the popup before leaving, so it is not open when the map is shown again.
                hotelMap.closePopup();
                Intent intent = getActivity().getIntent();
                intent.putExtra("operate_type", 196610);
                intent.putExtra("hotel_code", hotel.getHotel_code());
                intent.putExtra("hotel_name", hotel.getName());
                intent.putExtra("hotel_phone", hotel.getTel());
                intent.putExtra("hotel_address", hotel.getAddress());
                intent.putExtra("date_from", 1);
                intent.putExtra("is_promotion", false);
                ((HotelOperateActivity) getActivity()).switchContent(196610);
            }
        });

        orderBtn = (Button) contentView.findViewById(R.id.order_by_btn);
        orderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the dialog whether distance sorting applies, using Utils.isLoacationCity
                // on the current location and the selected city, then opens the sort chooser.
                filterDialog.setSortByDistance(Utils.isLoacationCity(((HomeInnApplication) getActivity().getApplicationContext()).getLocation(), ((HomeInnApplication) getActivity().getApplicationContext()).getSelCity()));
                filterDialog.switchChooser(22);
                filterDialog.show();
            }
        });
        contentView.findViewById(R.id.filter_by_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.switchChooser(11);
                filterDialog.show();
            }
        });
        // Loads the next page while the map is showing; hotelCallBack undoes the increment when
        // that page fails or comes back empty.
        View addBtn = contentView.findViewById(R.id.map_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page++;
                getHotelList();
            }
        });
        View locationBtn = contentView.findViewById(R.id.map_location_btn);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the location again at click time and does nothing when none is known.
                BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
                if (location != null) {
                    hotelMap.setLocation(location.getLatitude(), location.getLongitude());
                    hotelMap.setLocationPoint(location.getLatitude(), location.getLongitude());
                }
            }
        });

        // The location button is shown only when a location is known and its city name contains
        // the search city.
        BDLocation location = ((HomeInnApplication) getActivity().getApplication()).getLocation();
        if (location == null) {
            locationBtn.setVisibility(View.GONE);
        } else {
            hotelMap.setLocationPoint(location.getLatitude(), location.getLongitude());
            if (location.getCity().contains(cityName)) {
                locationBtn.setVisibility(View.VISIBLE);
            } else {
                locationBtn.setVisibility(View.GONE);
            }
        }


        timeBtn = (Button) contentView.findViewById(R.id.time_sel_btn);
        timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateChoiceDialog.show();
            }
        });

        return contentView;
    }

    /**
     * Shows the list and the sort button and hands the hotels, with the current sort, to the
     * adapter; it does not hide the map.
     */
    private void setupListView(Hotel[] hotels) {
        orderBtn.setVisibility(View.VISIBLE);
        hotelList.setVisibility(View.VISIBLE);
        hotelItemAdapter.setData(hotels, sortType);
    }


    /**
     * Hides the list and the sort button, picks a centre, then hands the hotels to the map.
     */
    private void setupMapView(Hotel[] hotels) {
        orderBtn.setVisibility(View.GONE);
        hotelList.setVisibility(View.GONE);
        // Center on the first hotel with coordinates, falling back to the location passed in the intent
        if (!isLongClickSearch) {
            // Inside the loop, the first hotel with a positive latitude or longitude sets the
            // centre. While hotels lack coordinates the intent location is used, and an empty
            // array leaves lat and lng as they were.
            if (hotels.length > 0) {
                for (Hotel hotel : hotels) {
                    if (hotel.getLat() > 0 || hotel.getLng() > 0) {
                        lat = hotel.getLat();
                        lng = hotel.getLng();
                        break;
                    } else {
                        lat = getActivity().getIntent().getDoubleExtra("location_lat", 0);
                        lng = getActivity().getIntent().getDoubleExtra("location_lng", 0);
                    }
                }
            }
        }

        // lat and lng keep the chosen centre, so later requests are also sent for that point.
        hotelMap.setLoactionData(lat, lng);
        hotelMap.setHotels(hotels, false);
        isLongClickSearch = false;

    }

    /**
     * Appends a page to the cached results by copying both arrays into a new one, cached hotels
     * first; with 20 cached and 10 new hotels the new array holds 30. It then redraws the whole
     * set in the current mode.
     */
    private void addMoreData(Hotel[] hotels) {
        Hotel[] temp = new Hotel[currentHotel.getHotels().length + hotels.length];
        System.arraycopy(currentHotel.getHotels(), 0, temp, 0, currentHotel.getHotels().length);
        System.arraycopy(hotels, 0, temp, currentHotel.getHotels().length, hotels.length);
        currentHotel.setHotels(temp);
        if (currentType == CONTENT_TYPE_LIST) {
            setupListView(currentHotel.getHotels());
        } else {
            setupMapView(currentHotel.getHotels());
        }
    }

    /**
     * Builds the button label by formatting the first and end dates of the given MDate with the
     * time_btn_formatter string.
     */
    private void setupTimeBtn(MDate dates){
        String date = String.format(getString(R.string.time_btn_formatter),
                Utils.getButtonFitstDate(dates),
                Utils.getButtonEndDate(dates));
        timeBtn.setText(date);
    }
}
