/*
 * Shows the signed-in user's trip list, or a welcome or login prompt, and sends each tap on a list
 * item to the matching screen or dialog. Trip data is never fetched here: every load asks the host
 * MainActivity through requestTrip(page), and the result comes back through onTravelLoaded. The
 * fields isRequesting, page and isFirstLoad are shared by pull-to-refresh, onResume, the add-order
 * callback and onTravelLoaded, so that only one load runs at a time and it is known whether its
 * result replaces or extends the list. onCreate must build the adapter and all dialogs before
 * onViewReady or onResume use them.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AddPlaneActivity
import com.lorrelix.homeinn.activity.AddTrainActivity
import com.lorrelix.homeinn.activity.AgendasDetailActivity
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.OrderCheckoutActivity
import com.lorrelix.homeinn.activity.ScenicDetailActivity
import com.lorrelix.homeinn.activity.StrategyDetailActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.adapter.TravelAdapter2
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.AddTravelDialog
import com.lorrelix.homeinn.dialog.EventAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.dialog.WeatherDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Performance-tracing agent calls bracket the lifecycle methods; the screen logic sits between
 * them.
 */
class TravelFragment : BaseFragment() {

    /**
     * Built in onCreate and handed to the list in updateLayout; onTravelLoaded fills it through a
     * null-safe call.
     */
    private var adapter: TravelAdapter2? = null
    private lateinit var orderApi: OrderAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var eventDialog: EventAlertDialog
    /**
     * The adapter's add-click lambda reads this field only when a tap happens, so assigning it
     * later in onCreate is in time.
     */
    private lateinit var addDialog: AddTravelDialog
    private lateinit var weatherDialog: WeatherDialog

    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    private var user: UserInfo? = null
    private var session: LoginData? = null

