/*
 * Shows the signed-in user's coupons, one kind per tab, and the count for that kind. Picking a tab
 * sets couponType, the list adapter and the count text, then calls loadData. loadData cancels any
 * pending list request and starts the request for the current type. One of three callbacks shows
 * the result, clears the loading flag and refreshes the count from the OtherInfo held in `other`,
 * which onResume fetches when none was available.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponAdapter2
import com.lorrelix.homeinn.adapter.MainAdapter
import com.lorrelix.homeinn.adapter.YxCouponAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon2
import com.lorrelix.homeinn.model.OtherInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.model.YXCoupon
import com.lorrelix.homeinn.util.ActivityHelper

import kotlinx.android.synthetic.main.activity_user_coupon.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps one list request in flight at a time, so the fields below are shared by the tab listener,
 * loadData and the callbacks on the main thread.
 */
class UserCouponActivity : BaseActivity() {
    /**
     * Values carried by the "coupon_type" extra and held in couponType; 1 is also the default when
     * the extra is absent.
     */
    companion object {
        const val TYPE_COUPON = 1
        const val TYPE_GOODS = 2
        const val TYPE_HOUR_COUPON = 3
        const val TYPE_TRIP = 4
        const val TYPE_EXTERNAL = 5
        const val TYPE_HOUR = 6
    }

    /**
     * Each lateinit is assigned in onCreate before any listener or callback can touch it.
     */
    private lateinit var userApi: UserAPIService
    private lateinit var layoutInflater: LayoutInflater
    private lateinit var packageAdapter: CouponAdapter2
    private lateinit var mainAdapter: MainAdapter
    private lateinit var goodsAdapter: YxCouponAdapter
    private lateinit var dataManager: DataManager

