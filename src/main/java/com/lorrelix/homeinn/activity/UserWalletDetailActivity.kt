/*
 * Shows a user's wallet transaction records in two tabs: the left tab holds "sub" records and the
 * right tab holds "add" records. Each type is fetched page by page from the user API and kept in
 * its own growing array with its own page counter. onCreate and onNewIntent read the starting tab
 * and the special flag from the intent, then call loadData. Its Retrofit callback appends the
 * results, adjusts the page counter and chooses between showing the list, a toast or a no-data
 * status. loadFestivalProgress pushes the selected tab's array into the adapter and decides
 * whether pull-to-load-more is allowed. The loading flag ties all of this together: while a
 * request is running, the tabs are disabled, tab changes are ignored and the adapter is not
 * refreshed.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.an.xrecyclerview.view.XRecyclerView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.WalletLogAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.TradeItem
import com.lorrelix.homeinn.model.UserInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserWalletDetailActivity : BaseActivity() {

    /**
     * Public JVM field of type NBSTraceUnit; nothing in this class reads or writes it.
     */
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var dataManager: DataManager
    private lateinit var inflater: LayoutInflater
    private lateinit var walletAccount: UserInfo
    private lateinit var adapter: WalletLogAdapter
    private lateinit var userApi: UserAPIService
    private lateinit var list: XRecyclerView
    private lateinit var toast: HomeInnToastDialog
    private lateinit var selGroup: RadioGroup

    /**
     * One page counter per record type, so each tab keeps its own paging position across switches;
     * loadData sends the counter that matches detailType.
     */
    private var addPage = 0
    private var subPage = 0
    /**
     * Set from the "special" intent extra; when true, onBackPressed reopens UserWalletActivity on
     * its right tab.
     */
    private var special = false
    /**
     * True from the start of loadData until its callback runs; it blocks tab switching and adapter
     * refreshes in between.
     */
    private var loading = false

    /**
     * Records collected so far for each type. Kotlin's += on an Array builds a new array holding
     * the old and new items. Whether these arrays are empty decides between a no-data status and a
     * toast when a fetch brings nothing.
     */
    private var addLogs: Array<TradeItem> = arrayOf()
    private var subLogs: Array<TradeItem> = arrayOf()

    /**
     * The checked tab id and the record type move together: content_tab_left maps to "sub" and any
     * other id maps to "add". detailType is also the type string sent to the API.
     */
    private var selectedTab = R.id.content_tab_left
    private var detailType = "sub"

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        dataManager = DataManager(this)
        inflater = LayoutInflater.from(this)
        toast = HomeInnToastDialog(this)
        // The !! throws if DataManager has no stored user info, so this screen needs one to exist
        // before it starts.
        walletAccount = dataManager.getUserInfo()!!
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        setContentView(R.layout.activity_user_wallet_detail)
        list = findViewById(R.id.content_list)
        list.layoutManager = LinearLayoutManager(this)
        // Both pull gestures start off; load-more is turned on later, and only once the selected
        // tab has records.
        list.setPullLoadMoreEnable(false)
        list.setPullRefreshEnable(false)
        adapter = WalletLogAdapter(this)
        list.adapter = adapter
        list.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
            }

            // Advances the current type's counter before fetching, so the request asks for the
            // next page; the callback steps the counter back when that page fails or brings no
            // records.
            override fun b() {
                if (detailType == "add") {
                    addPage++
                } else if (detailType == "sub") {
                    subPage++
                }
                loadData()
            }
        })
        selGroup = findViewById(R.id.detail_type_tab)
        // The default is the left tab, so an intent without "sel_side" opens the "sub" records.
        selectedTab = intent.getIntExtra("sel_side", R.id.content_tab_left)
        detailType = if (selectedTab == R.id.content_tab_left) "sub" else "add"
        special = intent.getBooleanExtra("special", false)
        // check runs before the listener is attached, so the initial selection does not start a
        // fetch; the loadData at the end of onCreate does the first one.
        selGroup.check(selectedTab)
        selGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                VdsAgent.onCheckedChanged(this, group, checkedId)
                // Changes made while a request is running are dropped. This keeps detailType fixed
                // until the callback that reads it has run, and the tab buttons are disabled
                // during that time as well.
                if (!loading) {
                    selectedTab = checkedId
                    if (selectedTab == R.id.content_tab_left) {
                        detailType = "sub"
                        // A tab that already holds records is simply redrawn from memory; an empty
                        // tab is drawn empty and then fetched from its current page.
                        if (subLogs.isEmpty()) {
                            loadFestivalProgress()
                            loadData()
                        } else {
                            loadFestivalProgress()
                        }
                    } else if (selectedTab == R.id.content_tab_right) {
                        detailType = "add"
                        if (addLogs.isEmpty()) {
                            loadFestivalProgress()
                            loadData()
                        } else {
                            loadFestivalProgress()
                        }
                    }
                }
            }
        })
        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Reuses the running activity for a new intent. It resets both counters and both arrays and
     * installs a fresh adapter, so records from the previous intent are not mixed with the new
     * ones.
     */
    override fun onNewIntent(intent: Intent) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)
        selectedTab = intent.getIntExtra("sel_side", R.id.content_tab_left)
        detailType = if (selectedTab == R.id.content_tab_left) "sub" else "add"
        special = intent.getBooleanExtra("special", false)
        adapter = WalletLogAdapter(this)
        findViewById<XRecyclerView>(R.id.content_list).adapter = adapter
        selGroup.check(selectedTab)
        addPage = 0
        subPage = 0
        addLogs = arrayOf()
        subLogs = arrayOf()
        loadFestivalProgress()
        loadData()
    }

    /**
     * Requests the page for detailType and disables both tabs until the callback enables them
     * again; a detailType other than "add" or "sub" would request page 0.
     */
    override fun loadData() {
        loading = true
        showStatus(STATUS_PROGRESS)
        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = false
        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = false
        val page = if (detailType == "add") {
            addPage
        } else if (detailType == "sub") {
            subPage
        } else {
            0
        }
        // The callback below reconciles the page counters with what came back; every branch clears
        // loading and re-enables the tabs first.
        userApi.getUserTransRecord(dataManager.getToken(), "", detailType, page)
                .enqueue(object : Callback<ApiResponse<Array<TradeItem>>> {
                    // On a network failure the list is hidden. If the current type has no records
                    // yet, its counter resets to 0 and the no-data status is shown. Otherwise the
                    // counter steps back so the next load-more retries the same page, the kept
                    // records are redrawn and a no-response toast appears.
                    override fun onFailure(call: Call<ApiResponse<Array<TradeItem>>>?, t: Throwable?) {
                        loading = false
                        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
                        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
                        showStatus(STATUS_DONE)
                        val view = findViewById<XRecyclerView>(R.id.content_list)
                        view.visibility = View.GONE
                        VdsAgent.onSetViewVisibility(view, View.GONE)
                        if ((detailType == "add" && addLogs.isEmpty()) || (detailType == "sub" && subLogs.isEmpty())) {
                            if (detailType == "add") {
                                addPage = 0
                            } else if (detailType == "sub") {
                                subPage = 0
                            }
                            val msg = if (detailType == "add") {
                                getString(R.string.label_wallet_log_add_no_data)
                            } else {
                                getString(R.string.label_wallet_log_sub_no_data)
                            }
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, msg, View.VISIBLE)
                            list.setPullLoadMoreEnable(false)
                        } else {
                            if (detailType == "add") {
                                addPage--
                            } else if (detailType == "sub") {
                                subPage--
                            }
                            loadFestivalProgress()
                            toast.show(R.string.label_api_no_response)
                            list.setPullLoadMoreEnable(true)
                        }
                    }

                    override fun onResponse(call: Call<ApiResponse<Array<TradeItem>>>?, response: Response<ApiResponse<Array<TradeItem>>>?) {
                        loading = false
                        findViewById<RadioButton>(R.id.content_tab_left)?.isEnabled = true
                        findViewById<RadioButton>(R.id.content_tab_right)?.isEnabled = true
                        showStatus(STATUS_DONE)
                        // The page that was just requested; it decides which empty-result rule
                        // applies below.
                        val currentPage = if (detailType == "add") {
                            addPage
                        } else {
                            subPage
                        }
                        if (response != null && response.isSuccessful) {
                            if (response.body()?.result_code == 0 && response.body()?.data != null) {
                                val data = response.body()!!.data!!
                                // Non-empty data is appended to this type's array and shown, and
                                // the counter stays on the page just loaded.
                                if (data.isNotEmpty()) {
                                    if (detailType == "add") {
                                        addLogs += data
                                    } else if (detailType == "sub") {
                                        subLogs += data
                                    }
                                    loadFestivalProgress()
                                } else {
                                    // Worked example: subPage 0 comes back empty, so subPage
                                    // becomes 1 and loadData runs again. If page 1 is empty too
                                    // and nothing has been collected, the counter resets to 0 and
                                    // the no-data status is shown, using the server's result text
                                    // when it has one.
                                    if (currentPage == 0) {
                                        // the first page came back empty, try the next one
                                        if (detailType == "add") {
                                            addPage += 1
                                        } else if (detailType == "sub") {
                                            subPage += 1
                                        }
                                        loadData()
                                    } else if (currentPage == 1) {
                                        if ((detailType == "add" && addLogs.isEmpty())
                                                || (detailType == "sub" && subLogs.isEmpty())) {
                                            if (detailType == "add") {
                                                addPage = 0
                                            } else if (detailType == "sub") {
                                                subPage = 0
                                            }
                                            val view = findViewById<XRecyclerView>(R.id.content_list)
                                            view.visibility = View.GONE
                                            VdsAgent.onSetViewVisibility(view, View.GONE)
                                            val msg = if (response.body()?.result.isNullOrEmpty()) {
                                                if (detailType == "add") {
                                                    getString(R.string.label_wallet_log_add_no_data)
                                                } else {
                                                    getString(R.string.label_wallet_log_sub_no_data)
                                                }
                                            } else {
                                                response.body()?.result
                                            }
                                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, msg, View.GONE)
                                            list.setPullLoadMoreEnable(false)
                                        } else {
                                            if (detailType == "add") {
                                                addPage -= 1
                                            } else if (detailType == "sub") {
                                                subPage -= 1
                                            }
                                            if (response.body()?.result.isNullOrEmpty()) {
                                                toast.show(if (detailType == "add") {
                                                    R.string.label_wallet_log_add_no_data
                                                } else {
                                                    R.string.label_wallet_log_sub_no_data
                                                })
                                            } else {
                                                toast.show(response.body()?.result)
                                            }
                                            loadFestivalProgress()
                                            list.setPullLoadMoreEnable(true)
                                        }
                                    } else {
                                        showStatus(STATUS_DONE)
                                        if (detailType == "add") {
                                            addPage -= 1
                                        } else if (detailType == "sub") {
                                            subPage -= 1
                                        }
                                        if (response.body()?.result.isNullOrEmpty()) {
                                            toast.show(if (detailType == "add") {
                                                R.string.label_wallet_log_add_no_data
                                            } else {
                                                R.string.label_wallet_log_sub_no_data
                                            })
                                        } else {
                                            toast.show(response.body()?.result)
                                        }
                                        list.setPullLoadMoreEnable(false)
                                    }
                                }
                            } else {
                                showStatus(STATUS_DONE)
                                val view = findViewById<XRecyclerView>(R.id.content_list)
                                view.visibility = View.GONE
                                VdsAgent.onSetViewVisibility(view, View.GONE)
                                if ((detailType == "add" && addLogs.isEmpty())
                                        || (detailType == "sub" && subLogs.isEmpty())) {
                                    val msg = if (response.body()?.result.isNullOrEmpty()) {
                                        if (detailType == "add") {
                                            getString(R.string.label_wallet_log_add_no_data)
                                        } else {
                                            getString(R.string.label_wallet_log_sub_no_data)
                                        }
                                    } else {
                                        response.body()?.result
                                    }
                                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, msg, View.GONE)
                                    list.setPullLoadMoreEnable(false)
                                } else {
                                    if (detailType == "add") {
                                        addPage -= 1
                                    } else if (detailType == "sub") {
                                        subPage -= 1
                                    }
                                    if (response.body()?.result.isNullOrEmpty()) {
                                        toast.show(if (detailType == "add") {
                                            R.string.label_wallet_log_add_no_data
                                        } else {
                                            R.string.label_wallet_log_sub_no_data
                                        })
                                    } else {
                                        toast.show(response.body()?.result)
                                    }
                                    loadFestivalProgress()
                                    list.setPullLoadMoreEnable(true)
                                }
                            }
                        } else if ((detailType == "add" && addLogs.isEmpty())
                                || (detailType == "sub" && subLogs.isEmpty())) {
                            if (detailType == "add") {
                                addPage = 0
                            } else if (detailType == "sub") {
                                subPage = 0
                            }
                            showStatus(STATUS_ERROR_NETWORK)
                            list.setPullLoadMoreEnable(false)
                        } else {
                            if (detailType == "add") {
                                addPage -= 1
                            } else if (detailType == "sub") {
                                subPage -= 1
                            }
                            toast.show(R.string.label_api_no_response)
                            list.setPullLoadMoreEnable(true)
                        }
                    }
                })
    }

    /**
     * When the screen was opened with special set, Back first starts UserWalletActivity on its
     * right tab with CLEAR_TOP, and then this activity finishes through super.
     */
    override fun onBackPressed() {
        if (special) {
            val intent = Intent(this, UserWalletActivity::class.java)
            intent.putExtra("sel_side", R.id.content_tab_right)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        super.onBackPressed()
    }

    /**
     * Makes the list visible and, unless a request is running, hands the whole array for the
     * selected tab to the adapter together with detailType. Load-more is enabled only if that
     * array has records. The array is chosen by selectedTab while the type passed is detailType,
     * so callers must keep those two in step.
     */
    private fun loadFestivalProgress() {
        showStatus(STATUS_DONE)
        val view = findViewById<XRecyclerView>(R.id.content_list)
        view.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(view, View.VISIBLE)
        if (!loading) {
            if (selectedTab == R.id.content_tab_left) {
                list.setPullLoadMoreEnable(subLogs.isNotEmpty())
                adapter.AddList(subLogs, detailType)
            } else {
                list.setPullLoadMoreEnable(addLogs.isNotEmpty())
                adapter.AddList(addLogs, detailType)
            }
        }
    }

    /**
     * Key events only pass through NBSActionInstrumentation before the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The restart, resume, start and stop overrides only wrap the superclass calls with NBS
     * instrumentation calls and add no behaviour of their own.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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
}