    /**
     * Set to true before every requestTrip call in this file and set back to false only in
     * onTravelLoaded, so pull-refresh, load-more and resume reloads are skipped while a load is
     * still outstanding.
     */
    private var isRequesting = false
    /**
     * Page sent to requestTrip: 0 makes onTravelLoaded replace the adapter data, and any higher
     * value makes it append.
     */
    private var page = 0
    private var isContentShown = false
    /**
     * Time-of-day label shown as the list's last refresh time.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * Stays true until the first onTravelLoaded with a signed-in user; while true, updateLayout
     * and onResume hide the list and show the loading status before requesting.
     */
    private var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        com.networkbench.agent.impl.instrumentation.NBSTraceEngine.startTracingInFragment(javaClass.name);
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(activity!!)
        preferenceManager = PreferenceManager(activity!!)
        dataManager = DataManager(activity!!)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)

        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)

        user = dataManager.currentUser()
        // With no current user the token passed in is null; what loadSession returns then is up to
        // DataManager.
        session = dataManager.loadSession(user?.auth_token)

        // Each setter returns the adapter, so all click handlers are attached in one chain before
        // the adapter is stored.
        adapter = TravelAdapter2(activity!!)
                .setOnBookClick {
                    Analytics.logClick("yudingrkClck",
                            mapOf("rukouname_var" to "开始预订", "suozaipage_var" to "行程"))
                    Analytics.logEvent("travl_define_book")
                    (activity as MainActivity?)?.let {
                        // hotelType is set on the host before the hotel list opens; the cast
                        // throws if the host is a different activity, and the block is skipped
                        // only when there is no activity.
                        it.hotelType = 0
                        val intent = Intent(context, HotelListActivity::class.java)
                        startActivity(intent)
                    }
                }.setOnAddClick {
                    Analytics.logEvent("travl_add")
                    addDialog.show()
                }.setOnRoomControlClick {
                    val extra = HashMap<String, String>()
                    extra["extra_type"] = "I"
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.apply {
                        putExtra("web_title", context!!.getString(R.string.label_service_ai_hotel))

                        // need_token is true only when redirect_type is exactly "oauth2"; a
                        // missing room_control or url yields null and therefore false.
                        it.room_control?.url?.redirect_type.also { url ->
                            putExtra("need_token", url == "oauth2")
                        }
                        putExtra("show_more", false)
                        // A missing Android URL is sent as an empty string instead of null.
                        putExtra("url_data", it.room_control?.url?.android_url ?: "")
                    }
                    startActivity(intent)
                }.setOnServiceClick {
                    val map = HashMap<String, Any?>()
                    with(it) {
                        map["extra_code"] = it.code
                        map["extra_name"] = it.name
                    }
                    Analytics.logEvent("travl_service", mapOf("service_id" to it.code, "service_name" to it.name))
                    val url = it.android_url
                    // A null or empty URL opens nothing; the analytics event above is still
                    // logged.
                    if (!url.isNullOrEmpty()) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("url_data", it.android_url)
                        intent.putExtra("web_title", it.name)
                        // need_token is added only for "oauth2"; otherwise the extra is absent,
                        // not false.
                        if (it.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        startActivity(intent)
                    }
                }.setOnStrategyClick {
                    Analytics.logEvent("travl_strategy", mapOf("service_id" to it.id, "service_name" to it.name))
                    startActivity(Intent(activity, StrategyDetailActivity::class.java).putExtra("id", it.id))
                }.setOnScenicClick {
                    Analytics.logEvent("travl_view", mapOf("view_id" to it.id, "view_name" to it.name))
                    startActivity(Intent(activity, ScenicDetailActivity::class.java).putExtra("id", it.id))
                }.setOnHotelClick {
                    Analytics.logEvent("travl_hotel")
                    startActivity(Intent(activity, TravelDetailActivity::class.java)
                            .putExtra("id", it.order_code)
                            .putExtra("kind", "hotel")
                            .putExtra("is_external", it.is_external))
                }.setOnPlaneClick { plane, tripDate ->
                    Analytics.logEvent("travl_plane")
                    // An entry with an order code opens the order-based detail with the full plane
                    // object and the formatted trip date; an entry without one opens by its own id
                    // as kind "plane".
                    if (!plane.order_code.isNullOrEmpty()) {
                        startActivity(Intent(activity, TravelDetailActivity::class.java)
                                .putExtra("id", plane.order_code)
                                .putExtra("kind", "tuniu_plane")
                                .putExtra("plane", plane)
                                .putExtra("formated_trip_date", tripDate))
                    } else {
                        startActivity(Intent(activity, TravelDetailActivity::class.java)
                                .putExtra("id", plane.id)
                                .putExtra("kind", "plane"))
                    }
                }.setOnTrainClick { train, tripDate ->
                    Analytics.logEvent("travl_train")
                    // Same split as planes: order code present opens the order-based kind with the
                    // train object and date, otherwise kind "train" by id.
                    if (!train.order_code.isNullOrEmpty()) {
                        startActivity(Intent(activity, TravelDetailActivity::class.java)
                                .putExtra("id", train.order_code)
                                .putExtra("kind", "tuniu_train")
                                .putExtra("train", train)
                                .putExtra("formated_trip_date", tripDate))
                    } else {
                        startActivity(Intent(activity, TravelDetailActivity::class.java)
                                .putExtra("id", train.id)
                                .putExtra("kind", "train")
                        )
                    }
                }.setOnAgendaClick { agenda, date ->
                    Analytics.logEvent("travl_strategy")
                    startActivity(Intent(activity, AgendasDetailActivity::class.java)
                            .putExtra("id", agenda.id)
                            .putExtra("del_id", date))
                }.setOnCityClick {
                    // The weather dialog opens only for a non-empty city name.
                    if (!it.isNullOrEmpty()) {
                        weatherDialog.city(it!!).show()
                    }
                }.setOnRewardClick {
                    // Requires the item to carry a reward; a null reward throws here.
                    val reward = it.reward!!
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("need_token", reward.redirect_type == "oauth2")
                    intent.putExtra("web_title", reward.title)
                    intent.putExtra("url_data", reward.android_url)
                    startActivity(intent)
                }.setOnChatClick {
                    // Requires chat_url to be present; a null value throws here.
                    val chatUrl = it.chat_url!!
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("web_title", chatUrl.name)
                    intent.putExtra("need_token", chatUrl.redirect_type == "oauth2")
                    intent.putExtra("show_more", false)
                    intent.putExtra("url_data", chatUrl.url)
                    startActivity(intent)
                }.setOnPayClick {
                    OrderPayDialog(activity as MainActivity, it.order_code).show()
                }.setOnCheckoutClick {
                    val intent = Intent(activity, OrderCheckoutActivity::class.java)
                    intent.putExtra("order_code", it.order_code)
                    intent.putExtra("hotel_code", it.hotel_code)
                    // A missing checkout bill counts as not closed.
                    intent.putExtra("closed", it.checkout_bill_info?.closed ?: false)
                    startActivity(intent)
                }

        // Confirming the dialog hands the entered text to onInputLegitimacy, which posts the order
        // to addOrders; the reply goes to callback.
        eventDialog = EventAlertDialog(activity!!)
        eventDialog
                .setFirstButton(R.string.cancel, null)
                .setSecondButton(R.string.label_yes)
                .setOnDialogClickListener(object : EventAlertDialog.OnDialogClickListener {
                    override fun onInputLegitimacy(inputString: String) {
                        eventDialog.cancelProgress(true)
                        // callback is a property initialiser, so it is already set when the
                        // fragment is constructed, long before this listener can run.
                        orderApi.addOrders(dataManager.userId(), inputString).enqueue(callback)
                    }
                })

        weatherDialog = WeatherDialog(activity!!)
        // The hotel choice opens eventDialog to enter an existing order, while the plane and train
        // choices open their add screens.
        addDialog = AddTravelDialog(activity!!)
                .hotel {
                    Analytics.logEvent("travl_add_select", mapOf("add_name" to "酒店"))
                    eventDialog.show()
                }.plane {
                    Analytics.logEvent("travl_add_select", mapOf("add_name" to "机票"))
                    startActivity(Intent(activity, AddPlaneActivity::class.java))
                }.train {
                    Analytics.logEvent("travl_add_select", mapOf("add_name" to "火车票"))
                    startActivity(Intent(activity, AddTrainActivity::class.java))
                }
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentOnCreateEnd(javaClass.name);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentOnCreateViewBegin(javaClass.getName(), "com.lorrelix.homeinn.fragment.TravelFragment", container);
        // Inflated without attaching to the container, as the fragment manager attaches it; also()
        // ends the view-creation trace once inflation returns.
        return inflater.inflate(R.layout.fragment_travel, container, false).also {
            com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentOnCreateViewEnd(javaClass.getName(), "com.lorrelix.homeinn.fragment.TravelFragment");
        }
    }

    override fun onViewReady() {
        updateLayout()
    }

    /**
     * Picks one of three states: signed in and welcome seen shows the list, signed in but welcome
     * not seen shows the welcome page with a start button, and no user shows the welcome page with
     * a login button. The hint texts are set in every case.
     */
    private fun updateLayout() {
        if (user != null) {
            if (preferenceManager.isWelcomeSeen()) {
                view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.GONE
                view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.VISIBLE

                val mainView = view?.findViewById<XRecyclerView>(R.id.act_list)
                // The list is configured again on each call: pull-refresh on, swipe off, and
                // load-more off until onTravelLoaded finds enough schedules.
                mainView?.layoutManager = LinearLayoutManager(context)
                mainView?.setPullRefreshEnable(true)
                mainView?.setSwipeEnable(false)
                mainView?.setPullLoadMoreEnable(false)
                mainView?.setPullRefreshListener(object : XRecyclerView.OnPullRefreshListener {
                    override fun onRefresh() {
                        // Refresh resets page to 0 so the result replaces the list; it does
                        // nothing while another load is outstanding.
                        if (!isRequesting) {
                            isRequesting = true
                            page = 0
                            val activity = activity as MainActivity?
                            activity?.requestTrip(page)
                        }
                    }

                    override fun onLoadMore() {
                        if (!isRequesting) {
                            isRequesting = true
                            // Load-more moves to the next page, so the result is appended, e.g.
                            // page 0 becomes 1 and onTravelLoaded calls appendData.
                            page++
                            val activity = activity as MainActivity?
                            activity?.requestTrip(page)
                        }
                    }
                })
                mainView?.adapter = adapter
                mainView?.setRefreshTime(dateFormat.format(Date()))
                // First entry hides the list behind the loading status; onTravelLoaded shows it
                // again once data arrives.
                if (isFirstLoad) {
                    isRequesting = true
                    mainView?.visibility = View.GONE
                    showStatus(BaseFragment.STATUS_LOADING)
                    (activity as MainActivity?)?.requestTrip(page)
                }
            } else {
                view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.GONE
                requireView().findViewById<Button>(R.id.travel_next_btn).text = "开启全新旅程"
                // Resetting this means the first onTravelLoaded after pressing the button runs
                // updateLayout again, which then takes the list branch.
                isFirstLoad = true
                requireView().findViewById<Button>(R.id.travel_next_btn).setOnClickListener {
                    Analytics.logEvent("travl_define")
                    requireView().findViewById<LinearLayout>(R.id.welcome_layout).visibility = View.GONE
                    requireView().findViewById<FrameLayout>(R.id.content_layout).visibility = View.VISIBLE
                    isRequesting = true
                    // Saved before requesting, so every later updateLayout or onResume goes
                    // straight to the list.
                    preferenceManager.setWelcomeSeen(true)
                    page = 0
                    view?.findViewById<XRecyclerView>(R.id.act_list)?.visibility = View.GONE
                    showStatus(BaseFragment.STATUS_LOADING)
                    (activity as MainActivity?)?.requestTrip(page)
                }
            }
        } else {
            // requireView throws if the view is gone, unlike the null-safe lookups used in
            // onResume.
            requireView().findViewById<LinearLayout>(R.id.welcome_layout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.content_layout).visibility = View.GONE
            requireView().findViewById<Button>(R.id.travel_next_btn).text = "注册/登录后开启全新行程"
            requireView().findViewById<Button>(R.id.travel_next_btn).setOnClickListener {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra("back_type", true)
                // The result comes back to onActivityResult under the same request code.
                startActivityForResult(intent, 3002)
            }
        }

        // Both hint texts are formatted from string resources on every layout pass, whatever the
        // sign-in state.
        requireView().findViewById<TextView>(R.id.hint_text_2).also {
            it.text = Utils.formatHint(getString(R.string.travel_hint_format_2))
        }
        requireView().findViewById<TextView>(R.id.hint_text_1).also {
            it.text = Utils.formatHint(getString(R.string.travel_hint_format_1))
        }
    }

    override fun onResume() {
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentSessionResumeBegin(javaClass.getName(), "com.lorrelix.homeinn.fragment.TravelFragment");
        super.onResume()
        // The user is re-read on every resume, so returning from login switches the screen out of
        // the login prompt without recreating the fragment.
        user = dataManager.currentUser()
        if (user != null) {
            if (preferenceManager.isWelcomeSeen()) {
                view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.GONE
                view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.VISIBLE
                // Repeats updateLayout's first-load request, but with null-safe lookups, because
                // onResume may run when the view is not available.
                if (isFirstLoad) {
                    isRequesting = true
                    view?.findViewById<XRecyclerView>(R.id.act_list)?.visibility = View.GONE
                    showStatus(BaseFragment.STATUS_LOADING)
                    (activity as MainActivity?)?.requestTrip(page)
                }
            } else {
                view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.GONE
                view?.findViewById<Button>(R.id.travel_next_btn)?.text = "开启全新旅程"
                view?.findViewById<Button>(R.id.travel_next_btn)?.setOnClickListener {
                    Analytics.logEvent("travl_define")
                    view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.GONE
                    view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.VISIBLE
                    isRequesting = true
                    preferenceManager.setWelcomeSeen(true)
                    page = 0
                    view?.findViewById<XRecyclerView>(R.id.act_list)?.visibility = View.GONE
                    showStatus(BaseFragment.STATUS_LOADING)
                    (activity as MainActivity?)?.requestTrip(page)
                }
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.welcome_layout)?.visibility = View.VISIBLE
            view?.findViewById<FrameLayout>(R.id.content_layout)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.travel_next_btn)?.text = "注册/登录后开启全新行程"
            view?.findViewById<Button>(R.id.travel_next_btn)?.setOnClickListener {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra("back_type", true)
                startActivityForResult(intent, 3002)
            }
        }
        val activity = activity as MainActivity?
        if (!isRequesting) {
            isRequesting = true
            page = 0
            view?.findViewById<XRecyclerView>(R.id.act_list)?.refresh()
            activity!!.requestTrip(page)
        }
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentSessionResumeEnd("com.lorrelix.homeinn.fragment.TravelFragment");
    }

    /**
     * Handles the add-order reply: result_code 0 dismisses the dialog, shows the server message
     * and then reloads page 0; any other code keeps the dialog open with the server message; an
     * HTTP error or a network failure shows the generic no-response hint.
     */
    private var callback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>) {
            eventDialog.cancelProgress(false)
            if (response != null && response.isSuccessful) {
                // A successful response is assumed to have a body; an empty body throws here.
                if (response.body()!!.result_code == 0) {
                    eventDialog.dismiss()
                    // The reload runs in the toast's completion lambda, so the list refreshes only
                    // after the message has been shown.
                    toast.show(response.body()?.result) {
                        val activity = activity as MainActivity?
                        isContentShown = true
                        if (!isRequesting) {
                            isRequesting = true
                            page = 0
                            view?.findViewById<XRecyclerView>(R.id.act_list)?.refresh()
                            activity!!.requestTrip(page)
                        }
                    }
                } else {
                    eventDialog.setHint(response.body()?.result).cancelProgress(false)
                }
            } else {
                eventDialog.setHint(R.string.label_api_no_response).cancelProgress(false)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            eventDialog.setHint(R.string.label_api_no_response).cancelProgress(false)
        }
    }

    /**
     * Receives the trip JSON for the page last requested; data may be null, which disables
     * load-more and is passed on to the adapter as it is.
     */
    fun onTravelLoaded(data: JsonObject?) {
        (activity as MainActivity?)?.setTravelTab(false)
        showStatus(BaseFragment.STATUS_CONTENT)
        view?.findViewById<XRecyclerView>(R.id.act_list)?.visibility = View.VISIBLE
        // On the first load for a signed-in user, clearing isFirstLoad before updateLayout stops
        // that pass from issuing another initial request.
        if (isFirstLoad && user != null) {
            showStatus(BaseFragment.STATUS_CONTENT)
            isFirstLoad = false
            view?.findViewById<XRecyclerView>(R.id.act_list)?.visibility = View.VISIBLE
            updateLayout()
        }
        // Cleared only after updateLayout, so the guard stays set through the whole layout pass.
        isRequesting = false
        view?.findViewById<XRecyclerView>(R.id.act_list)?.refreshComplete()
        view?.findViewById<XRecyclerView>(R.id.act_list)?.loadMoreComplete()
        view?.findViewById<XRecyclerView>(R.id.act_list)?.setRefreshTime(dateFormat.format(Date()))
        // Load-more is enabled only when "schedules" is a JSON array with more than 4 entries: 5
        // enables it, while 4 or a missing key disables it.
        view?.findViewById<XRecyclerView>(R.id.act_list)?.setPullLoadMoreEnable(data != null && data.has("schedules") && data["schedules"].isJsonArray && (data["schedules"].asJsonArray?.size() ?: 0) > 4)
        if (data != null && data.has("schedules") && data["schedules"].isJsonArray) {
            val list = data.getAsJsonArray("schedules")

        }
        // Uses the page of the request that was issued: 0 from refresh, resume or first load
        // replaces the data, and any higher page appends it.
        if (page > 0) {
            adapter?.appendData(data)
        } else {
            adapter?.setData(data)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the login request code is handled; on an OK result carrying is_show_dialog=true,
        // the host is asked to show its ticket dialog.
        when (requestCode) {
            3002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (data.getBooleanExtra("is_show_dialog", false)) {
                            (activity as MainActivity?)?.requestTicketDialog()
                        }

                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // The pause is reported to the tracing agent together with whether the fragment is
        // currently visible.
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.getInstance().fragmentSessionPause(javaClass.getName(), this.isVisible());
        super.onPause()

    }

    override fun onStart() {
        // Tell nbs agent fragment start.
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.getInstance().fragmentSessionStarted(javaClass.getName(), "com.lorrelix.homeinn.fragment.TravelFragment");
        super.onStart();
        com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentStartEnd(javaClass.getName(), "com.lorrelix.homeinn.fragment.TravelFragment");
    }

    companion object
}
