/*
 * Shows the user's hotel comments in two radio tabs, requesting list type 1 for the rb_no_comments
 * tab and type 2 for the rb_commented tab, and sends item buttons to the comment-writing or hotel
 * screen. onResume and tab changes call loadData, which enqueues one user API call, stores it in
 * currentCall and sets isRequest. The single shared CommentResponseCallback drops results from any
 * call other than currentCall, clears isRequest, then fills the adapter or shows an empty, server
 * or network status. Lifecycle and menu overrides wrap their super calls with tracing and
 * click-tracking hooks.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CommentAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CommentItem
import kotlinx.android.synthetic.main.activity_user_comment.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCommentActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var userApi: UserAPIService

    private lateinit var toastDialog: HomeInnToastDialog

    /**
     * Set when loadData enqueues a call and cleared when the current call answers or the tab
     * changes, so onResume does not start a second request while one is pending.
     */
    private var isRequest = false

    private lateinit var adapter: CommentAdapter

    private lateinit var dataManager: DataManager

    /**
     * Picks the list type requested and the adapter mode; the default makes the first load request
     * type 1.
     */
    private var checkedTabId = R.id.rb_no_comments

    /**
     * One instance serves every call, so it tells stale results apart by comparing call identity
     * with currentCall.
     */
    private val commentCallback = CommentResponseCallback()

    /**
     * Holds the most recently enqueued call; each loadData replaces it.
     */
    private var currentCall: Call<ApiResponse<Array<CommentItem>>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_comment)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toastDialog = HomeInnToastDialog(this)

        hotel_comments_type_tab.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                VdsAgent.onCheckedChanged(this, group, checkedId)
                showStatus(STATUS_PROGRESS)
                comment_list.visibility = View.GONE
                VdsAgent.onSetViewVisibility(comment_list, View.GONE)
                // Resets the scroll so the newly chosen tab starts at its first item.
                comment_list?.layoutManager?.scrollToPosition(0)
                checkedTabId = checkedId
                // The old call is cancelled and isRequest is cleared before loadData, because
                // otherwise loadData would skip the enqueue while the old request still counted as
                // pending.
                currentCall?.cancel()
                isRequest = false
                loadData()
            }
        })

        // type 1: write a comment, type 2: open the hotel
        adapter = CommentAdapter(this, onCommentButtonClickListener = { comment, type ->
            when(type) {
                1 -> {
                    val intent = Intent(this@UserCommentActivity, CommentActivity::class.java)
                    val mBundle = Bundle()
                    // The tapped item goes to CommentActivity as a serialized extra under
                    // "comment_item", so CommentItem must be Serializable.
                    mBundle.putSerializable("comment_item", comment)
                    intent.putExtras(mBundle)
                    Analytics.logEvent("user_reviews_list")
                    startActivity(intent)
                }
                2 -> {
                    val intent = Intent(this@UserCommentActivity, HotelRoomActivity::class.java)
                    Analytics.logEvent("user_reviews_record_list")
                    // The hotel screen gets both the code and the display name of the commented
                    // hotel.
                    intent.putExtra("hotel_code", comment.hotel_code)
                    intent.putExtra("hotel_name", comment.hotel_name)
                    startActivity(intent)
                }
            }
        })

        // Pull-to-refresh, load-more and swipe are turned off, so each tab's list comes from a
        // single request.
        comment_list?.layoutManager = LinearLayoutManager(this)
        comment_list?.setPullLoadMoreEnable(false)
        comment_list?.setPullRefreshEnable(false)
        comment_list?.setSwipeEnable(false)
        comment_list?.adapter = adapter
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_commented, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this)
        VdsAgent.onOptionsItemSelected(this, item)
        // The item is force-unwrapped, so a null item throws here.
        val handled = if (item!!.itemId == R.id.hotel_comment_rule) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", "评论规则")
            intent.putExtra("show_more", false)
            // The rules page URL starts with the same base URL as the API, so it points at the
            // same server.
            intent.putExtra("url_data", "${ApiFactory.baseUrl()}api/v4/static_pages/comment_rule")
            startActivity(intent)
            true
        } else super.onOptionsItemSelected(item)
        VdsAgent.handleClickResult(handled)
        NBSActionInstrumentation.onOptionsItemSelectedExit()
        return handled
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        // The list is fetched again each time the screen returns to the foreground, for example
        // after CommentActivity closes, unless a request is still pending.
        if (!isRequest) {
            loadData()
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving the activity's window.
        toastDialog.dismiss()
    }

    override fun loadData() {
        comment_list.visibility = View.GONE
        VdsAgent.onSetViewVisibility(comment_list, View.GONE)
        showStatus(STATUS_PROGRESS)
        // Only the enqueue is guarded, so a call while a request is pending still hides the list
        // and shows progress, then waits for the pending callback.
        if (!isRequest) {
            isRequest = true
            when (checkedTabId) {
                R.id.rb_no_comments -> {
                    currentCall = userApi.getUserComment(dataManager.userId, 1).also { it.enqueue(commentCallback) }
                }
                R.id.rb_commented -> {
                    currentCall = userApi.getUserComment(dataManager.userId, 2).also { it.enqueue(commentCallback) }
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    private inner class CommentResponseCallback : Callback<ApiResponse<Array<CommentItem>>> {

        override fun onResponse(call: Call<ApiResponse<Array<CommentItem>>>?, response: Response<ApiResponse<Array<CommentItem>>>?) {
            // A cancelled or replaced call can still deliver a result after a tab switch, and it
            // is ignored here so it cannot overwrite the newer tab's list.
            if (call !== currentCall) return
            isRequest = false
            comment_list.visibility = View.GONE
            VdsAgent.onSetViewVisibility(comment_list, View.GONE)
            // The progress state is cleared first, and the branches below may then replace it with
            // an error state.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    if (response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                        comment_list.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(comment_list, View.VISIBLE)
                        // The adapter mode follows the current tab, for example rb_commented gives
                        // mode 2.
                        adapter.setItems(response.body()?.data, if (checkedTabId == R.id.rb_no_comments) 1 else 2)
                    } else {
                        // A null or empty data array counts as "no comments", not as an error.
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.label_no_comment_data))
                    }
                } else {
                    // A successful HTTP response with a non-zero result_code is shown as a server
                    // error that displays the body's result text.
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                // A null response or an HTTP status outside 2xx is treated as a network error.
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<CommentItem>>>?, t: Throwable?) {
            // Retrofit also reports cancelled calls here, so the identity check discards failures
            // from calls cancelled by a tab switch.
            if (call !== currentCall) return
            isRequest = false
            comment_list.visibility = View.GONE
            VdsAgent.onSetViewVisibility(comment_list, View.GONE)
            showStatus(STATUS_ERROR_NETWORK)
        }
    }
}
