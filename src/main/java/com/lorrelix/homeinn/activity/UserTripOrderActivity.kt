/*
 * Shows the signed-in user's trip orders in one list, with plane, train and car tabs. A tab
 * change, onResume, loadData, pull-to-refresh or load-more sets loading, disables all three tabs
 * and enqueues a paged request with the stored token. Plane and train share tuniuOrderCallback and
 * the tuniuOrders array, while car uses airportOrderCallback and carOrders. The callbacks append
 * results, hand them to the adapter, switch the refresh and load-more gestures and status views on
 * or off, then clear loading and re-enable the tabs. Each type has its own zero-based page
 * counter, which the callbacks step back by one when a later page fails or brings nothing new.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AirportTpOrder
import com.lorrelix.homeinn.model.TuniuOrder
import com.lorrelix.homeinn.adapter.TripOrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_trip_order.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 出行订单列表
 */
class UserTripOrderActivity : BaseActivity() {

    /**
     * Created in onCreate from ApiFactory with dataManager, which also supplies the token for
     * every request, so both must be set before any request is enqueued.
     */
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var adapter: TripOrderAdapter
    private var toastDialog: HomeInnToastDialog? = null

    /**
     * Zero-based page index for each order type; the callbacks treat 0 as a fresh first page and
     * any higher value as a page to append.
     */
    private var planePage = 0
    private var trainPage = 0
    private var carPage = 0

    /**
     * Stops requests from overlapping: each entry point checks it is false before enqueuing and
     * sets it true, and it is set back to false only at the end of the callbacks; the tabs stay
     * disabled for the same span.
     */
    private var loading = false
    /**
     * Current tab; passed to getTuniuOrder as the type for plane and train, to the adapter, and to
     * the order detail screen.
     */
    private var orderType = TYPE_PLANE

