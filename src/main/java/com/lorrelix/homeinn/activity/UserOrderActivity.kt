/*
 * Shows the signed-in user's hotel orders in two tabs, useful and all, paging each tab from
 * OrderAPIService into an OrderListAdapter and sending the adapter's per-order actions to detail,
 * checkout, rebooking, web, payment and renewal screens. Each list load (tab switch, refresh, next
 * page, loadData, onResume) sets isLoading, disables both tab buttons and enqueues orderCallback.
 * That callback appends results to orders, steps the page counter back when a later page fails,
 * then clears isLoading and re-enables the tabs. Swipe delete stores the row's position and codes,
 * asks for confirmation, and on success removes the row from both the adapter and orders. On the
 * useful tab, a banner taken from the first-page response may also be shown.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderListAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.OrderList
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.RoundImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Response

class UserOrderActivity : BaseActivity() {

    /**
     * Built in onCreate from the data manager; every list and delete request goes through it.
     */
    private lateinit var orderApi: OrderAPIService

    /**
     * Supplies the token sent with every request.
     */
    private lateinit var dataManager: DataManager

    /**
     * Formats the current time for the list's refresh-time label, for example 14:05:09.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    /**
     * Selects which tab is loaded and which of the two page counters the callback reads and
     * writes. Starts on the useful tab.
     */
    private var orderType = TYPE_USEFUL

    /**
     * Zero-based page index last requested for each tab. b() raises it before requesting, and the
     * callback lowers it again when that page fails or comes back empty, so the next attempt asks
     * for the same page.
     */
    private var usefulPage = 0
    private var allPage = 0

    /**
     * Set before each list or delete request and cleared in their callbacks. While it is set, tab
     * changes, refresh, next page, onResume reload and swipe delete all do nothing.
     */
    private var isLoading = false

    //delete order
    private var deletePosition = 0
    /**
     * Together with deletePosition, these are filled by the swipe listener and read later by the
     * confirm dialog's delete button.
     */
    private var deleteOrderCode: String? = null
    private var deleteHotelCode: String? = null
    /**
     * Read from the "special_back" extra in onCreate and onNewIntent. When true, back opens
     * MainActivity on the user tab instead of just finishing.
     */
    private var specialBack = false
    private lateinit var toast: HomeInnToastDialog
    private lateinit var confirm: HomeInnAlertDialog

    private lateinit var adapter: OrderListAdapter
    /**
     * Set only from a successful first-page response on the useful tab. A response without rec_act
     * leaves the previous banner in place.
     */
    private var eventBanner: OrderList.EventBanner? = null

    /**
     * Orders loaded so far for the current tab, appended page by page. Both tabs share this one
     * array, so tab switches, refresh and onResume empty it before requesting page 0.
     */
    private var orders = arrayOf<OrderInfo>()

    /**
     * Shared callback for every order-list request. It reads the current tab's counter and hides
     * the list. For page 0 it fills the list or shows an empty or error state; for later pages it
     * appends. A failed later page rolls the counter back by one. It then writes the counter back,
     * updates the banner and releases isLoading and the tab buttons.
     */
    private val orderCallback = object : retrofit2.Callback<ApiResponse<OrderList>> {
        override fun onResponse(call: Call<ApiResponse<OrderList>>?, response: Response<ApiResponse<OrderList>>?) {
            // Local copy of the tab's counter; any decrement is stored back into the tab's field
            // after the branches.
            var page = if (orderType == TYPE_USEFUL) {
                usefulPage
            } else {
                allPage
            }
            // The list is hidden first, and each branch that has rows to show makes it visible
            // again. STATUS_DONE clears the progress status, and the error branches then replace
            // it.
            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    if (response.body()?.result_code == 0) {
                        if (orderType == TYPE_USEFUL) {
                            // The banner is only taken on the useful tab; when rec_act is absent,
                            // the old banner is kept.
                            response.body()?.data?.rec_act?.let { actEvent ->
                                eventBanner = actEvent
                            }
                        }

                        if (response.body()?.data?.orders != null && response.body()?.data?.orders!!.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(true)
                            // Load-more stays on only when this page held at least 10 orders. A
                            // page of 10 enables it; a page of 7 turns it off, so a short page
                            // ends paging.
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()?.data?.orders?.size ?: 0 >= 10)
                            findViewById<XRecyclerView>(R.id.order_list)?.setRefreshTime(dateFormat.format(Date()))
                            // Appends instead of replacing, so the list equals this page only when
                            // orders was empty beforehand.
                            orders += response.body()?.data?.orders!!
                            adapter.setDataSource(orders, orderType)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else {
                            // An empty first page on the useful tab still shows any orders already
                            // held. Otherwise the empty-state status replaces the list and both
                            // pull gestures are switched off.
                            if (orderType == TYPE_USEFUL && orders.isNotEmpty()) {
                                findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(true)
                                findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()?.data!!.orders?.size ?: 0 >= 10)
                                findViewById<XRecyclerView>(R.id.order_list)?.setRefreshTime(dateFormat.format(Date()))
                                adapter.setDataSource(orders, orderType)
                                findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                            } else {
                                findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
                                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_order_no_data), 8)
                                findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
                                findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                                adapter.setDataSource(null, orderType)
                            }
                        }
                    } else {
                        // Same fallback when the first page returns a non-zero result_code.
                        if (orderType == TYPE_USEFUL && orders.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(true)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()?.data!!.orders?.size ?: 0 >= 10)
                            findViewById<XRecyclerView>(R.id.order_list)?.setRefreshTime(dateFormat.format(Date()))
                            adapter.setDataSource(orders, orderType)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else {
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_order_no_data), 0)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                            adapter.setDataSource(null, orderType)
                        }
                    }
                } else {
                    // Later pages keep the list visible whatever the outcome, so rows already
                    // shown stay on screen.
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    if (response.body()?.result_code == 0) {
                        if (response.body()?.data?.orders != null && response.body()?.data?.orders!!.isNotEmpty()) {
                            orders += response.body()?.data?.orders!!
                            Utils.log("add temp size = ${orders.size}")
                            adapter.setDataSource(orders, orderType)
                        } else {
                            // An empty later page ends paging: the counter steps back and
                            // load-more is switched off. Example: usefulPage went from 1 to 2,
                            // page 2 is empty, so usefulPage ends at 1.
                            page--
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // A non-zero result_code on a later page only rolls the counter back and
                        // leaves load-more on, so the same page can be requested again.
                        page--
                    }
                }
            } else {
                // A null or unsuccessful response follows the same fallbacks as above, but uses
                // the network error status.
                if (page == 0) {
                    if (orderType == TYPE_USEFUL && orders.isNotEmpty()) {
                        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(true)
                        findViewById<XRecyclerView>(R.id.order_list)?.setRefreshTime(dateFormat.format(Date()))
                        adapter.setDataSource(orders, orderType)
                        findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    } else {
                        showStatus(STATUS_ERROR_NETWORK)
                        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
                        adapter.setDataSource(null, orderType)
                    }
                } else {
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    page--
                }
            }
            // Stores the possibly decremented counter back into the current tab's field.
            if (orderType == TYPE_USEFUL) {
                usefulPage = page
            } else {
                allPage = page
            }

            // The banner is re-evaluated after every response, including the ones that keep it
            // hidden.
            loadFestivalProgress()

            findViewById<XRecyclerView>(R.id.order_list)?.d()
            findViewById<XRecyclerView>(R.id.order_list)?.c()
            // Clearing the flag and re-enabling both tabs here is what allows the next request; if
            // this is skipped, every gated path stays blocked.
            isLoading = false
            findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
            findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
        }

        // A transport failure mirrors the unsuccessful-response path. It also scrolls to the top
        // but leaves the banner untouched.
        override fun onFailure(call: Call<ApiResponse<OrderList>>?, t: Throwable?) {
            var page = if (orderType == TYPE_USEFUL) {
                usefulPage
            } else {
                allPage
            }
            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
            findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
            showStatus(STATUS_DONE)
            if (page == 0) {
                if (orderType == TYPE_USEFUL && orders.isNotEmpty()) {
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(true)
                    // Unlike onResponse, load-more is enabled here without checking the page size.
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
                    findViewById<XRecyclerView>(R.id.order_list)?.setRefreshTime(dateFormat.format(Date()))
                    adapter.setDataSource(orders, orderType)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                    adapter.setDataSource(null, orderType)
                }
            } else {
                findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                page--
            }
            if (orderType == TYPE_USEFUL) {
                usefulPage = page
            } else {
                allPage = page
            }
            findViewById<XRecyclerView>(R.id.order_list)?.d()
            findViewById<XRecyclerView>(R.id.order_list)?.c()
            isLoading = false
            findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
            findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
        }
    }

    /**
     * Reads the back mode, sizes the banner, builds the API, adapter and delete dialog, and wires
     * up the tab group and list gestures. No request is sent here; onResume sends the first one
     * because isLoading is still false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        specialBack = intent.getBooleanExtra("special_back", false)
        setContentView(R.layout.activity_user_order)

        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        // The banner height follows the screen width divided by 4.2, so a 1080 px wide screen
        // gives a 257 px banner.
        findViewById<FrameLayout>(R.id.order_event_layout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (dm.widthPixels / 4.2).toInt())

        // Has to come before ApiFactory.create, which takes the data manager.
        dataManager = DataManager(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)

        // A row click opens the order detail for that order's code.
        adapter = OrderListAdapter(this@UserOrderActivity, orderType) { order ->
            val intent = Intent(this@UserOrderActivity, OrderDetailActivity::class.java).apply {
                putExtra("order_code", order.order_code)
            }
            Analytics.onEvent("user_hotelorder_list")
            startActivity(intent)

        }
        // The checkout screen receives the order and hotel codes and the bill's closed flag. The
        // flag defaults to false when the order has no checkout bill info.
        adapter.setOnOrderCheckoutListener { order ->
            val intent = Intent(this@UserOrderActivity, OrderCheckoutActivity::class.java).apply {
                putExtra("order_code", order.order_code)
                putExtra("hotel_code", order.hotel_code)
                putExtra("closed", order.checkout_bill_info?.closed ?: false)
            }
            startActivity(intent)
        }
        adapter.setOnOrderReOrderListener { order ->
            Analytics.trackEvent("yudingrkClck", mapOf("rukouname_var" to "再次预定", "suozaipage_var" to "酒店订单"))
            Analytics.onEvent("user_hotelorder_list_button", mapOf("button_name" to "再次预定"))
            // Flag 2 opens the room list with sale_type 1, flag 6 with sale_type 3, and any other
            // flag with no sale_type extra.
            when(order.flag){
                2 -> {
                    val intent = Intent(this@UserOrderActivity, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", order.hotel_code)
                        putExtra("hotel_name", order.hotel_name)
                        putExtra("sale_type", 1)
                    }
                    startActivity(intent)
                }
                6 -> {
                    val intent = Intent(this@UserOrderActivity, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", order.hotel_code)
                        putExtra("hotel_name", order.hotel_name)
                        putExtra("sale_type", 3)
                    }
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(this@UserOrderActivity, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", order.hotel_code)
                        putExtra("hotel_name", order.hotel_name)
                    }
                    startActivity(intent)
                }
            }
        }

        adapter.setOnOrderLeftListener { order ->
            Analytics.onEvent("user_hotelorder_list_button", mapOf("button_name" to "离店账单"))
            val intent = Intent(this@UserOrderActivity, WebViewActivity::class.java).apply {
                // Expects left_url to be present on the order. A token is requested only when its
                // redirect_type is oauth2.
                putExtra("need_token", order.left_url!!.redirect_type == "oauth2")
                putExtra("web_title", getString(R.string.label_order_left))
                putExtra("url_data", order.left_url!!.android_url)
            }
            startActivity(intent)
        }
        adapter.setOnOrderPayListener { order ->
            Analytics.onEvent("user_hotelorder_list_button", mapOf("button_name" to "立即支付"))
            // Payment is handled in the dialog that showPayDialog opens for this order code.
            showPayDialog(this@UserOrderActivity, order.order_code)
        }
        adapter.setMoreRewardClickListener { reward ->
            val intent = Intent(this@UserOrderActivity, WebViewActivity::class.java).apply {
                Analytics.onEvent("user_hotelorder_list_button", mapOf("button_name" to "点评打赏"))
                putExtra("need_token", true)
                putExtra("web_title", reward.title)
                putExtra("url_data", reward.android_url)
            }
            startActivity(intent)
        }
        // Nothing opens when the adapter passes a null chat URL. The page opens without the more
        // option.
        adapter.setOnOrderInfoClickListener { chatUrl ->
            if (chatUrl != null) {
                val intent = Intent(this@UserOrderActivity, WebViewActivity::class.java).apply {
                    putExtra("web_title", chatUrl.name)
                    putExtra("need_token", chatUrl.redirect_type == "oauth2")
                    putExtra("show_more", false)
                    putExtra("url_data", chatUrl.url)
                }
                startActivity(intent)
            }

        }

        // The renewal screen gets everything it needs from the order row, including its flag and
        // end date.
        adapter.setSelfRenewListener { order ->
            val intent = Intent(this@UserOrderActivity, SelfServiceRenewActivity::class.java).apply {
                putExtra("order_code", order.order_code)
                putExtra("hotel_code", order.hotel_code)
                putExtra("hotel_name", order.hotel_name)
                putExtra("room_type", order.room_type)
                putExtra("room_name", order.room_name)
                putExtra("end_date", order.end_date)
                putExtra("order_flag", order.flag)
            }
            startActivity(intent)

        }
        toast = HomeInnToastDialog(this@UserOrderActivity)
        // One dialog is built here and reused. Its delete button sends whatever codes the most
        // recent swipe stored.
        confirm = HomeInnAlertDialog(this@UserOrderActivity).cancelable(true).cancelOutside(true)
                .setContent(R.string.warning_del_order)
                .setFirstButton(R.string.label_cancel, null)
                .setSecondButton(R.string.label_del, View.OnClickListener {
                    // Setting isLoading makes swipes and list requests wait until the delete
                    // returns; both callbacks clear it.
                    showStatus(STATUS_PROGRESS)
                    isLoading = true
                    orderApi.postDelOrder(deleteOrderCode, deleteHotelCode, dataManager.getToken(), "android")
                            .enqueue(object : retrofit2.Callback<ApiResponse<Any>> {
                                override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                                    showStatus(STATUS_DONE)
                                    isLoading = false
                                    toast.show(R.string.label_api_no_response)
                                }

                                override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                                    showStatus(STATUS_DONE)
                                    isLoading = false
                                    if (response != null && response.isSuccessful) {
                                        if (response.body()?.result_code == 0) {
                                            // The row is removed from the adapter and from orders
                                            // at the same index, keeping the two aligned. With
                                            // three orders and deletePosition 1, orders keeps
                                            // indices 0 and 2.
                                            adapter.removeByPosition(deletePosition)
                                            orders = orders.filterIndexed { index, _ -> index != deletePosition }.toTypedArray()
                                            // On success, the server's message is shown only when
                                            // it is present.
                                            if (!response.body()?.result.isNullOrEmpty()) {
                                                toast.show(response.body()?.result)
                                            }
                                        } else {
                                            // On a non-zero result_code, the server's message is
                                            // shown in place of the generic failure text when it
                                            // has one.
                                            if (!response.body()?.result.isNullOrEmpty()) {
                                                toast.show(response.body()?.result)
                                            } else {
                                                toast.show(R.string.warning_order_del_failed)
                                            }
                                        }
                                    } else {
                                        toast.show(R.string.label_api_no_response)
                                    }
                                }

                            })
                })

        // Switching tabs resets the target tab's counter and orders, then loads its first page.
        // Nothing happens while a request is pending.
        findViewById<RadioGroup>(R.id.detail_type_tab).setOnCheckedChangeListener { _, checkId ->
            if (!isLoading) {
                isLoading = true
                findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
                findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false
                showStatus(STATUS_PROGRESS)
                findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
                // Rows are cleared and the list is scrolled to the top before the new request, so
                // the old tab's orders are not shown while it loads.
                adapter.setDataSource(null, orderType)
                findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
                if (checkId == R.id.content_tab_left) {
                    Analytics.onEvent("user_hotelorder_tab", mapOf("tab_name" to "当前订单"))
                    // On the useful tab, swipe delete and load-more are turned off; on the all
                    // tab, both are turned on.
                    findViewById<XRecyclerView>(R.id.order_list)?.setSwipeEnable(false)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                    orderType = TYPE_USEFUL
                    usefulPage = 0
                    orders = arrayOf()
                    orderApi.getOrders(dataManager.getToken(), orderType, usefulPage)
                            .enqueue(orderCallback)
                } else {
                    Analytics.onEvent("user_hotelorder_tab", mapOf("tab_name" to "历史订单"))
                    findViewById<XRecyclerView>(R.id.order_list)?.setSwipeEnable(true)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
                    orderType = TYPE_ALL
                    allPage = 0
                    orders = arrayOf()
                    orderApi.getOrders(dataManager.getToken(), orderType, allPage)
                            .enqueue(orderCallback)
                }
                Utils.log("data type check = " + orderType + " check id = " + checkId)
                // Rebuilds the options menu once the tab has changed.
                invalidateOptionsMenu()
            }
        }
        // Both pull gestures and swipe start off; page-0 responses turn them on as the data
        // allows.
        findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.order_list)?.setSwipeEnable(false)
        findViewById<XRecyclerView>(R.id.order_list).layoutManager = LinearLayoutManager(this@UserOrderActivity)
        findViewById<XRecyclerView>(R.id.order_list)?.adapter = adapter
        // swipe menu with a delete button for each order
        findViewById<XRecyclerView>(R.id.order_list)?.setMenuCreator { menu ->
            val item = com.an.xrecyclerview.swipemenu.d(applicationContext)
            item.d(R.color.white)
            // The value is 90 dp converted to pixels for this screen.
            item.e(dp2px(this@UserOrderActivity, 90f))
            item.c(R.drawable.item_del_btn)
            menu.a(item)
        }
        // Only stores the row and shows the confirmation; nothing is deleted until the dialog's
        // delete button is pressed. If the adapter has no order at that position, the codes from
        // the previous swipe remain.
        findViewById<XRecyclerView>(R.id.order_list)?.setOnSwipedMenuItemClickListener { position, _, _, _ ->
            if (!isLoading) {
                deletePosition = position
                adapter.getOrderInfo(position)?.let { order ->
                    deleteOrderCode = order.order_code
                    deleteHotelCode = order.hotel_code
                }
                confirm.show()
            }
        }
        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshListener(object : XRecyclerView.b {
            // Restarts the current tab from page 0 with an empty orders array, unless a request is
            // already pending.
            override fun a() {
                if (!isLoading) {
                    //下拉刷新，只用来请求最新订单的网络
                    if (orderType == TYPE_ALL) {
                        allPage = 0
                        orders = arrayOf()
                        isLoading = true
                        findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
                        findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false

                        orderApi.getOrders(dataManager.getToken(), orderType, allPage)
                                .enqueue(orderCallback)
                    } else if (orderType == TYPE_USEFUL) {
                        usefulPage = 0
                        orders = arrayOf()
                        isLoading = true
                        findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
                        findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false

                        orderApi.getOrders(dataManager.getToken(), orderType, usefulPage)
                                .enqueue(orderCallback)
                    }
                }
            }

            // load the next page
            override fun b() {
                // The counter goes up before the request, for example allPage 0 to 1; the callback
                // lowers it again if that page fails or is empty.
                if (!isLoading) {
                    if (orderType == TYPE_USEFUL) {
                        usefulPage++

                        orderApi.getOrders(dataManager.getToken(), orderType, usefulPage)
                                .enqueue(orderCallback)

                    } else {
                        allPage++

                        orderApi.getOrders(dataManager.getToken(), orderType, allPage)
                                .enqueue(orderCallback)
                    }

                    isLoading = true
                    findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
                    findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false

                }
            }
        })
    }

    /**
     * Reloads the first page of the current tab. Unlike onResume, it neither checks isLoading nor
     * empties orders, so the first page is appended to any orders already held.
     */
    override fun loadData() {
        findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
        isLoading = true
        findViewById<RadioButton>(R.id.content_tab_left).isEnabled = false
        findViewById<RadioButton>(R.id.content_tab_right).isEnabled = false

        showStatus(STATUS_PROGRESS)
        if (orderType == TYPE_ALL) {
            allPage = 0
            orderApi.getOrders(dataManager.getToken(), orderType, allPage)
                    .enqueue(orderCallback)
        } else if (orderType == TYPE_USEFUL) {
            usefulPage = 0
            orderApi.getOrders(dataManager.getToken(), orderType, usefulPage)
                    .enqueue(orderCallback)
        }
    }

    /**
     * The new intent can change the back mode. With special_back set, the left tab is checked, and
     * the tab group's listener then reloads the useful list if that tab was not already checked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        specialBack = intent.getBooleanExtra("special_back", false)
        if (specialBack) {
            orderType = TYPE_USEFUL
            findViewById<RadioButton>(R.id.content_tab_left)?.isChecked = true
        }
    }

    /**
     * Each resume reloads the current tab from page 0 unless a request is pending, so coming back
     * from detail, checkout or payment screens shows fresh data.
     */
    override fun onResume() {
        super.onResume()
        if (!isLoading) {
            showStatus(STATUS_PROGRESS)
            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
            isLoading = true
            findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = false
            findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = false
            findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
            adapter.setDataSource(null, orderType)
            if (orderType == TYPE_ALL) {
                allPage = 0
                orders = arrayOf()
                orderApi.getOrders(dataManager.getToken(), orderType, allPage)
                        .enqueue(orderCallback)
            } else if (orderType == TYPE_USEFUL) {
                usefulPage = 0
                orders = arrayOf()
                orderApi.getOrders(dataManager.getToken(), orderType, usefulPage)
                        .enqueue(orderCallback)
            }
        }
    }

    /**
     * With special_back set, MainActivity is started with the user tab requested.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the task. In
     * both cases this screen finishes.
     */
    override fun onBackPressed() {
        if (specialBack) {
            val intent = Intent(this@UserOrderActivity, MainActivity::class.java).apply {
                putExtra("frag_type", R.id.main_tab_user)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    /**
     * Shows the banner only on the useful tab, and only when its android_url is not empty;
     * otherwise hides it. The close button hides it until the next list response calls this again.
     */
    private fun loadFestivalProgress() {
        if (orderType == TYPE_USEFUL && eventBanner != null && eventBanner!!.android_url.isNotEmpty()) {
            findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.VISIBLE
            // The image load is skipped once the activity is finishing.
            if (!isFinishing) {
                Glide.with(this@UserOrderActivity).load(eventBanner!!.image).into(findViewById<RoundImageView>(R.id.order_event_image))
            }
            findViewById<FrameLayout>(R.id.order_event_layout)?.setOnClickListener {
                val intent = Intent(this@UserOrderActivity, WebViewActivity::class.java).apply {
                    putExtra("web_title", eventBanner!!.name)
                    putExtra("url_data", eventBanner!!.android_url)
                    // A token is requested only when redirect_type is oauth2.
                    putExtra("need_token", eventBanner!!.redirect_type.isNotEmpty() && eventBanner!!.redirect_type == "oauth2")
                }
                startActivity(intent)

            }
            findViewById<ImageView>(R.id.order_event_close_btn)?.setOnClickListener {
                findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.GONE
            }
        } else {
            findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.GONE
        }
    }

    /**
     * A null order code is passed to the dialog as an empty string.
     */
    private fun showPayDialog(context: Context, code: String?) {
        val dialog = OrderPayDialog(context, code ?: "")
        dialog.show()
    }

    /**
     * These values are sent to getOrders as the type and compared against orderType to choose the
     * tab's counter.
     */
    companion object {
        const val TYPE_USEFUL = "useful"
        const val TYPE_ALL = "all"
    }

}
