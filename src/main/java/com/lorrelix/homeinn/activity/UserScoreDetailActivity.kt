/*
 * Shows a user's points balance and a paged history of point changes, for one of three point kinds
 * chosen by the "type" intent extra. onCreate checks the stored user, fills the header for that
 * kind and sets up the list. For kind "a" it also sets up a filter group, then calls loadData.
 * requestData sends a page-indexed request for the current type and queryStatus. One of two
 * callbacks appends the returned rows to content or pointDetails, and loadFestivalProgress hands
 * them to the matching adapter. The page counter and the loading flag are shared by both callbacks
 * and the list listener, so every outcome path moves page so it points at the last page that
 * actually loaded.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.PointDetailAdapter
import com.lorrelix.homeinn.adapter.ScoreRecordAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.PointDetail
import com.lorrelix.homeinn.model.ScoreRecord
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.ActivityHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserScoreDetailActivity : BaseActivity() {
    /**
     * Formats the current time shown as the list's last refresh time.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private lateinit var list: XRecyclerView
    private lateinit var toast: HomeInnToastDialog
    /**
     * True while a request is in flight; loadFestivalProgress only pushes rows to an adapter when
     * it is false.
     */
    private var loading = false
    /**
     * Zero-based page index sent with each request. Load-more increments it before requesting, and
     * failed or empty results step it back so the next load-more asks for the same page again.
     */
    private var page = 0
    private lateinit var dataManager: DataManager
    private lateinit var inflater: LayoutInflater
    private lateinit var user: UserInfo
    /**
     * Accumulated score records for every type other than "a"; emptied when a page-0 response
     * arrives.
     */
    private lateinit var content: Array<ScoreRecord>
    /**
     * Accumulated point detail rows for type "a", filled and emptied the same way as content.
     */
    private lateinit var pointDetails: Array<PointDetail>
    private lateinit var pointDetailAdapter: PointDetailAdapter
    private lateinit var scoreAdapter: ScoreRecordAdapter
    private lateinit var userApi: UserAPIService
    private var type: String = "a" //a、b、c 分别对应 points、b_points、carbon_points
    /**
     * Filter sent with point-detail queries; set from the radio group and only read when type is
     * "a".
     */
    private var queryStatus: String = "add"
    /**
     * Handles point-detail responses for type "a", deciding from page and the rows already held
     * whether to show an error state, a toast, more rows or another request.
     */
    private val pointDetailCallback = object : Callback<ApiResponse<Array<PointDetail>>> {
        override fun onFailure(call: Call<ApiResponse<Array<PointDetail>>>?, t: Throwable?) {
            t?.printStackTrace()
            showStatus(STATUS_DONE)
            list.d()
            list.c()
            list.setPullRefreshEnable(true)
            if (page == 0) {
                list.setRefreshTime(dateFormat.format(Date()))
            }
            // A failed load-more rolls page back. For example, a failure while fetching page 3
            // leaves page at 2, so the next load-more retries page 3. Rows already loaded stay;
            // the full network error state appears only when nothing has been loaded.
            if (page > 0) {
                page--
            }
            loading = false
            if (pointDetails.isNotEmpty()) {
                toast.show(R.string.label_api_no_response)
            } else {
                showStatus(STATUS_ERROR_NETWORK)
                list.setPullLoadMoreEnable(false)
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<PointDetail>>>?, response: Response<ApiResponse<Array<PointDetail>>>?) {
            list.setPullRefreshEnable(true)
            // Page 0 means a fresh load (the first load, a page-0 reset from the list listener, or
            // a filter change), so earlier rows are dropped before anything else is decided.
            if (page == 0) {
                pointDetails = emptyArray()
                list.setRefreshTime(dateFormat.format(Date()))
            }
            list.d()
            list.c()
            // HTTP-level failure. With no rows, page resets to 0 and the network error state is
            // shown; otherwise page steps back. Page is above 0 in that branch, because a page-0
            // response has just emptied pointDetails.
            if (response == null || !response.isSuccessful) {
                showStatus(STATUS_DONE)
                loading = false
                if (pointDetails.isEmpty()) {
                    page = 0
                    showStatus(STATUS_ERROR_NETWORK)
                    list.setPullLoadMoreEnable(false)
                } else {
                    page--
                    toast.show(R.string.label_api_no_response)
                }
                return
            }
            val body = response.body()
            // A null body also lands here, because a null result_code is not equal to 0.
            if (body?.result_code != 0) {
                showStatus(STATUS_DONE)
                loading = false
                if (pointDetails.isEmpty()) {
                    findViewById<XRecyclerView>(R.id.content_list)?.visibility = View.GONE
                    // Shows the server's result text when it is non-empty, otherwise the default
                    // no-data string.
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                            ?: getString(R.string.label_score_log_no_data), View.GONE)
                    list.setPullLoadMoreEnable(false)
                } else {
                    if (page > 0) {
                        page--
                    }
                    if (response.body()?.result.isNullOrEmpty()) {
                        toast.show(R.string.label_score_log_no_data)
                    } else {
                        toast.show(response.body()?.result)
                    }
                    list.setPullLoadMoreEnable(true)
                }
                return
            }
            val data = response.body()?.data
            if (!data.isNullOrEmpty()) {
                showStatus(STATUS_DONE)
                loading = false
                // Appending builds a new array holding the old rows followed by the new page.
                pointDetails += data!!
                list.setPullLoadMoreEnable(true)
                // loading was cleared just above, so this call does push the rows to the adapter.
                loadFestivalProgress()
            } else {
                // An empty page is handled three ways depending on page. Example: a fresh load
                // returns nothing for page 0, so page becomes 1 and page 1 is requested, with
                // loading still true. If page 1 is also empty and no rows exist, page goes back to
                // 0 and the no-data state is shown.
                if (page == 0) {
                    // 第一页没有数据时继续请求下一页
                    page++
                    requestData(true)
                } else if (page == 1 && pointDetails.isEmpty()) {
                    page = 0
                    findViewById<XRecyclerView>(R.id.content_list)?.visibility = View.GONE
                    loading = false
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                            ?: getString(R.string.label_score_log_no_data), View.GONE)
                } else {
                    // Empty page after rows exist, e.g. a load-more for page 4 returns nothing:
                    // page steps back to 3, a toast explains why, and load-more stays enabled.
                    showStatus(STATUS_DONE)
                    loading = false
                    if (page > 0) {
                        page--
                    }
                    if (pointDetails.isNotEmpty()) {
                        if (response.body()?.result.isNullOrEmpty()) {
                            toast.show(R.string.label_score_log_no_data)
                        } else {
                            toast.show(response.body()?.result)
                        }
                    } else {
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                                ?: getString(R.string.label_score_log_no_data), View.GONE)
                    }
                    list.setPullLoadMoreEnable(true)
                }
            }
        }
    }
    /**
     * Same decision flow as pointDetailCallback, but for score records of every type except "a",
     * accumulating into content.
     */
    private val scoreCallback = object : Callback<ApiResponse<Array<ScoreRecord>>> {
        override fun onFailure(call: Call<ApiResponse<Array<ScoreRecord>>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            list.d()
            list.c()
            list.setPullRefreshEnable(true)
            if (page == 0) {
                list.setRefreshTime(dateFormat.format(Date()))
            }
            if (page > 0) {
                page--
            }
            loading = false
            if (content.isNotEmpty()) {
                toast.show(R.string.label_api_no_response)
            } else {
                showStatus(STATUS_ERROR_NETWORK)
                list.setPullLoadMoreEnable(false)
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<ScoreRecord>>>?, response: Response<ApiResponse<Array<ScoreRecord>>>?) {
            list.setPullRefreshEnable(true)
            if (page == 0) {
                // A page-0 response discards the earlier records, even when the response then
                // turns out to be an error.
                content = emptyArray()
                list.setRefreshTime(dateFormat.format(Date()))
            }
            list.d()
            list.c()
            if (response == null || !response.isSuccessful) {
                showStatus(STATUS_DONE)
                loading = false
                if (content.isEmpty()) {
                    page = 0
                    showStatus(STATUS_ERROR_NETWORK)
                    list.setPullLoadMoreEnable(false)
                } else {
                    page--
                    toast.show(R.string.label_api_no_response)
                }
                return
            }
            val body = response.body()
            if (body?.result_code != 0) {
                showStatus(STATUS_DONE)
                loading = false
                if (content.isEmpty()) {
                    findViewById<XRecyclerView>(R.id.content_list)?.visibility = View.GONE
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                            ?: getString(R.string.label_score_log_no_data), View.GONE)
                    list.setPullLoadMoreEnable(false)
                } else {
                    if (page > 0) {
                        page--
                    }
                    if (response.body()?.result.isNullOrEmpty()) {
                        toast.show(R.string.label_score_log_no_data)
                    } else {
                        toast.show(response.body()?.result)
                    }
                    list.setPullLoadMoreEnable(true)
                }
                return
            }
            val data = response.body()?.data
            if (!data.isNullOrEmpty()) {
                showStatus(STATUS_DONE)
                loading = false
                content += data!!
                list.setPullLoadMoreEnable(true)
                loadFestivalProgress()
            } else {
                // As in pointDetailCallback, an empty page 0 triggers one follow-up request for
                // page 1 before no-data is reported.
                if (page == 0) {
                    // 第一页没有数据时继续请求下一页
                    page++
                    requestData(true)
                } else if (page == 1 && content.isEmpty()) {
                    page = 0
                    findViewById<XRecyclerView>(R.id.content_list)?.visibility = View.GONE
                    loading = false
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                            ?: getString(R.string.label_score_log_no_data), View.GONE)
                } else {
                    showStatus(STATUS_DONE)
                    loading = false
                    if (page > 0) {
                        page--
                    }
                    if (content.isNotEmpty()) {
                        if (response.body()?.result.isNullOrEmpty()) {
                            toast.show(R.string.label_score_log_no_data)
                        } else {
                            toast.show(response.body()?.result)
                        }
                    } else {
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result?.takeIf { it.isNotEmpty() }
                                ?: getString(R.string.label_score_log_no_data), View.GONE)
                    }
                    list.setPullLoadMoreEnable(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var param: String? = null
        // Router launches go through ActivityHelper first and have their type lowercased; direct
        // launches use the extra as given. A missing extra falls back to "a".
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            ActivityHelper.handleRouterLaunch(this@UserScoreDetailActivity)
            param = intent.getStringExtra("type")?.toLowerCase()
        } else {
            param = intent.getStringExtra("type")
        }
        type = param ?: "a"
        setContentView(R.layout.activity_user_hotel_score_detail)
        // The add/deduct/exp filter group applies only to type "a".
        if (type != "a") {
            findViewById<RadioGroup>(R.id.rg_point).visibility = View.GONE
        } else {
            findViewById<RadioGroup>(R.id.rg_point).visibility = View.VISIBLE
        }
        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        content = emptyArray()
        pointDetails = emptyArray()
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        inflater = LayoutInflater.from(this)
        val storedUser = dataManager.getUser()
        // A missing user or an empty auth_token shows an error toast that finishes the activity.
        // Returning here skips list setup and loadData, so no request is made.
        if (storedUser != null && storedUser.auth_token.isNotEmpty()) {
            user = storedUser
        } else {
            toast.show("用户信息错误") {
                finish()
            }
            return
        }
        // The header value and title follow type. "c" shows carbon_points with no exchange button;
        // "b" shows b_points; "a" or any other value shows points. Both of the last two get a
        // button that opens the exchange web page.
        when (type) {
            "c" -> {
                findViewById<TextView>(R.id.score_value_text).text = user.carbon_points.toString()
                findViewById<TextView>(R.id.score_btn_text).visibility = View.GONE
                findViewById<ImageView>(R.id.img_score_next).visibility = View.GONE
                changeTitle(R.string.label_score_c_detail)
            }
            "b" -> {
                findViewById<TextView>(R.id.score_value_text).text = user.b_points.toString()
                findViewById<TextView>(R.id.score_btn_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.score_btn_text).text = getString(R.string.label_score_use)
                findViewById<TextView>(R.id.score_btn_text).setOnClickListener {
                    Analytics.trackEvent("asset_integral_activity_change")
                    val intent = Intent(this@UserScoreDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.label_score_user))
                    // The URL is passed with its %1$s placeholder still unformatted, together with
                    // need_token set to true.
                    intent.putExtra("url_data", ApiFactory.baseUrl() + "static/redirect/score_exchange?auth_code=%1\$s")
                    intent.putExtra("need_token", true)
                    startActivity(intent)
                }
                changeTitle(R.string.label_score_b_detail)
            }
            else -> {
                findViewById<TextView>(R.id.score_value_text).text = user.points.toString()
                findViewById<TextView>(R.id.score_btn_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.score_btn_text).text = getString(R.string.label_score_use)
                findViewById<TextView>(R.id.score_btn_text).setOnClickListener {
                    Analytics.trackEvent("asset_integral_hotel_change")
                    val intent = Intent(this@UserScoreDetailActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.label_score_user))
                    intent.putExtra("url_data", ApiFactory.baseUrl() + "static/redirect/score_exchange?auth_code=%1\$s")
                    intent.putExtra("need_token", true)
                    startActivity(intent)
                }
                changeTitle(R.string.label_score_a_detail)
            }
        }

        list = findViewById(R.id.content_list)
        list.layoutManager = LinearLayoutManager(this@UserScoreDetailActivity)
        // Both pull gestures start disabled. The callbacks enable refresh after the first
        // response, and enable load-more only once there are rows to extend.
        list.setPullLoadMoreEnable(false)
        list.setPullRefreshEnable(false)
        list.setPullRefreshListener(object : XRecyclerView.b {
            // Resets to page 0 and reloads without the full-screen progress state.
            override fun a() {
                page = 0
                requestData(false)
            }

            // Advances page before requesting; the callbacks roll it back if that page fails or
            // comes back empty.
            override fun b() {
                page++
                requestData(false)
            }
        })
        // The adapter choice matches the arrays the callbacks fill: score records for every type
        // but "a", point details for "a".
        if (type != "a") {
            scoreAdapter = ScoreRecordAdapter(this)
            list.adapter = scoreAdapter
        } else {
            pointDetailAdapter = PointDetailAdapter(this)
            list.adapter = pointDetailAdapter
        }
        // Keyed on type, so the listener is attached whenever the filter group is shown.
        if (type == "a") {
            // The default selection is set before the listener is attached, so it triggers no
            // extra request; the first load comes from loadData below.
            findViewById<RadioGroup>(R.id.rg_point).check(R.id.rb_point_add)
            findViewById<RadioGroup>(R.id.rg_point).setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_point_add -> {
                        queryStatus = "add"
                        page = 0
                        loadData()
                    }
                    R.id.rb_point_deduct -> {
                        queryStatus = "deduct"
                        page = 0
                        loadData()
                    }
                    R.id.rb_point_exp -> {
                        queryStatus = "exp"
                        page = 0
                        loadData()
                    }
                }
            }
        }
        loadData()
    }

    /**
     * Always requests with the progress state shown; page is left as the caller set it.
     */
    override fun loadData() {
        requestData(true)
    }

    private fun loadFestivalProgress() {
        // Makes the list visible again, since requestData(true) hides it, and hands the whole
        // accumulated array for the current type to its adapter.
        if (!loading) {
            findViewById<XRecyclerView>(R.id.content_list).visibility = View.VISIBLE
            if (type != "a") {
                scoreAdapter.setData(content, type)
            } else {
                pointDetailAdapter.setData(pointDetails)
            }
        }
    }

    private fun requestData(showLoading: Boolean) {
        // Set before enqueueing. Every callback path clears it except the empty-page-0 retry,
        // which keeps it set for the follow-up request.
        loading = true
        if (showLoading) {
            showStatus(STATUS_PROGRESS)
            list.visibility = View.GONE
        }
        // "b" and every type other than "a" use scoreCallback, so they share content and
        // scoreAdapter; "a" also sends queryStatus.
        when (type) {
            "b" -> {
                userApi.getUserScore("B", dataManager.getToken(), page).enqueue(scoreCallback)
            }
            "a" -> {
                userApi.queryPointDetail(dataManager.getToken(), queryStatus, page).enqueue(pointDetailCallback)
            }
            else -> {
                userApi.getUserCarbonScore(dataManager.getToken(), page).enqueue(scoreCallback)
            }
        }
    }
}
