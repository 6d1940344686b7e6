/*
 * Loads the signed-in user's breakfast coupons and shows them in an XListView, with a header row
 * above them. onCreate wires the list to the inner adapter and starts loadCoupons. loadCoupons
 * hides the list, shows the loading state and enqueues a request. productCallback then fills the
 * adapter or shows an empty, error or failure state. Every callback path sets couponCount, which
 * the adapter's header row reads when it draws, so the adapter depends on state the callback
 * shares with the activity.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.view.maxwin.view.XListView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBreakfastActivity : BaseActivity() {

    /**
     * Both outcomes clear the loading flag and turn pull-to-refresh back on; load-more stays off
     * after loadCoupons disables it.
     */
    private val productCallback = object : Callback<ApiResponse<Array<Coupon>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Coupon>>>?, t: Throwable?) {
            resetLoading()
            list.setPullRefreshEnable(true)
            list.visibility = View.GONE
            showState(STATE_FAILURE)
            couponCount = 0
        }

        override fun onResponse(call: Call<ApiResponse<Array<Coupon>>>?,
                                response: Response<ApiResponse<Array<Coupon>>>?) {
            showState(STATE_NORMAL)
            resetLoading()
            list.setPullRefreshEnable(true)
            // A null response counts as unsuccessful here, as does any non-2xx HTTP status.
            if (response?.isSuccessful ?: false) {
                val body = response?.body()
                // A result_code of 0 means the server accepted the request; any other code shows
                // the server's result text as an error state.
                if (body?.result_code == 0) {
                    val items = body?.data
                    if (items?.isNotEmpty() ?: false) {
                        list.visibility = View.VISIBLE
                        // items cannot be null in this branch because isNotEmpty returned true, so
                        // the empty-array fallback only satisfies the type.
                        adapter.items = items ?: emptyArray()
                        adapter.notifyDataSetChanged()
                    } else {
                        list.visibility = View.GONE
                        showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_breakfast_coupon))
                    }
                } else {
                    showState(STATE_ERROR, R.drawable.no_data_icon, body?.result)
                }
                // The header count follows the size of data even when result_code is nonzero; for
                // example, three coupons make the header show 3.
                couponCount = body?.data?.size ?: 0
            } else {
                list.visibility = View.GONE
                showState(STATE_FAILURE)
                couponCount = 0
            }
        }

    }

    private lateinit var inflater: LayoutInflater

    private lateinit var userApi: UserAPIService

    private var page = 0

    private lateinit var adapter: BreakfastAdapter

    private lateinit var list: XListView

    /**
     * Set true when a request starts and cleared in both callback methods.
     */
    private var loading = false

    private var couponCount = 0

    private fun resetLoading() {
        loading = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_breakfast)
        setTitleText("")
        userApi = ApiFactory.create(UserAPIService::class.java)
        inflater = LayoutInflater.from(this)
        adapter = BreakfastAdapter()
        list = findViewById(R.id.content_list) as XListView
        list.setXListViewListener(object : XListView.XListViewListener {
            override fun onLoadMore() {
                // The page counter rises before each reload triggered by pulling up.
                page += 1
                loadCoupons()
            }

            override fun onRefresh() {
            }
        })
        list.setAdapter(adapter)
        loadCoupons()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Both pull gestures are disabled while the request is in flight, so a second pull cannot
     * start an overlapping load.
     */
    fun loadCoupons() {
        loading = true
        list.visibility = View.GONE
        showState(STATE_LOADING)
        list.setPullLoadEnable(false)
        list.setPullRefreshEnable(false)
        // The stored user token authenticates the request; the other two arguments are fixed
        // values passed as they stand.
        val token = UserPrefs.getUserToken()
        userApi.getProduct(token, "android", "ZCQ").enqueue(productCallback)

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // Position 0 is the header row; the coupons follow it.
    private inner class BreakfastAdapter : BaseAdapter() {
        var items: Array<Coupon> = emptyArray()
        /**
         * One extra row for the header, so an empty coupon array still gives a count of 1.
         */
        override fun getCount(): Int = items.size + 1

        override fun getItem(position: Int): Any? {
            // Maps a list position to a coupon index; for example, with two coupons, position 2
            // gives items[1], while positions 0 and 3 give null.
            return if (position - 1 < items.size && position > 0)
                items.get(position - 1)
            else
                null
        }

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * A new row is inflated on every call and the recycled view passed in is not reused.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            val item: Coupon?
            val ret = if (position == 0) {
                // The header shows the breakfast label and couponCount formatted through
                // coupon_format.
                val v = inflater.inflate(R.layout.item_coupon_header, null, false)
                (v.findViewById(R.id.type_text) as TextView).text = getString(R.string.label_breakfast)
                (v.findViewById(R.id.number_text) as TextView).text = getString(R.string.coupon_format, couponCount.toString())
                v
            } else {
                val v = inflater.inflate(R.layout.item_coupon, null, false)
                item = items[position - 1]
                // Every coupon row uses the normal style: the tag is hidden, and the background
                // and value colour come from the normal coupon resources.
                v.findViewById<View>(R.id.coupon_tag).visibility = View.GONE
                v.findViewById<View>(R.id.coupon_layout).setBackgroundResource(R.drawable.coupon_normal_bg)
                (v.findViewById(R.id.coupon_value) as TextView).setTextColor(
                        ResourcesCompat.getColor(resources, R.color.coupon_normal_color, theme)
                )
                (v.findViewById(R.id.coupon_value) as TextView).text =
                        getString(R.string.balance_format, item.price)
                (v.findViewById(R.id.coupon_number) as TextView).text = item.code
                (v.findViewById(R.id.coupon_title) as TextView).text = item.name
                (v.findViewById(R.id.coupon_date) as TextView).text = item.end_date
                v

            }
            return ret
        }


    }
}