    /**
     * Orders gathered across pages for plane or train; both types share this one array, so it is
     * emptied on tab change, pull-refresh and onResume before page 0 is fetched.
     */
    private var tuniuOrders = arrayOf<TuniuOrder>()
    private var carOrders = arrayOf<AirportTpOrder>()
    /**
     * Only stamps the list's last-refresh time, e.g. 14:05:09.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_order)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toastDialog = HomeInnToastDialog(this)
        // Tab changes are ignored while loading; otherwise the list is hidden, cleared and
        // scrolled to the top, and page 0 of the chosen type is requested.
        detail_type_tab.setOnCheckedChangeListener { _, checkedId ->
            if (!loading) {
                loading = true
                content_tab_plane?.isEnabled = false
                content_tab_train?.isEnabled = false
                content_tab_car?.isEnabled = false
                showStatus(STATUS_PROGRESS)
                order_list.visibility = View.GONE
                // Clears the adapter while orderType still holds the previous tab; the when below
                // then switches it.
                adapter.setData(null, null, orderType)
                order_list?.layoutManager?.scrollToPosition(0)
                when (checkedId) {
                    R.id.content_tab_car -> {
                        orderType = TYPE_CAR
                        carPage = 0
                        carOrders = emptyArray()
                        userApi.getAirportTpOrders(dataManager.getToken(), carPage).enqueue(airportOrderCallback)
                    }
                    R.id.content_tab_plane -> {
                        orderType = TYPE_PLANE
                        planePage = 0
                        tuniuOrders = arrayOf()
                        userApi.getTuniuOrder(dataManager.getToken(), orderType, planePage).enqueue(tuniuOrderCallback)
                    }
                    R.id.content_tab_train -> {
                        orderType = TYPE_TRAIN
                        trainPage = 0
                        tuniuOrders = arrayOf()
                        userApi.getTuniuOrder(dataManager.getToken(), orderType, trainPage).enqueue(tuniuOrderCallback)
                    }
                }
                Utils.log("data type check = $orderType check id = $checkedId")
                // Asks Android to rebuild the options menu after the type change.
                invalidateOptionsMenu()
            }
        }

        // The first lambda opens the detail screen for plane and train orders, passing the order
        // code and the orderType current when the item is clicked.
        adapter = TripOrderAdapter(this, orderType, { order ->
            val intent = Intent(this, TuniuOrderDetailActivity::class.java)
            intent.putExtra("order_code", order.order_code)
            intent.putExtra("type", orderType)
            startActivity(intent)
        }).setLinkClickListener { link ->
            val intent = Intent(this, WebViewActivity::class.java)
            // The web view is told to send a token only when redirect_type is exactly "oauth2".
            intent.putExtra("need_token", link.redirect_type == "oauth2")
            intent.putExtra("web_title", link.name)
            intent.putExtra("url_data", link.android_url)
            startActivity(intent)
        }.setCarOrderClickListener { order ->
            val intent = Intent(this, CarOrderActivity::class.java)
            intent.putExtra("order_code", order.order_no)
            startActivity(intent)
        }.setContactClickListener { contact ->
            if (contact.tel != null && contact.tel!!.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${contact.tel}")
                startActivity(intent)
            } else {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("web_title", contact.name)
                intent.putExtra("url_data", contact.url)
                startActivity(intent)
            }

        }

        // Pull-refresh and load-more start off; the callbacks turn them on only after a first page
        // with orders arrives.
        order_list?.apply {
            setPullLoadMoreEnable(false)
            setPullRefreshEnable(false)
            setSwipeEnable(false)
        }
        order_list.layoutManager = LinearLayoutManager(this)
        order_list?.adapter = adapter
        order_list?.setPullRefreshListener(object : XRecyclerView.b {
            // 下拉刷新
            override fun a() {
                // Pull-refresh resets only the active type's page to 0 and empties its array, so
                // the callback handles the reply as a new first page.
                if (!loading) {
                    when (orderType) {
                        TYPE_PLANE -> {
                            planePage = 0
                            tuniuOrders = emptyArray()
                            loading = true
                            content_tab_plane?.isEnabled = false
                            content_tab_train?.isEnabled = false
                            content_tab_car?.isEnabled = false
                            userApi.getTuniuOrder(dataManager.getToken(), orderType, planePage).enqueue(tuniuOrderCallback)
                        }
                        TYPE_TRAIN -> {
                            trainPage = 0
                            tuniuOrders = emptyArray()
                            loading = true
                            content_tab_plane?.isEnabled = false
                            content_tab_train?.isEnabled = false
                            content_tab_car?.isEnabled = false
                            userApi.getTuniuOrder(dataManager.getToken(), orderType, trainPage).enqueue(tuniuOrderCallback)
                        }
                        TYPE_CAR -> {
                            carPage = 0
                            loading = true
                            carOrders = emptyArray()

                            content_tab_plane?.isEnabled = false
                            content_tab_train?.isEnabled = false
                            content_tab_car?.isEnabled = false
                            userApi.getAirportTpOrders(dataManager.getToken(), carPage).enqueue(airportOrderCallback)
                        }
                    }
                }
            }

            // 上拉加载更多
            override fun b() {
                // Load-more raises the active type's page before the request; if that page fails
                // or comes back empty, the callback lowers it again, e.g. planePage 2 goes to 3
                // and back to 2.
                if (!loading) {
                    when (orderType) {
                        TYPE_PLANE -> {
                            planePage++
                            userApi.getTuniuOrder(dataManager.getToken(), orderType, planePage).enqueue(tuniuOrderCallback)
                        }
                        TYPE_TRAIN -> {
                            trainPage++
                            userApi.getTuniuOrder(dataManager.getToken(), orderType, trainPage).enqueue(tuniuOrderCallback)
                        }
                        TYPE_CAR -> {
                            carPage++
                            userApi.getAirportTpOrders(dataManager.getToken(), carPage).enqueue(airportOrderCallback)
                        }
                    }
                    // Unlike the other entry points, this sets the flag and disables the tabs
                    // after the request is enqueued.
                    loading = true
                    content_tab_plane?.isEnabled = false
                    content_tab_train?.isEnabled = false
                    content_tab_car?.isEnabled = false
                }
            }
        })
    }

    /**
     * Fetches page 0 of the current type like onResume, but it leaves tuniuOrders, carOrders and
     * the adapter contents as they are.
     */
    override fun loadData() {
        order_list.visibility = View.GONE
        loading = true
        content_tab_plane?.isEnabled = false
        content_tab_train?.isEnabled = false
        content_tab_car?.isEnabled = false
        showStatus(STATUS_PROGRESS)
        when (orderType) {
            TYPE_PLANE -> {
                planePage = 0
                userApi.getTuniuOrder(dataManager.getToken(), orderType, planePage).enqueue(tuniuOrderCallback)
            }
            TYPE_TRAIN -> {
                trainPage = 0
                userApi.getTuniuOrder(dataManager.getToken(), orderType, trainPage).enqueue(tuniuOrderCallback)
            }
            TYPE_CAR -> {
                carPage = 0
                userApi.getAirportTpOrders(dataManager.getToken(), carPage).enqueue(airportOrderCallback)
            }
        }
    }

