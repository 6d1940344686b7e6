/*
 * Shows the user's goods coupons, fetched from the user API, as a list that starts with a count
 * header, plus a button that opens a web page for buying more. onCreate wires the list and the
 * button, then calls loadGoods. loadGoods hides the list, shows a loading status and enqueues a
 * request whose result arrives in GoodsCallback. The callback sets the shared fields loading and
 * couponCount, replaces the adapter's items and switches the status view between success, empty,
 * server-message and error. GoodsAdapter reads couponCount and items directly, so rows reflect the
 * most recent response.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.view.maxwin.view.XListView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserGoodsActivity : BaseActivity() {
    private lateinit var inflater: LayoutInflater //LayoutInflater实例
    private lateinit var userApi: UserAPIService //UserAPIService接口
    private lateinit var adapter: GoodsAdapter // 列表adapter
    private lateinit var list: XListView //列表视图
    private var page: Int = 0 // 页码
    private var loading: Boolean = false // 正在加载
    /**
     * Holds the size of the last response's data, or 0 after a failure; the adapter's header row
     * displays it.
     */
    private var couponCount: Int = 0 // 数目
    /**
     * A single callback instance serves every request; as an inner class it can update this
     * activity's fields and views.
     */
    private val callback = GoodsCallback() // 获取商品


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_goods)
        initTitle("")

        inflater = LayoutInflater.from(this)
        userApi = ApiFactory.create(UserAPIService::class.java)

        adapter = GoodsAdapter()
        list = findViewById(R.id.content_list) as XListView
        list.setPullRefreshEnable(false)
        list.setXListViewListener(object : XListView.XListViewListener {
            override fun onRefresh() {}

            override fun onLoadMore() {
                page++
                loadGoods()
            }
        })
        list.setAdapter(adapter)
        (findViewById(R.id.buy_btn) as Button).setOnClickListener {
            MobclickAgent.onEvent(this@UserGoodsActivity, "goods_buy")

            val intent = Intent(this@UserGoodsActivity, WebViewActivity::class.java)
            // The URL contains a %1$s format placeholder, and the need_token extra is sent with it
            // for WebViewActivity to read.
            intent.putExtra("url_data", "https://shop.example?auth_code=%1\$s&client_info=android")
            intent.putExtra("need_token", true)
            intent.putExtra("web_title", getString(R.string.label_good))
            startActivity(intent)
        }


        loadGoods()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Sends the same request as the first load.
     */
    fun onRetry() {
        loadGoods()
    }

    //加载商品
    private fun loadGoods() {
        // Both pull gestures are disabled and the list is hidden before the request, so only the
        // loading status is visible while it runs; the callbacks later re-enable pull refresh
        // only.
        loading = true
        list.setPullLoadEnable(false)
        list.setPullRefreshEnable(false)
        findViewById<View>(R.id.content_list).visibility = View.GONE
        showStatus(BaseActivity.STATUS_LOADING)
        val token = PreferenceManager.getUserToken()
        // The token is read again on each call, and the request is asynchronous, so the outcome is
        // handled only in GoodsCallback.
        userApi.getProduct(token, "android", "YXQ").enqueue(callback)

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    //获取商品接口回调
    private inner class GoodsCallback : Callback<ApiResponse<Array<Coupon>>> {


        /**
         * Runs when no HTTP response was obtained; the count drops to 0 so the header cannot show
         * a stale number.
         */
        override fun onFailure(call: Call<ApiResponse<Array<Coupon>>>?, t: Throwable?) {
            loading = false
            list.setPullRefreshEnable(true)
            findViewById<View>(R.id.content_list).visibility = View.GONE
            couponCount = 0
            showStatus(BaseActivity.STATUS_ERROR)
        }

        override fun onResponse(call: Call<ApiResponse<Array<Coupon>>>?, response: Response<ApiResponse<Array<Coupon>>>?) {
            // Success is shown first, and the branches below may replace it with a no-data or
            // error status.
            showStatus(BaseActivity.STATUS_SUCCESS)
            loading = false
            list.setPullRefreshEnable(true)
            if (response != null && response.isSuccessful) {
                // A null body makes the comparison null == 0, which is false, so that case takes
                // the server-message branch with a null message.
                if (response.body()?.result_code == 0) {
                    // Null data counts as empty through the ?: false fallback, which leads to the
                    // no-goods message.
                    if (response.body()?.data?.isNotEmpty() ?: false) {
                        findViewById<View>(R.id.content_list).visibility = View.VISIBLE
                        response.body()?.data?.let { adapter.items = it }
                        adapter.notifyDataSetChanged()

                    } else {
                        findViewById<View>(R.id.content_list).visibility = View.GONE
                        showStatus(BaseActivity.STATUS_NO_DATA, R.drawable.no_data_icon, getString(R.string.warning_no_goods_coupon), View.GONE)
                    }

                } else {
                    showStatus(BaseActivity.STATUS_NO_DATA, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                }

                // The count is set even when result_code is nonzero, using whatever data the body
                // carries.
                couponCount = response.body()?.data?.size ?: 0

            } else {
                // Covers a null response or a non-2xx HTTP status.
                findViewById<View>(R.id.content_list).visibility = View.GONE
                couponCount = 0
                showStatus(BaseActivity.STATUS_ERROR)
            }
        }
    }

    //adapter
    private inner class GoodsAdapter : BaseAdapter() {
        var items: Array<Coupon> = arrayOf()

        override fun getCount(): Int {
            // One extra row is added for the header: with 3 coupons this returns 4, where position
            // 0 is the header and positions 1 to 3 map to items 0 to 2.
            return items.size + 1
        }

        override fun getItem(position: Int): Any? {
            // The header position and any out-of-range position return null instead of a coupon.
            return if (position - 1 < items.size && position > 0) {
                items[position - 1]
            } else {
                null
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View
            if (position == 0) {
                view = inflater.inflate(R.layout.item_coupon_header, null, false)
                (view.findViewById(R.id.type_text) as TextView).text = getString(R.string.label_goods)
                (view.findViewById(R.id.count_text) as TextView).text = getString(R.string.coupon_format, couponCount.toString())
            } else {
                view = inflater.inflate(R.layout.item_coupon, null, false)
                // Position is at least 1 here, so position - 1 indexes items from 0.
                val coupon = items[position - 1]
                // Each goods row hides the tag and uses the red background.
                view.findViewById<View>(R.id.coupon_tag).visibility = View.GONE
                view.findViewById<View>(R.id.coupon_layout).setBackgroundResource(R.drawable.coupon_red_bg)
                (view.findViewById(R.id.coupon_value) as TextView).setTextColor(
                        ResourcesCompat.getColor(
                                resources, R.color.spec_text_normal_color, theme))
                (view.findViewById(R.id.coupon_value) as TextView).text = getString(
                        R.string.balance_format, coupon.price)
                (view.findViewById(R.id.coupon_number) as TextView).text = coupon.code
                (view.findViewById(R.id.coupon_title) as TextView).text = coupon.name
                (view.findViewById(R.id.coupon_date) as TextView).text = coupon.end_date
            }

            return view
        }

    }


}
