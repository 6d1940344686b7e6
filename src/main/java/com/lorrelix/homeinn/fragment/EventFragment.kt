/*
 * Shows the home screen's event list and turns taps into navigation to hotel search or event
 * detail screens. Data comes from the hosting MainActivity: this fragment asks it to refresh, and
 * MainActivity hands the result back through showData, which fills the EventAdapter. The loading
 * flag is set whenever a refresh is requested and cleared only in showData, so pull-to-refresh and
 * onResume do not stack requests. firstLoad keeps the list hidden behind a loading state until the
 * first showData call arrives.
 */
package com.lorrelix.homeinn.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.AppConfig
import com.lorrelix.homeinn.model.HomeInfo
import com.lorrelix.homeinn.model.User
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.adapter.EventAdapter
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.fragment.BaseFragment
import com.lorrelix.homeinn.base.Constants
import com.lorrelix.homeinn.view.maxwin.view.XListView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class EventFragment : BaseFragment() {

    private lateinit var adapter: EventAdapter
    private lateinit var xListView: XListView
    private var user: User? = null
    private var preferences: AppConfig? = null
    /**
     * Views looked up by id, kept until the fragment's view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * True from a refresh request until showData runs; it gates new refreshes.
     */
    private var loading = false
    /**
     * Used for the list's last-refresh label; colleFormat stamps the statistics request time.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private val colleFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    private var firstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        user = UserPrefs.loadUser()
        preferences = UserPrefs.loadPreferences(user?.auth_token)
        // The adapter's callback opens the hotel list. It copies the current city, location,
        // brand, search key and coordinates from MainActivity, and it does nothing if the fragment
        // is detached.
        adapter = EventAdapter(activity, displayMetrics.widthPixels) {
            val act = activity as MainActivity? ?: return@EventAdapter
            val hotelIntent = Intent(activity, HotelListActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("city_item", act.cityItem)
            bundle.putSerializable("loc_city_item", act.locCityItem)
            bundle.putSerializable("sel_brand", act.selBrand)
            hotelIntent.putExtra("key", act.key)
            hotelIntent.putExtra("redirect_type", act.redirectType)
            hotelIntent.putExtra("lat", act.lat)
            hotelIntent.putExtra("lng", act.lng)

            // The favourite sort is added only when a user and preferences were loaded, favor_sort
            // is neither null nor empty, and the activity has not disabled sorting.
            user?.let {
                preferences?.let { pref ->
                    val fs = pref.favor_sort
                    if (fs != null && "" != fs && !act.sortDisabled) hotelIntent.putExtra("fav_sort", fs)
                }
            }

            hotelIntent.putExtra("address_text", act.addressText)

            hotelIntent.putExtra("hotel_type", Constants.BookingType.hotelType)
            hotelIntent.putExtra("is_poi_search", act.isPoiSearch)

            hotelIntent.putExtras(bundle)
            startActivity(hotelIntent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_act, container, false)
    }

    override fun initViews() {
        // The cast needs a created view, because findCachedView returns null before getView is
        // available.
        xListView = findCachedView(R.id.act_list) as XListView
        xListView.setPullRefreshEnable(true)
        xListView.setPullLoadEnable(false)
        xListView.setXListViewListener(object : XListView.XListViewListener {
            override fun onRefresh() {
                if (activity != null) (activity as MainActivity).refresh()
            }

            override fun onLoadMore() {

            }
        })

        xListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val act = activity as MainActivity? ?: return@OnItemClickListener
            var intent = Intent(activity, ActDetailActivity::class.java)

            // Removes list headers so the index is relative to the adapter. The trip block counts
            // as at least one row even when it is empty. For example, with one header, position 4
            // and two trip items, i is 3 and the activity item index is 1.
            var i = position - xListView.getHeaderViewsCount()

            val tripArray = adapter.trip
            val tripSize = if(tripArray.isNullOrEmpty()) 1 else tripArray.size
            val item = adapter.getActivityItem(i - tripSize)

            if (item != null) {
                val values = HashMap<String, String>()
                values["event_id"] = item.code
                values["event_name"] = item.title
                MobclickAgent.onEvent(activity, "event_detail", values)

                //统计
                var memberId: String = ""
                // Left empty for guests, so only signed-in users add a member id query fragment.
                if(user != null){
                    memberId = "&memberid=" + user!!.code
                }
                val code = item.code
                val tManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val tmDevice = tManager.deviceId
                val month = (Math.random() * 10).toInt()
                val day = (Math.random() * 10).toInt()
                var sequence = "" + month + day
                sequence = if (month + day > 10) {
                    sequence + (month + day - 10) + tmDevice
                } else {
                    sequence + (10 - (month + day)) + tmDevice
                }
                val requestTime = colleFormat.format(Date())
                val deviceType = Utils.getAppVersionName(activity)
                MainActivity.sendStatistics("Activity", memberId, code, sequence, requestTime, deviceType)

                val bundle = Bundle()
                bundle.putSerializable("event_code", item.code)
                bundle.putSerializable("loc_city_item", act.locCityItem)
                bundle.putSerializable("cur_city_item", act.cityItem)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

        // This refresh handler skips the request while one is already in flight.
        xListView.setXListViewListener(object : XListView.XListViewListener{
            override fun onRefresh() {
                if(!loading){
                    loading = true
                    if(activity != null) (activity as MainActivity).refresh()

                }
            }

            override fun onLoadMore() {

            }
        })
        xListView.setAdapter(adapter)
        xListView.setRefreshTime(timeFormat.format(Date()))

        // On the first build the list is hidden and a loading state is shown, and MainActivity is
        // asked for data. showData later reverses this.
        if(firstLoad){
            loading = true
            xListView.setVisibility(View.GONE)
            setState(BaseFragment.STATE_LOADING)
            val act = activity as MainActivity? ?: return
            act.refresh()
        }

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(pageName)
        val act = activity as MainActivity? ?: return
        // After the first load, the adapter is refilled from MainActivity's last cached data. A
        // visible refresh then starts if none is pending.
        if (!firstLoad) {
            val data = act.homeInfo
            if (data != null) {
                adapter.update(data.activities, data.trip, data.services)
            }
            if (!loading) {
                loading = true
                xListView.startRefresh()
                act.refresh()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    /**
     * Called by MainActivity with fresh data or null. It ends the first-load state, clears
     * loading, stops both list indicators, and updates the refresh time. Null data empties all
     * three adapter sections.
     */
    fun showData(data: HomeInfo?) {
        (activity as MainActivity?)?.setLoadingVisible(false)
        if (firstLoad) {
            setState(BaseFragment.STATE_CONTENT)
            firstLoad = false
            xListView.setVisibility(View.VISIBLE)
        }
        loading = false
        (findCachedView(R.id.act_list) as XListView?)?.stopRefresh()
        (findCachedView(R.id.act_list) as XListView?)?.stopLoadMore()
        (findCachedView(R.id.act_list) as XListView?)?.setRefreshTime(timeFormat.format(Date()))
        if (data != null) {
            adapter.update(data.activities, data.trip, data.services)
        } else {
            adapter.update(null, null, null)
        }
    }

    /**
     * Lazily creates the cache. A lookup that found nothing is stored as null and retried on the
     * next call, because a null entry fails the cache check.
     */
    override fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(viewId)
            viewCache!![viewId] = view
        }

        return view
    }


    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Clears the cache so views from a destroyed hierarchy are not returned after the view is
     * recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {

        /**
         * Page name reported to MobclickAgent at page start and end.
         */
        private val pageName = "ActFragment"
    }
}
