package com.lorrelix.homeinn.activity

import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelItemAdapter
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.model.HotelListData.BannerItem
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.AreaWindow
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.FilterWindow
import com.lorrelix.homeinn.window.SortWindow
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class HotelListActivity : BaseActivity() {

    companion object {
        const val TAG = "HotelListActivity"
    }

    private var hotelType: Int = 0
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var isPoiSearch: Boolean = false

    /**
     * Page 0 is the first page. Callbacks treat anything at or below 0 as a fresh load.
     */
    private var pageNo: Int = 0//页码

    private var isRec: Int = 0
    private lateinit var city: City3
    private lateinit var locationInfo: LocationInfo
    private var sellBanner: BannerItem? = null
    private var ads: Array<Hotel>? = null
    private var isSellBanner: Boolean = false
    private var serviceAdapter: ServiceAdapter? = null

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private var hotels: Array<Hotel>? = null//酒店列表
    private var hotelItemAdapter: HotelItemAdapter? = null
    private lateinit var toast: HomeInnToastDialog
    private var dateChoiceDialog: DateChoiceDialog? = null
    private lateinit var inflater: LayoutInflater

    private lateinit var hotelApi: HotelAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var sortWindow: SortWindow
    private lateinit var filterWindow: FilterWindow
    private lateinit var brandWindow: BrandWindow
    private lateinit var areaWindow: AreaWindow

    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    private var mDate: Array<Calendar>? = null
    private var needTop: Boolean = false
    private var headerOffset: Int = 0
    private var newRule: Boolean = false
    private var itemOffset: Int = 0
    private var cityConfig: JsonObject = JsonObject()
    private var brandConfigs = HashMap<String, JsonObject>()
    private var priceConfigs = HashMap<String, JsonObject>()
    private var areaConfigs = HashMap<String, JsonObject>()
    private var tags = ArrayList<String>()
    private var metrics = DisplayMetrics()
    private var distance: Int = 1000
    private var cityCode: String = ""

    private var keyword: String = ""  //搜索关键字
    private var arekey: String = ""
    private var defaultSort: String = "rec"
    private var sortType: String = "rec"
    private var brand: String = "all"
    private var filter: String = ""

    private var loaded = true

    private val userGenerateCallback = object : Callback<ApiResponse<UserInfo>> {

        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {}

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                val responseBody = response.body()
                if (responseBody != null) {
                    // A non-zero result_code is dropped without notice. Only a returned user is
                    // merged, saved and followed by a reload of the list.
                    if (responseBody.result_code == 0) {
                        val userInfo = response.body()?.data
                        if (userInfo != null) {
                            val newUser = Utils.mergeUser(dataManager.getUser(), userInfo, 0)
                            dataManager.saveUser(newUser)
                            // Reloading after the merged user is saved makes the next request use
                            // it.
                            loadData()
                        } else {
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }
                }
            }
        }
    }

    /**
     * This handles the HotelListData response, which has hotels, fallback hotels, ads and a
     * banner. Every path ends in refreshData with the current hotels, sortType and notice.
     */
    private var hotelsResponseCallback = object : Callback<ApiResponse<HotelListData>> {
        override fun onResponse(call: Call<ApiResponse<HotelListData>>?, response: Response<ApiResponse<HotelListData>>) {
            var notice = ""
            if (response.isSuccessful) {
                val hotelResponse = response.body()
                if (hotelResponse != null && hotelResponse.result_code == 0) {
                    val hotelListData = hotelResponse.data
                    if (hotelListData != null) {
                        isRec = hotelListData.is_rec
                        // After a successful response sellBanner is never null, because an empty
                        // BannerItem stands in.
                        sellBanner = hotelListData.sell_banner ?: BannerItem()
                        var hotelsAroundBrand: Array<Hotel>? = null
                        val currentCityHotels = hotelListData.hotels
                        val hotelsFromAllCity = hotelListData.rec_hotels
                        // When the current city has no hotels, rec_hotels is shown instead.
                        // Load-more is enabled only for more than 8 results. If both are empty,
                        // the load-more state is left as it was.
                        if (currentCityHotels != null && currentCityHotels.isNotEmpty()) {
                            hotelsAroundBrand = currentCityHotels
                            (findViewById<View>(R.id.hotel_item_list) as XRecyclerView).setPullLoadMoreEnable(currentCityHotels.size > 8)
                        } else {
                            if (hotelsFromAllCity != null && hotelsFromAllCity.isNotEmpty()) {
                                hotelsAroundBrand = hotelsFromAllCity
                                (findViewById<View>(R.id.hotel_item_list) as XRecyclerView).setPullLoadMoreEnable(hotelsFromAllCity.size > 8)
                            }
                        }
                        var adHotels: Array<Hotel>? = null
                        val listAds = hotelListData.list_ads
                        if (listAds != null && listAds.isNotEmpty()) {
                            adHotels = listAds
                        }
                        // Page 0 or below replaces the list and the ads. Later pages are appended
                        // to what is already loaded.
                        if (pageNo <= 0) {
                            hotels = hotelsAroundBrand
                            ads = adHotels
                        } else {
                            // ad positions are offset by the page already loaded
                            if (adHotels != null) {
                                for (hotel in adHotels) {
                                    // Ad positions come back relative to this page, so they are
                                    // shifted into list-wide positions: on page 2 an ad with
                                    // location_num 3 becomes 23.
                                    hotel.location_num = pageNo * 10 + hotel.location_num
                                }
                            }
                            appendHotelLists(hotelsAroundBrand, adHotels)
                        }
                    } else {
                        // A later page that fails is rolled back, so the next pull-up asks for the
                        // same page again. The list already shown is kept.
                        if (pageNo > 0) {
                            pageNo--
                            toast.show(hotelResponse.result)
                        } else {
                            // On the first page an empty array, unlike null, means the server
                            // answered with no hotels. The notice text is shown in the list's
                            // place.
                            notice = hotelResponse.result ?: ""
                            hotels = arrayOf()
                        }
                    }
                } else {
                    if (pageNo > 0) {
                        pageNo--
                        toast.show(hotelResponse?.result)
                    } else {
                        notice = hotelResponse?.result ?: ""
                        hotels = arrayOf()
                    }
                }
            } else {
                if (pageNo <= 0) {
                    // Null hotels on the first page mean no usable response, which is kept
                    // distinct from an empty result.
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    pageNo--
                }
            }
            // When hotels is null, the count sent is the string "null".
            GrowingIO.getInstance().track("jdlbPageview", JSONObject().put("sousuoci_var", keyword).put("sousuogs_var", hotels?.size.toString()))
            refreshData(hotels, sortType, notice)
        }

        // The first page is cleared to null. A later page is rolled back so it can be retried.
        override fun onFailure(call: Call<ApiResponse<HotelListData>>?, t: Throwable?) {
            if (pageNo == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                pageNo--
            }
            refreshData(hotels, sortType, "")
        }
    }

    /**
     * This handles responses that are a bare hotel array, with no ads or banner. Paging rules
     * match hotelsResponseCallback.
     */
    private var hotelListCallback = object : Callback<ApiResponse<Array<Hotel>>> {

        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>?, t: Throwable?) {
            if (pageNo == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                pageNo--
            }
            refreshData(hotels)
        }

        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>?, response: Response<ApiResponse<Array<Hotel>>>?) {
            val xRecyclerView = findViewById<View>(R.id.hotel_item_list) as XRecyclerView
            val hotelResponse = if (response != null && response.isSuccessful) response.body() else null
            val newHotels = if (hotelResponse != null && hotelResponse.result_code == 0) hotelResponse.data else null
            // Load-more is set before branching, so any failed, non-zero or empty response turns
            // it off.
            xRecyclerView.setPullLoadMoreEnable(newHotels != null && newHotels.size > 8)
            var notice = ""
            if (response != null && response.isSuccessful) {
                if (hotelResponse != null && hotelResponse.result_code == 0) {
                    if (newHotels != null) {
                        // Page 0 or below replaces the list. Later pages append.
                        if (pageNo <= 0) {
                            hotels = newHotels
                        } else {
                            appendHotelLists(newHotels)
                        }
                    } else {
                        // A later page with no data is rolled back so it can be requested again.
                        // The first page shows the server's message over an empty list.
                        if (pageNo > 0) {
                            pageNo--
                            toast.show(hotelResponse.result!!)
                        } else {
                            notice = hotelResponse.result!!
                            hotels = arrayOf()
                        }
                    }
                } else {
                    if (pageNo > 0) {
                        pageNo--
                        toast.show(hotelResponse?.result!!)
                    } else {
                        notice = hotelResponse!!.result!!
                        hotels = arrayOf()
                    }
                }
            } else {
                // Null marks a missing response on the first page. Later pages only roll back and
                // show a toast.
                if (pageNo <= 0) {
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    pageNo--
                }

            }
            GrowingIO.getInstance().track("jdlbPageview", JSONObject().put("sousuoci_var", keyword).put("sousuogs_var", hotels?.size.toString()))
            refreshData(hotels, sortType, notice)
        }
    }
}
