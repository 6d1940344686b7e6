/*
 * Shows a member page as a list whose adapter is fed by several network calls. Each resume runs
 * onRetry. That loads the member config and the recommendation data, and asks the host
 * MainActivity for expiring points and check-in status. When a user is stored, the recommendation
 * callback then fetches the user's account numbers. Callbacks write fields that the adapter reads
 * and then call refresh, so the adapter built in onCreate must exist before any request is sent.
 * Clicks on login and check-in open other screens, and a login result can make MainActivity show a
 * ticket dialog.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.JsonObject
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HomeData
import com.lorrelix.homeinn.model.MemberConfig
import com.lorrelix.homeinn.activity.CouponHotelListActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.adapter.PropertyAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager

import kotlinx.android.synthetic.main.fragment_property.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PropertyFragment : BaseFragment() {

    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    private var adapter: PropertyAdapter? = null
    /**
     * True until the first recommendation response arrives, whether or not that response succeeds;
     * onResume reads it to decide whether to show the loading state.
     */
    private var needReload = true
    /**
     * Holds the merged list given to the adapter, with recActs appended after the plain
     * recommendations.
     */
    private var recs = arrayOf<HomeData.Recommendation>()
    private var moreItems = arrayOf<HomeData.MoreItem>()
    private lateinit var preferenceManager: PreferenceManager
    private var recActs = arrayOf<HomeData.Recommendation>()
    /**
     * Placeholder built from three empty strings, used until a response supplies a real gift card
     * activity.
     */
    private var giftCard = HomeData.GiftCardActivity("", "", "")

    fun updateAdapterJson(jsonObject: JsonObject?) {
        adapter?.updateJson(jsonObject)
    }

    /**
     * The tracing calls bracket super.onCreate. The adapter is wired here, before any view exists,
     * so that callbacks started later in onResume can reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracingInFragment(javaClass.name)
        super.onCreate(savedInstanceState)
        preferenceManager = PreferenceManager(activity!!)
        dataManager = DataManager(activity!!)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        adapter = PropertyAdapter(activity!!)
                .setOnLoginClick {
                    val intent = Intent(activity, LoginActivity::class.java)
                    // The login result comes back to this fragment under request code 3002, which
                    // onActivityResult checks.
                    intent.putExtra("back_type", true)
                    startActivityForResult(intent, 3002)
                }.setOnCouponClick {
                    val intent = Intent(activity, CouponHotelListActivity::class.java)
                    intent.putExtra("type_number", it.type_number)
                    startActivity(intent)
                }.setOnCheckInClick {
                    // When no token is stored, ensureLoggedIn opens the login screen itself, and
                    // the web page is not opened.
                    if (!ensureLoggedIn())
                        return@setOnCheckInClick
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("web_title", context!!.getString(R.string.title_user_check))
                    intent.putExtra("need_token", true)
                    // The auth_code value is left as a %1$s placeholder, and need_token is passed
                    // with it for the web screen.
                    intent.putExtra("url_data", ApiFactory.baseUrl() + "event/check_in/home?auth_code=%1\$s&client_info=andorid")
                    intent.putExtra("spec_title_data", context!!.getString(R.string.spec_title_format, "签到"))
                            .putExtra("spec_contnet_data", context!!.getString(R.string.label_spec_conent))
                            .putExtra("spec_url_data", ApiFactory.baseUrl() + "event/check_in/share/" + Base64.encodeToString(dataManager.getUser()?.code?.toByteArray() ?: "".toByteArray(),
                                    Base64.URL_SAFE or Base64.NO_WRAP))
                    startActivityForResult(intent, 272)
                }
        NBSFragmentSession.fragmentOnCreateEnd(javaClass.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        NBSFragmentSession.fragmentOnCreateViewBegin(javaClass.name, "com.lorrelix.homeinn.fragment.PropertyFragment", container)
        val view = inflater.inflate(R.layout.fragment_property, container, false)
        NBSFragmentSession.fragmentOnCreateViewEnd(javaClass.name, "com.lorrelix.homeinn.fragment.PropertyFragment")
        return view
    }

    override fun onViewReady() {
        super.onViewReady()
        // Both pull gestures are turned off, so this list is filled only by the callbacks below.
        property_rv.layoutManager = LinearLayoutManager(activity)
        property_rv.setPullLoadMoreEnable(false)
        property_rv.setPullRefreshEnable(false)
        property_rv.adapter = adapter
    }

    /**
     * A single callback instance is reused by every onRetry call.
     */
    private val rightRecsCallback = RightRecsCallback()

    private inner class RightRecsCallback : Callback<ApiResponse<HomeData>> {

        override fun onFailure(call: Call<ApiResponse<HomeData>>?, t: Throwable?) {
            recs = arrayOf()
            // Only recs is cleared, so moreItems, recActs and giftCard keep the values from the
            // last good load.
            showStatus(StatusType.ERROR)
        }

        override fun onResponse(call: Call<ApiResponse<HomeData>>?, response: Response<ApiResponse<HomeData>>?) {
            // CONTENT is shown first and replaced by ERROR when the HTTP status is not a success.
            showStatus(StatusType.CONTENT)
            needReload = false
            if (response?.isSuccessful != true) {
                showStatus(StatusType.ERROR)
                return
            }
            // A nonzero result_code leaves every field at its previous value, and the adapter is
            // still refreshed below.
            if (response?.body()?.result_code == 0) {
                recs = response?.body()?.data?.rec ?: arrayOf()
                moreItems = response?.body()?.data?.more ?: arrayOf()
                recActs = response?.body()?.data?.rec_acts ?: arrayOf()
                giftCard = response?.body()?.data?.gift_card_activity ?: HomeData.GiftCardActivity("", "", "")
                // Recommendation activities are appended to the end of the list; for example, 2
                // recs plus 1 rec_act gives 3 items.
                recs = recs.plus(recActs)
            }
            if (activity != null) {
                adapter?.setGiftCardActivity(giftCard)
                // Items are grouped by display_type; for example, types 1, 1 and 2 become {1: [a,
                // b], 2: [c]}. When the list is empty, the adapter keeps its old recommendations
                // and is only refreshed.
                recs.groupBy { it.display_type }.let {
                    if (it.isNotEmpty()) {
                        adapter?.setRecommendations(it)
                        adapter?.setMoreItems(moreItems)
                        adapter?.refresh()
                    } else {
                        adapter?.refresh()
                    }
                }
                // Account numbers are fetched only after the recommendations arrive and only when
                // a user is stored.
                if (dataManager.getUser() != null)
                    loadUserNum()
            }
        }
    }

    /**
     * This casts the host to MainActivity, so the fragment must be hosted by that activity. All
     * requests start at once, and their callbacks may run in any order.
     */
    override fun onRetry() {
        showStatus(StatusType.LOADING)
        loadRights()
        userApi.getRightRecs().enqueue(rightRecsCallback)
        (activity as MainActivity).queryExpScore()
        (activity as MainActivity).requestCheckinStatus()
    }

    /**
     * On success, this copies carbon_points onto the stored user, saves the user and the account
     * info, and then refreshes. Failures and nonzero result codes change nothing.
     */
    private fun loadUserNum() {
        val auth = dataManager.getAuthToken()
        val language = dataManager.getAccountInfo()?.version
        // When no account info is stored, the language parameter is an empty string.
        userApi.getUserNum(auth, language ?: "").enqueue(object : Callback<ApiResponse<AccountInfo>> {
            override fun onResponse(call: Call<ApiResponse<AccountInfo>>, response: Response<ApiResponse<AccountInfo>>) {
                if (!response.isSuccessful)
                    return
                if (response.body()?.result_code != 0)
                    return
                val accountInfo = response.body()?.data
                accountInfo?.let {
                    dataManager.getUser()?.apply {
                        this.carbon_points = it.carbon_points
                    }.let {
                        dataManager.saveUser(it)
                    }
                    dataManager.saveAccountInfo(it)
                    adapter?.refresh()
                }
            }

            override fun onFailure(call: Call<ApiResponse<AccountInfo>>, t: Throwable) {

            }
        })
    }

    /**
     * 加载权益界面数据
     */
    private fun loadRights() {
        val param = HashMap<String, String>()
        // The version is sent only when the cached config has a nonempty one, while user_markers
        // is always sent and is empty when no user is stored.
        if (preferenceManager.getMemberConfig()?.version.orEmpty().isNotEmpty()) {
            param["version"] = preferenceManager.getMemberConfig()?.version.orEmpty()
        }
        param["user_markers"] = dataManager.getUser()?.user_markers.orEmpty()
        userApi.queryMemberRighgtsConfigs(param).enqueue(object : Callback<ApiResponse<MemberConfig>> {
            override fun onFailure(call: Call<ApiResponse<MemberConfig>>, t: Throwable) {
                // The adapter receives the cached config before the cache is overwritten with a
                // default MemberConfig, so this order matters.
                adapter?.setMemberConfig(preferenceManager.getMemberConfig())
                adapter?.refresh()
                preferenceManager.apply {
                    this.saveMemberConfig(MemberConfig())
                }
            }

            override fun onResponse(call: Call<ApiResponse<MemberConfig>>, response: Response<ApiResponse<MemberConfig>>) {
                if (!response.isSuccessful) {
                    adapter?.setMemberConfig(preferenceManager.getMemberConfig())
                    adapter?.refresh()
                    // isSuccessful covers 200 to 299, so a failed response such as 304 keeps the
                    // cache, while 404 or 500 replaces it with the default.
                    if (response.code()>=400){
                        preferenceManager.apply {
                            this.saveMemberConfig(MemberConfig())
                        }
                    }
                    return
                } else if (0 != response.body()?.result_code) {
                    adapter?.setMemberConfig(preferenceManager.getMemberConfig())
                    adapter?.refresh()
                    return
                }
                val memeberConfig = response.body()?.data
                // A null data object on success leaves both the adapter and the cache unchanged.
                memeberConfig?.let {
                    adapter?.setMemberConfig(it)
                    adapter?.refresh()
                    preferenceManager.apply {
                        this.saveMemberConfig(it)
                    }
                }
            }


        })
    }

    override fun onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(javaClass.name, "com.lorrelix.homeinn.fragment.PropertyFragment")
        super.onResume()
        // onRetry below shows LOADING again on every resume, whatever this flag says.
        if (needReload) {
            showStatus(StatusType.LOADING)
        }

        (activity as MainActivity?)?.user = dataManager.getUser()
        (activity as MainActivity?)?.tag = dataManager.getUserTag((activity as MainActivity?)?.user?.auth_token)

        // Runs on every resume, so returning from any screen, login included, reloads all page
        // data.
        onRetry()
        NBSFragmentSession.fragmentSessionResumeEnd("com.lorrelix.homeinn.fragment.PropertyFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only code 3002, from the adapter's login click, is handled here. Logins started by
        // ensureLoggedIn go through the activity with code 2020, and their result reaches the
        // activity rather than this method.
        if (requestCode == 3002) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.getBooleanExtra("is_show_dialog", false) == true) {
                    (activity as MainActivity?)?.requestTicketDialog()
                }

            }

        }
    }

    /** Called by MainActivity with the user's check-in state. */
    fun setCheckInStatus(checked: Boolean) {
        adapter?.setCheckInStatus(checked)
    }

    /** Called by MainActivity with the points about to expire. */
    fun setExpScore(data: JsonObject?) {
        adapter?.setExpScore(data)
    }

    fun setAdapterLoading(isRefresh: Boolean) {
        adapter?.setLoading(isRefresh)
    }

    private fun ensureLoggedIn(): Boolean {
        // A token made only of whitespace also counts as logged out.
        if (dataManager.getAuthToken().isBlank()) {
            activity?.startActivityForResult(Intent(activity, LoginActivity::class.java).putExtra("back_type", true), 2020)
            return false
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(javaClass.name, isVisible)
        super.onPause()
    }

    override fun onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(javaClass.name, "com.lorrelix.homeinn.fragment.PropertyFragment")
        super.onStart()
        NBSFragmentSession.fragmentStartEnd(javaClass.name, "com.lorrelix.homeinn.fragment.PropertyFragment")

    }

    companion object
}