    /**
     * On each resume with no request running, it drops the loaded orders of the current type and
     * fetches page 0 again; the title and back button are set on every resume, even while loading.
     */
    override fun onResume() {
        super.onResume()
        if (!loading) {
            showStatus(STATUS_PROGRESS)
            order_list?.visibility = View.GONE
            loading = true
            content_tab_plane?.isEnabled = false
            content_tab_train?.isEnabled = false
            content_tab_car?.isEnabled = false
            order_list?.layoutManager?.scrollToPosition(0)
            adapter.setData(null, null, orderType)
            when (orderType) {
                TYPE_PLANE -> {
                    planePage = 0
                    tuniuOrders = emptyArray()
                    userApi.getTuniuOrder(dataManager.getToken(), orderType, planePage).enqueue(tuniuOrderCallback)
                }
                TYPE_TRAIN -> {
                    trainPage = 0
                    tuniuOrders = emptyArray()
                    userApi.getTuniuOrder(dataManager.getToken(), orderType, trainPage).enqueue(tuniuOrderCallback)
                }
                TYPE_CAR -> {
                    carPage = 0
                    carOrders = emptyArray()
                    userApi.getAirportTpOrders(dataManager.getToken(), carPage).enqueue(airportOrderCallback)
                }
            }
        }
        txt_title.text = "出行订单"
        back_btn.setOnClickListener { onBackPressed() }
    }