    /**
     * Set by loadData and cleared by any callback that is not dropped as canceled; while true, the
     * detail button does nothing.
     */
    private var loading = false
    private var userInfo: UserInfo? = null
    /**
     * Chooses both the API call in loadData and which OtherInfo count field is shown.
     */
    private var couponType = 1
    /**
     * Only the goods request sends this; a tab change resets it to 0 and the pull listener raises
     * it by one per extra page.
     */
    private var pageIndex = 0
    /**
     * Source of every count shown; when it is null, onResume asks the server for it.
     */
    private var other: OtherInfo? = null
    /**
     * Star-projected because the coupon, goods and hour-coupon calls have different response
     * types; kept so the next loadData can cancel it.
     */
    private var listCall: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_coupon)
        dataManager = DataManager(this)
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            ActivityHelper.handleRouter(this)
        }
        // A missing extra falls back to 1, so the coupon tab is checked below.
        couponType = intent.getIntExtra("coupon_type", 1)

        // An OtherInfo in the intent wins only when the extra exists and is non-null; otherwise
        // the copy cached by DataManager is used, which may itself be null.
        other = if (intent.hasExtra("other_info") && intent.getSerializableExtra("other_info") != null) {
            (intent.getSerializableExtra("other_info") as OtherInfo)
        } else {
            dataManager.otherInfo()
        }

        userInfo = dataManager.userInfo()
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        layoutInflater = LayoutInflater.from(this)
        packageAdapter = CouponAdapter2(this)
        mainAdapter = MainAdapter(this)
        goodsAdapter = YxCouponAdapter(this)
        coupon_list.layoutManager = LinearLayoutManager(this)
        // Both pull features start off; only the goods callback turns load-more on, after a first
        // page of 10 or more items.
        coupon_list?.setPullLoadMoreEnable(false)
        coupon_list?.setPullRefreshEnable(false)

        coupon_list?.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
            }

            // Advances to the next page, then reloads with the current couponType; only the goods
            // request actually sends pageIndex.
            override fun b() {
                pageIndex++
                loadData()
            }
        })

        // For types 1 to 5, logs an event and opens the used-coupon screen with the current type;
        // any other type returns early from the else branch without logging or opening anything.
        coupon_btn?.setOnClickListener {
            if (loading) return@setOnClickListener
            when (couponType) {
                TYPE_COUPON -> {
                }
                TYPE_GOODS -> {
                }
                TYPE_HOUR_COUPON -> {
                }
                TYPE_TRIP -> {
                }
                TYPE_EXTERNAL -> {
                }
                else -> {

                    return@setOnClickListener
                }
            }
            Analytics.logger.log("asset_ticket_record")
            startActivity(Intent(this, UserCouponUsedActivity::class.java).putExtra("coupon_type", couponType))
        }

        // Every branch sets the type, the count from its own OtherInfo field (0 while `other` is
        // null) and the adapter, and gives the button the same text and style. The goods tab is
        // the only one using goodsAdapter. Resetting pageIndex first makes a goods tab always
        // start from the first page.
        coupon_type_tab.setOnCheckedChangeListener({ group, checkedId ->
            pageIndex = 0
            when (checkedId) {
                R.id.trip_tab -> {
                    couponType = TYPE_TRIP
                    coupon_num_text?.text = (other?.stq_num ?: 0).toString()
                    coupon_list?.adapter = packageAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                    coupon_btn.setBackgroundResource(R.drawable.origin_border_round_btn)
                    coupon_btn.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                }
                R.id.coupon_tab ->{
                    Analytics.logger.log("asset_ticket_tab", mapOf("ticket_name" to ""))
                    couponType = TYPE_COUPON
                    coupon_num_text?.text = (other?.coupon_num ?: 0).toString()
                    coupon_list?.adapter = packageAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                    coupon_btn.setBackgroundResource(R.drawable.origin_border_round_btn)
                    coupon_btn.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                }
                R.id.hour_coupon_tab -> {
                    couponType = TYPE_HOUR_COUPON
                    coupon_num_text?.text = (other?.szfq_num ?: 0).toString()
                    coupon_list?.adapter = packageAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                    coupon_btn.setBackgroundResource(R.drawable.origin_border_round_btn)
                    coupon_btn.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                }
                R.id.external_tab -> {
                    couponType = TYPE_EXTERNAL
                    coupon_num_text?.text = (other?.wbp_num ?: 0).toString()
                    coupon_list?.adapter = packageAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                    coupon_btn.setBackgroundResource(R.drawable.origin_border_round_btn)
                    coupon_btn.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                }
                R.id.goods_tab -> {
                    Analytics.logger.log("asset_ticket_tab", mapOf("ticket_name" to ""))
                    couponType = TYPE_GOODS
                    coupon_num_text?.text = (other?.yx_cop ?: 0).toString()
                    coupon_list?.adapter = goodsAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                    coupon_btn.setBackgroundResource(R.drawable.origin_border_round_btn)
                    coupon_btn.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                }

            }
            // Runs for every check change; an id matching no branch reloads with the previous
            // couponType.
            loadData()
        })

        // Checking a tab fires the listener registered just above, and that listener makes the
        // first loadData call, so this must stay after the listener is set. For a type outside 1
        // to 5, no tab is checked and nothing here starts a load.
        when (couponType) {
            TYPE_COUPON -> {
                coupon_tab.isChecked = true
            }
            TYPE_HOUR_COUPON -> {
                hour_coupon_tab.isChecked = true
            }
            TYPE_GOODS -> {
                goods_tab.isChecked = true
            }
            TYPE_TRIP -> {
                trip_tab.isChecked = true
            }
            TYPE_EXTERNAL -> {
                external_tab.isChecked = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_used_coupon, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens the coupon exchange page in WebViewActivity with need_token set and a URL
            // template that has a positional %1$s placeholder.
            R.id.coupon_used -> {
                //跳转到优惠券兑换的页面
                startActivity(Intent(this, WebViewActivity::class.java)
                        .putExtra("need_token", true)
                        .putExtra("web_title", getString(R.string.label_coupon_change))
                        .putExtra("url_data", "https://m.hotel-app.example/coupons/exchange_coupon?auth_code=%1\$s&client_info=android"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the list and shows progress until a callback decides what to display.
     */
    override fun loadData() {
        loading = true
        showStatus(STATUS_PROGRESS)
        coupon_list?.visibility = View.GONE
        // Cancelling a pending request makes Retrofit report it through onFailure, where the
        // isCanceled check drops it before it can overwrite the new tab's state.
        listCall?.cancel() // the tab left before its answer came
        // The else branch leaves listCall null, so a later loadData has nothing to cancel.
        listCall = when (couponType) {
            TYPE_COUPON -> {
                // TYPE_COUPON and TYPE_HOUR_COUPON both call getHourCoupons, with two and three
                // arguments respectively, and share hourCouponCallback, which picks the count by
                // couponType.
                userApi.getHourCoupons(dataManager.token(), "").apply { enqueue(hourCouponCallback) }
            }
            TYPE_GOODS -> {
                // The only paged request; "0" is sent together with the current pageIndex.
                userApi.queryYXCoupons(dataManager.token(), "0", pageIndex).apply { enqueue(goodsCallback) }
            }
            TYPE_HOUR_COUPON -> {
                userApi.getHourCoupons(dataManager.token(), "", "").apply { enqueue(hourCouponCallback) }
            }
            TYPE_TRIP -> {
                // Trip and external coupons use the same endpoint and callback; external adds "1"
                // as a second argument.
                userApi.getCoupons(dataManager.token())
                        .apply { enqueue(couponCallback) }
            }
            TYPE_EXTERNAL -> {
                userApi.getCoupons(dataManager.token(), "1")
                        .apply { enqueue(couponCallback) }
            }
            else -> null
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetches counts only while none were found; once loadFestivalProgress stores a value
        // here, later resumes skip the request.
        if (other == null) {
            loadFestivalProgress()
        }
    }

    /**
     * Handles the trip and external lists.
     */
    private val couponCallback = object : Callback<ApiResponse<Array<Coupon2>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>, t: Throwable) {
            // A canceled call returns before touching `loading`, which the newer loadData has
            // already set.
            if (call.isCanceled) return
            loading = false
            coupon_list?.c()
            coupon_list?.d()
            coupon_list?.setPullLoadMoreEnable(false)
            coupon_list?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
            num_layout?.visibility = View.VISIBLE
            // Only trip and external have a branch here, matching the two types this callback
            // serves.
            when (couponType) {
                TYPE_TRIP -> coupon_num_text?.text = (other?.stq_num ?: 0).toString()
                TYPE_EXTERNAL -> coupon_num_text?.text = (other?.wbp_num ?: 0).toString()
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>, response: Response<ApiResponse<Array<Coupon2>>>) {
            // STATUS_DONE is set first and then replaced by any error or no-data status chosen
            // below.
            showStatus(STATUS_DONE)
            loading = false
            coupon_list?.c()
            coupon_list?.d()
            coupon_list?.setPullLoadMoreEnable(false)

            if (response.isSuccessful) {
                //请求成功
                when (response.body()?.result_code) {
                    // Code 0 with a non-empty array shows the list; a null or empty array shows
                    // the no-data status with the server's result text.
                    0 -> {
                        if (response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                            coupon_list?.visibility = View.VISIBLE
                            packageAdapter.setData(response.body()?.data, CouponAdapter2.Type.listType())
                        } else {
                            //无数据
                            showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, response.body()?.result, View.GONE)
                        }
                    }
                    // 1001 shows the no-data status without the last visibility argument; any
                    // other code shows the network-error status with the server's text.
                    1001 -> {
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, response.body()?.result)
                    }
                    else -> {
                        showStatus(STATUS_ERROR_NETWORK, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                    }
                }

            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }
            num_layout?.visibility = View.VISIBLE
            when (couponType) {
                TYPE_TRIP -> coupon_num_text?.text = (other?.stq_num ?: 0).toString()
                TYPE_EXTERNAL -> coupon_num_text?.text = (other?.wbp_num ?: 0).toString()
            }
        }
    }

    /**
     * Handles the paged goods list; page 0 replaces the adapter data and later pages append.
     */
    private val goodsCallback = object : Callback<ApiResponse<Array<YXCoupon>>> {
        override fun onFailure(call: Call<ApiResponse<Array<YXCoupon>>>?, t: Throwable?) {
            if (call?.isCanceled == true) return
            loading = false
            // Turns the coupon and goods tabs back on so the user can switch or retry after a
            // failure.
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            coupon_list?.c()
            coupon_list?.d()
            coupon_list?.setPullLoadMoreEnable(false)
            coupon_list?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = (other?.yx_cop ?: 0).toString()
        }

        // Unlike the other callbacks, this one does not reset load-more up front; each branch
        // below decides it.
        override fun onResponse(call: Call<ApiResponse<Array<YXCoupon>>>?, response: Response<ApiResponse<Array<YXCoupon>>>?) {
            showStatus(STATUS_DONE)
            loading = false
            coupon_list?.c()
            coupon_list?.d()

            if (response?.isSuccessful == true) {
                //访问服务器正常
                if (response.body()?.result_code == 0) {
                    //请求成功
                    if (pageIndex > 0 || response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                        coupon_list?.visibility = View.VISIBLE
                        if (pageIndex == 0) {
                            //加载首页数据
                            goodsAdapter.setData(response.body()?.data)
                            val size = response.body()?.data?.size ?: 0
                            // A first page of 7 items turns load-more off; 10 or more keep it on
                            // for the pull listener.
                            if (size < 10) {
                                //禁用更多功能
                                coupon_list?.setPullLoadMoreEnable(false)
                            } else {
                                coupon_list?.setPullLoadMoreEnable(true)
                            }
                        } else {
                            // An empty later page stops further loading and leaves the existing
                            // rows; a non-empty one is appended.
                            if (response.body()?.data == null || response.body()?.data!!.isEmpty()) {
                                //禁用更多功能
                                coupon_list?.setPullLoadMoreEnable(false)
                            } else {
                                goodsAdapter.addData(response.body()?.data)
                            }
                        }
                    } else {
                        //无数据
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.warning_no_goods_coupon), View.GONE)
                    }

                } else {
                    // A non-zero result code shows the server-error status with the server's own
                    // text.
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                }
            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }
            // Runs on every path of onResponse, failed or not, so the count always reflects
            // `other`.
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = (other?.yx_cop ?: 0).toString()
        }
    }

    /**
     * Fetches fresh counts, sending the cached version or an empty string; failures are ignored,
     * so `other` stays null and the next onResume tries again.
     */
    private fun loadFestivalProgress() {
        userApi.getUserNum(dataManager.token(), dataManager.otherInfo()?.version ?: "").enqueue(object : Callback<ApiResponse<OtherInfo>> {
            override fun onFailure(call: Call<ApiResponse<OtherInfo>>, t: Throwable) {
            }

            override fun onResponse(call: Call<ApiResponse<OtherInfo>>, response: Response<ApiResponse<OtherInfo>>) {
                if (response.isSuccessful) {
                    if (response.body()?.result_code == 0) {
                        if (response.body()?.data != null) {
                            //更新用户数据
                            val loadedOtherInfo = response.body()?.data

                            if (loadedOtherInfo != null) {
                                //更新用户信息(更新低碳点)
                                val info = dataManager.userInfo()
                                // Copies the returned carbon_points into the stored user info
                                // before saving it.
                                info?.carbon_points = loadedOtherInfo.carbon_points
                                dataManager.saveUserInfo(info)

                                // A cached OtherInfo is kept and only its version updated, so its
                                // counts stay as cached; the server's counts are used only when
                                // nothing was cached.
                                val otherInfo = dataManager.otherInfo() ?: loadedOtherInfo
                                otherInfo.version = loadedOtherInfo.version

                                dataManager.saveOtherInfo(otherInfo)
                                // Storing the result here stops onResume from fetching again.
                                other = otherInfo
                                // Chooses the count for the current tab; TYPE_COUPON and any other
                                // type fall to coupon_num.
                                coupon_num_text?.text = (when (couponType) { TYPE_TRIP -> otherInfo.stq_num; TYPE_EXTERNAL -> otherInfo.wbp_num
                                    TYPE_GOODS -> otherInfo.yx_cop; TYPE_HOUR_COUPON -> otherInfo.szfq_num; else -> otherInfo.coupon_num }).toString()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Serves both TYPE_COUPON and TYPE_HOUR_COUPON.
     */
    private val hourCouponCallback = object:Callback<ApiResponse<Array<Coupon2>>>{
        override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>?, response: Response<ApiResponse<Array<Coupon2>>>?){
            // The list stays hidden unless a non-empty array is shown below.
            coupon_list?.visibility=View.GONE
            showStatus(STATUS_DONE)
            loading = false
            coupon_list?.c()
            coupon_list?.d()
            coupon_list?.setPullLoadMoreEnable(false)

            if (response?.isSuccessful == true){
                // A null body skips every branch, leaving only STATUS_DONE with the list hidden.
                response.body()?.let {
                    if(it.result_code == 0){
                        if (it.data != null ){
                            if(it.data!!.isNotEmpty()) {
                                packageAdapter.setData(it.data, CouponAdapter2.Type.listType())
                                coupon_list.visibility = View.VISIBLE
                                // Leaves the let block early so the no-data status below is not
                                // shown over the list.
                                return@let
                            }
                        }
                        // Reached for code 0 with a null or empty array.
                        coupon_list.visibility=View.GONE
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.warning_no_useful_coupon))
                    }else{
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                    }
                }
            }
            else {
                showStatus(STATUS_ERROR_NETWORK)
            }
            num_layout?.visibility = View.VISIBLE
            // The count comes from szfq_num for hour coupons and coupon_num for the coupon tab.
            if (couponType == TYPE_HOUR_COUPON){
                coupon_num_text?.text = (other?.szfq_num ?:0).toString()
            }else{
                coupon_num_text?.text = (other?.coupon_num ?:0).toString()
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>?, t: Throwable?) {
            // Drops canceled calls like the other callbacks; otherwise it re-enables both tabs and
            // shows the network-error status.
            if (call?.isCanceled == true) return
            coupon_list?.visibility=View.GONE
            coupon_list?.c()
            coupon_list?.d()
            coupon_tab?.isEnabled=true
            goods_tab?.isEnabled=true
            loading = false
            showStatus(STATUS_ERROR_NETWORK)
            num_layout?.visibility = View.VISIBLE
            if (couponType == TYPE_HOUR_COUPON){
                coupon_num_text?.text = (other?.szfq_num ?:0).toString()
            }else{
                coupon_num_text?.text = (other?.coupon_num ?:0).toString()
            }
        }
    }

}
