/*
 * Shows a list of score items fetched from the user API, but only for a stored user with a
 * non-empty auth token. onCreate checks the user, builds the API service and the adapter, then
 * calls loadData. loadData hides the list, shows the loading status and enqueues a request. The
 * shared callback then picks the normal, empty or network-error status and hands scoreItems to the
 * adapter. Tapping an item logs an analytics event and, when the item has an android_url, opens
 * that URL in WebViewActivity.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScoreAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScoreItem
import com.lorrelix.homeinn.model.UserInfo
import kotlinx.android.synthetic.main.activity_user_score.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserScoreActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private var userInfo: UserInfo? = null
    private lateinit var adapter: ScoreAdapter
    /**
     * Holds the last loaded items between requests; only a success or an onFailure replaces it.
     */
    private var scoreItems: Array<ScoreItem> = arrayOf()

    private val callback = object : Callback<ApiResponse<Array<ScoreItem>>> {
        override fun onResponse(call: Call<ApiResponse<Array<ScoreItem>>>?, response: Response<ApiResponse<Array<ScoreItem>>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    showStatus(R.id.view_normal)
                    score_rv?.visibility = View.VISIBLE
                    // A missing data field becomes an empty list rather than null.
                    scoreItems = response.body()?.data ?: arrayOf()
                } else {
                    // The server's result text is passed to the empty view; scoreItems is left
                    // unchanged here.
                    showStatus(R.id.view_empty, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                showStatus(R.id.view_network_error)
            }
            // Runs for every outcome, so an HTTP error or a non-zero result_code shows the
            // previous items again.
            adapter.setItems(scoreItems)
        }

        override fun onFailure(call: Call<ApiResponse<Array<ScoreItem>>>?, t: Throwable?) {
            showStatus(R.id.view_network_error)
            scoreItems = arrayOf()
            score_rv?.visibility = View.GONE
            adapter.setItems(scoreItems)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_score)
        val dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        val user = dataManager.getUserInfo()
        // A missing user or blank token shows a toast and closes the screen. The return skips the
        // setup below, so userApi and adapter stay uninitialized.
        if (user == null || user.auth_token.isEmpty()) {
            toast.show("用户信息错误") {
                finish()
            }
            return
        } else {
            userInfo = user
        }
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        adapter = ScoreAdapter(this, {
            val params = HashMap<String, Any?>()
            params["code"] = it.code
            params["name"] = it.name
            Analytics.logEvent("asset_integral_integralmaill", mapOf("activity_id" to it.code, "activity_name" to it.name))
            if (it.android_url != null && it.android_url != "") {
                val i = Intent(this, WebViewActivity::class.java)
                            .putExtra("url_data",it.android_url)
                            .putExtra("web_title", it.name)
                // Only the "oauth2" redirect type adds the need_token flag.
                if (it.redirect_type != null && it.redirect_type == "oauth2") { i.putExtra("need_token",true) }
                startActivity(i)
            }
        })
        score_rv.setPullRefreshEnable(false)
        score_rv.setPullLoadMoreEnable(false)
        score_rv.layoutManager = LinearLayoutManager(this)
        score_rv.adapter = adapter
        adapter.setItems(null)

        loadData()
    }

    override fun loadData() {
        // The list stays hidden until the callback reports success. userApi must already be set,
        // so this relies on onCreate having passed the user check.
        score_rv?.visibility = View.GONE
        showStatus(R.id.view_loading)
        userApi.getScoreRecommend().enqueue(callback)
    }
}