    /**
     * Shared by plane and train: it copies the page counter chosen by orderType when the reply
     * arrives into currentPage, adjusts the copy, and writes it back to the same counter near the
     * end.
     */
    private var tuniuOrderCallback: Callback<ApiResponse<Array<TuniuOrder>>> = object : Callback<ApiResponse<Array<TuniuOrder>>> {
        override fun onFailure(call: Call<ApiResponse<Array<TuniuOrder>>>, t: Throwable) {
            var currentPage = when (orderType) {
                TYPE_PLANE -> planePage
                else -> trainPage
            }
            order_list?.visibility = View.GONE
            order_list?.layoutManager?.scrollToPosition(0)
            showStatus(STATUS_DONE)
            // A failed first page keeps showing any plane orders still held; otherwise the network
            // error status replaces the list and both gestures are turned off.
            if (currentPage == 0) {
                if (orderType == TYPE_PLANE && tuniuOrders.isNotEmpty()) {
                    order_list?.apply {
                        setPullRefreshEnable(true)
                        setPullLoadMoreEnable(true)
                        setRefreshTime(timeFormat.format(Date()))
                    }
                    adapter.setData(tuniuOrders, null, orderType)
                    order_list?.visibility = View.VISIBLE
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    order_list?.apply {
                        setPullRefreshEnable(false)
                        setPullLoadMoreEnable(false)
                    }
                    adapter.setData(null, null, orderType)
                }
            } else {
                // A failed later page keeps the current list and steps the page back, so the next
                // load-more asks for the same page again.
                order_list?.visibility = View.VISIBLE
                currentPage--
            }
            when (orderType) {
                TYPE_PLANE -> planePage = currentPage
                else -> trainPage = currentPage
            }
            // 结束刷新/加载状态
            order_list?.apply {
                d()
                c()
            }
            loading = false
            content_tab_train?.isEnabled = true
            content_tab_plane?.isEnabled = true
            content_tab_car?.isEnabled = true
        }

        override fun onResponse(call: Call<ApiResponse<Array<TuniuOrder>>>,
                                response: Response<ApiResponse<Array<TuniuOrder>>>) {
            var currentPage = when (orderType) {
                TYPE_PLANE -> planePage
                else -> trainPage
            }
            order_list?.visibility = View.GONE
            showStatus(STATUS_DONE)
            // The HTTP call succeeded; result_code 0 with a non-null, non-empty array counts as
            // usable data.
            if (response != null && response.isSuccessful) {
                if (currentPage == 0) {
                    if (response.body()?.result_code == 0 &&
                            response.body()?.data != null && response.body()?.data?.isEmpty() != true) {
                        order_list?.apply {
                            setPullRefreshEnable(true)
                            // Load-more is offered only when a full page arrives: 10 or more items
                            // enable it, so 7 items disable it.
                            setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                            setRefreshTime(timeFormat.format(Date()))
                        }
                        // Appends to tuniuOrders, which the entry points empty before page 0
                        // (loadData does not).
                        tuniuOrders += response.body()?.data!!
                        adapter.setData(tuniuOrders, null, orderType)
                        order_list?.visibility = View.VISIBLE
                    } else if (orderType == TYPE_PLANE && tuniuOrders.isNotEmpty()) {
                        order_list?.apply {
                            setPullRefreshEnable(true)
                            setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                            setRefreshTime(timeFormat.format(Date()))
                        }
                        adapter.setData(tuniuOrders, null, orderType)
                        order_list?.visibility = View.VISIBLE
                    } else if (response.body()?.result_code == 0) {
                        order_list?.visibility = View.GONE
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_order_no_data), View.GONE)
                        order_list?.apply {
                            setPullRefreshEnable(false)
                            setPullLoadMoreEnable(false)
                        }
                        adapter.setData(null, null, orderType)
                    } else {
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_order_no_data), View.VISIBLE)
                        order_list?.apply {
                            setPullRefreshEnable(false)
                            setPullLoadMoreEnable(false)
                        }
                        adapter.setData(null, null, orderType)
                    }
                } else {
                    order_list?.visibility = View.VISIBLE
                    // A later page with orders is appended, and the whole array is handed to the
                    // adapter again.
                    if (response.body()?.result_code == 0 &&
                            response.body()?.data != null && response.body()?.data?.isEmpty() != true) {
                        tuniuOrders += response.body()?.data!!
                        Utils.log("add temp size = ${tuniuOrders.size}")
                        adapter.setData(tuniuOrders, null, orderType)
                    } else {
                        // An empty or rejected later page rolls the counter back; when result_code
                        // is still 0, it is taken as the end of the list and load-more is switched
                        // off.
                        currentPage--
                        if (response.body()?.result_code == 0) {
                            order_list?.setPullLoadMoreEnable(false)
                        }
                    }
                }

            } else {
                // A non-2xx reply for page 0 is handled like onFailure, except that load-more is
                // left as it was.
                if (currentPage == 0) {
                    if (orderType == TYPE_PLANE && tuniuOrders.isNotEmpty()) {
                        order_list?.apply {
                            setPullRefreshEnable(true)
                            setRefreshTime(timeFormat.format(Date()))
                        }
                        adapter.setData(tuniuOrders, null, orderType)
                        order_list?.visibility = View.VISIBLE
                    } else {
                        showStatus(STATUS_ERROR_NETWORK)
                        order_list?.setPullRefreshEnable(false)
                        adapter.setData(null, null, orderType)
                    }
                } else {
                    order_list?.visibility = View.VISIBLE
                    currentPage--
                }
            }
            // Writes the adjusted copy back; without this, a rolled-back page would be lost and
            // the next load-more would skip it.
            when (orderType) {
                TYPE_PLANE -> planePage = currentPage
                else -> trainPage = currentPage
            }
            // 结束刷新/加载状态
            order_list?.apply {
                d()
                c()
            }
            // For plane and train, loading becomes false only here and in onFailure, so every
            // branch above must run through to this point.
            loading = false
            content_tab_train?.isEnabled = true
            content_tab_plane?.isEnabled = true
            content_tab_car?.isEnabled = true
        }
    }

    /**
     * Car replies read and change carPage directly instead of working on a local copy.
     */
    private var airportOrderCallback: Callback<ApiResponse<Array<AirportTpOrder>>> = object : Callback<ApiResponse<Array<AirportTpOrder>>> {
        override fun onFailure(call: Call<ApiResponse<Array<AirportTpOrder>>>, t: Throwable) {
            order_list?.visibility = View.GONE
            order_list?.layoutManager?.scrollToPosition(0)
            showStatus(STATUS_DONE)
            // A failed first car page normally shows the network error, turns both gestures off
            // and clears the adapter.
            if (carPage == 0) {
                if (orderType == TYPE_PLANE && carOrders.isNotEmpty()) {
                    order_list?.apply {
                        setPullRefreshEnable(true)
                        setPullLoadMoreEnable(true)
                        setRefreshTime(timeFormat.format(Date()))
                    }
                    adapter.setData(null, carOrders, orderType)
                    order_list?.visibility = View.VISIBLE
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    order_list?.apply {
                        setPullRefreshEnable(false)
                        setPullLoadMoreEnable(false)
                    }
                    adapter.setData(null, null, orderType)
                }
            } else {
                // A failed later car page keeps the list visible and steps carPage back so the
                // same page is asked for again.
                order_list?.visibility = View.VISIBLE
                carPage--
            }
            // 结束刷新/加载状态
            order_list?.apply {
                d()
                c()
            }
            loading = false
            content_tab_train?.isEnabled = true
            content_tab_plane?.isEnabled = true
            content_tab_car?.isEnabled = true
        }

        override fun onResponse(call: Call<ApiResponse<Array<AirportTpOrder>>>, response: Response<ApiResponse<Array<AirportTpOrder>>>) {
            showStatus(STATUS_DONE)
            order_list?.visibility = View.GONE

            // Any page at or below 0 counts as a first page; carOrders is emptied here before
            // appending, so a first page never stacks on top of older car orders.
            if (carPage <= 0) {
                carOrders = emptyArray()    // 清除现有数据
                if (response.isSuccessful) {
                    if (response.body()?.result_code == 0 && response.body()?.data != null) {
                        // A valid but empty first page shows the no-data status with the tuniu
                        // label and turns both gestures off.
                        if (response.body()?.data!!.isEmpty()) {
                            adapter.setData(null, null, orderType)
                            showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.label_tuniu_order_no_data))
                            order_list?.apply {
                                setPullLoadMoreEnable(false)
                                setPullRefreshEnable(false)
                            }
                        } else {
                            order_list?.visibility = View.VISIBLE
                            order_list?.apply {
                                setPullRefreshEnable(true)
                                setRefreshTime(timeFormat.format(Date()))
                                // Same full-page rule as for plane and train: 10 or more orders
                                // enable load-more.
                                setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                            }
                            carOrders += response.body()?.data!!
                            adapter.setData(null, carOrders, orderType)
                        }
                    } else {
                        adapter.setData(null, null, orderType)
                        order_list?.apply {
                            setPullRefreshEnable(false)
                            setPullLoadMoreEnable(false)
                        }
                        // Shows the server's result message when the body has one, otherwise the
                        // default no-data label.
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon,
                                response.body()?.result ?: getString(R.string.label_tuniu_order_no_data), View.VISIBLE)
                    }
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    order_list?.apply {
                        setPullRefreshEnable(false)
                        setPullLoadMoreEnable(false)
                    }
                    adapter.setData(null, null, orderType)
                }
            } else {
                // A later car page is appended even when its array is empty; that leaves carOrders
                // unchanged, and load-more turns off because 0 is below 10.
                if (response.isSuccessful
                        && response.body()?.result_code == 0
                        && response.body()?.data != null) {
                    order_list?.visibility = View.VISIBLE
                    order_list?.apply {
                        setPullRefreshEnable(true)
                        setRefreshTime(timeFormat.format(Date()))
                        setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                    }
                    carOrders += response.body()?.data!!
                    adapter.setData(null, carOrders, orderType)
                } else {
                    order_list?.visibility = View.VISIBLE
                    // A rejected or non-2xx later page rolls carPage back and keeps what is
                    // already shown.
                    carPage--
                }
            }

            // 结束刷新/加载状态
            order_list?.apply {
                d()
                c()
            }
            // For car orders, loading becomes false only here and in onFailure, which re-enables
            // the tabs and all entry points.
            loading = false
            content_tab_train?.isEnabled = true
            content_tab_plane?.isEnabled = true
            content_tab_car?.isEnabled = true
        }
    }

    /**
     * The plane and train values are passed unchanged to getTuniuOrder and as the "type" extra for
     * the detail screen.
     */
    companion object {
        const val TYPE_PLANE = "plane"
        const val TYPE_TRAIN = "train"
        const val TYPE_CAR = "car"
    }
}
