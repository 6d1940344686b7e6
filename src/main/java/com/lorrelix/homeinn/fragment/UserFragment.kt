/*
 * Drives the user account tab: it shows login state, the profile summary, the unread-message and
 * pending-order badges, check-in status and an ID-completion banner, and opens an activity for
 * each tile. On resume it copies the stored user into MainActivity and, when an auth token exists,
 * starts a request chain. The chain fetches user info, then the account counts if that succeeds,
 * then the user tag whatever the counts outcome. updateLoginViews runs once at resume and again
 * when the tag request finishes. The fragment shares its user object with MainActivity and
 * persists each result through DataManager. Tiles that need an account go through requireLogin,
 * and QR scanning also needs camera permission, requested with code 692.
 */
package com.lorrelix.homeinn.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.QRCodeScanActivity
import com.lorrelix.homeinn.activity.ScenicOrderActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.StoreOrderActivity
import com.lorrelix.homeinn.activity.UpdateCtfActivity
import com.lorrelix.homeinn.activity.UserCommentActivity
import com.lorrelix.homeinn.activity.UserContactActivity
import com.lorrelix.homeinn.activity.UserDetailActivity
import com.lorrelix.homeinn.activity.UserFavoriteActivity
import com.lorrelix.homeinn.activity.UserHotelHistoryActivity
import com.lorrelix.homeinn.activity.UserInvoiceActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.activity.UserTripOrderActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.RoundImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserFragment : BaseFragment() {

    companion object {
    }

    /**
     * Built in onCreate with the DataManager, so every request here goes through the same data
     * layer.
     */
    private lateinit var userApi: UserAPIService
    private var layoutParams: LinearLayout.LayoutParams? = null
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var initManager: PreferenceManager
    /**
     * Token used by the chained requests; set only in onResume and onActivityResult, and stays
     * empty when no logged-in user was found there.
     */
    private var authToken: String = ""

    /**
     * Head of the request chain; failures are silently ignored, so the counts and tag requests
     * never start in that case.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {

        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            // Success means an HTTP success plus result_code 0; the 1043/1403 branch below handles
            // forced logout, and any other outcome changes nothing.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val user = response.body()?.data
                if (user != null) {
                    // When the server returns no token, the current one is reused so the merged,
                    // saved user keeps its session.
                    if (authToken.isNotEmpty() && user.auth_token.isEmpty()) {
                        user.auth_token = authToken
                    }
                    // Without a token the user is neither saved nor pushed to MainActivity, so the
                    // activity keeps its previous user object.
                    if (user.auth_token.isNotEmpty()) {
                        val temp = Utils.mergeUser(dataManager.user, user, 0)
                        dataManager.saveUser(temp)
                        (activity as MainActivity?)?.user = temp
                    }

                    // The banner is hidden only when the activity's user already has a ctf_code; a
                    // missing user or an empty code shows it.
                    var showCtf = true
                    if ((activity as MainActivity?)?.user != null) {
                        if ((activity as MainActivity?)?.user?.ctf_code?.isNotEmpty() == true) {
                            showCtf = false
                            view?.findViewById<RelativeLayout>(R.id.ctf_layout)?.visibility = View.GONE
                        }
                    }
                    if (showCtf) {
                        view?.findViewById<RelativeLayout>(R.id.ctf_layout)?.visibility= View.VISIBLE
                    }
                    view?.findViewById<RelativeLayout>(R.id.ctf_layout)?.setOnClickListener {
                        startActivity(Intent(activity, UpdateCtfActivity::class.java))
                    }

                    //绑定别名
                    val pushAgent = PushAgent.getInstance(activity)
                    // The alias is bound on a separate thread, and exceptions are only printed;
                    // dataManager.user is read when the thread runs, after saveUser above.
                    object : Thread() {
                        override fun run() {
                            try {
                                dataManager.user?.let { pushAgent.addAlias(it.code, "homeinns", AliasAddCallback) }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }.start()
                    // Continues the chain with the account counts only while a token is held.
                    if (authToken.isNotEmpty()) {
                        userApi.getUserNum(authToken).enqueue(userCountCallback)
                    }
                } else {
                    toast.show(R.string.warning_user_generate_failed)
                }
            } else if(response?.body()?.result_code == 1043 || response?.body()?.result_code == 1403) {
                toast.show(response.body()?.result)
                //解绑别名
                val pushAgent = PushAgent.getInstance(activity)
                // The user is captured before dataManager.logout below, so the background thread
                // unbinds the alias of the user being logged out.
                val user = dataManager.user
                object : Thread() {
                    override fun run() {
                        try {
                            user?.let { pushAgent.deleteAlias(it.code, "homeinns", AliasRemoveCallback) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
                dataManager.logout(activity)
                (activity as MainActivity?)?.user = null
                (activity as MainActivity?)?.changeFragment(R.id.main_tab_home)
            }
        }

    }

    /**
     * Second link of the chain; both outcomes start the tag request, so updateLoginViews still
     * runs after a failed counts call.
     */
    private val userCountCallback = object : Callback<ApiResponse<AccountInfo>> {
        override fun onResponse(call: Call<ApiResponse<AccountInfo>>?, response: Response<ApiResponse<AccountInfo>>?) {
            // The counts are saved and the badges updated only on HTTP success with result_code 0
            // and non-null data.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                val info = response.body()?.data
                dataManager.saveAccountInfo(info)

                if (info != null) {
                    val unReadCount = info.messages
                    // A null messages value leaves the badge as it was; an empty string or "0"
                    // hides it, while "3" shows 3.
                    if (unReadCount != null) {
                        if (unReadCount.isNotEmpty() && unReadCount != "0") {
                            view?.findViewById<TextView>(R.id.user_messages_count)?.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.user_messages_count)?.text = unReadCount
                        } else {
                            view?.findViewById<TextView>(R.id.user_messages_count)?.visibility = View.GONE
                        }
                    }
                }

                view?.findViewById<TextView>(R.id.user_order_num)?.text = "${info?.not_check_in}"
                // A null not_check_in counts as 0 and hides the order badge; for example 2 shows
                // it with the text 2.
                view?.findViewById<TextView>(R.id.user_order_num)?.visibility = if ((info?.not_check_in ?: 0) > 0) View.VISIBLE else View.GONE

                // Requires checked_in to be present, because a null value throws here; true shows
                // the checked-in tip and false the unchecked tip.
                if (info?.checked_in!!) {
                    view?.findViewById<TextView>(R.id.signing_text)?.text = getString(R.string.label_user_checked_tip)
                } else {
                    view?.findViewById<TextView>(R.id.signing_text)?.text = getString(R.string.label_user_uncheck_tip)
                }
            }

            userApi.getUserTag(authToken).enqueue(userTagCallback)
        }

        override fun onFailure(call: Call<ApiResponse<AccountInfo>>?, t: Throwable?) {
            userApi.getUserTag(authToken).enqueue(userTagCallback)
        }

    }

    /**
     * Last link of the chain; both outcomes end in updateLoginViews, so the header always reflects
     * whatever login state is current.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onFailure(call: Call<ApiResponse<LoginData>>?, t: Throwable?) {
            updateLoginViews()
        }

        override fun onResponse(call: Call<ApiResponse<LoginData>>?, response: Response<ApiResponse<LoginData>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val loginData = response.body()?.data
                if (loginData != null) {
                    // Same token fallback as in userInfoCallback, so the saved login data keeps
                    // the current session token.
                    if (authToken.isNotEmpty() && loginData.auth_token.isNullOrEmpty()) {
                        loginData.auth_token = authToken
                    }
                    dataManager.saveLogin(loginData)
                }
            }

            updateLoginViews()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracingInFragment(javaClass.name)
        super.onCreate(savedInstanceState)
        // The non-null assertions require the fragment to be attached when onCreate runs.
        dataManager = DataManager(activity!!)
        initManager = PreferenceManager(activity!!)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(activity!!)

        val outMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(outMetrics)
        // Banner height is width × 38 / 75 in integer arithmetic; a 1080 px wide screen gives
        // 41040 / 75 = 547 px.
        val height = outMetrics.widthPixels * 38 / 75
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        NBSFragmentSession.fragmentOnCreateEnd(javaClass.name)
    }

    override fun onResume() {
        // Tracing hooks bracket super.onResume so the resume phase is timed.
        NBSFragmentSession.fragmentSessionResumeBegin(javaClass.name,"com.lorrelix.homeinn.fragment.UserFragment")
        super.onResume()
        (activity as MainActivity?)?.user = dataManager.user
        (activity as MainActivity?)?.tag = dataManager.getTag((activity as MainActivity?)?.user?.auth_token)
        // Runs on every resume, so the tab reloads user info each time it comes back; without a
        // token the travel tab is switched off instead.
        if (!(activity as MainActivity?)?.user?.auth_token.isNullOrEmpty()) {
            authToken = (activity as MainActivity?)?.user?.auth_token ?: ""
            userApi.getUserInfo(authToken).enqueue(userInfoCallback)
        } else {
            (activity as MainActivity?)?.setTravelTab(false)
        }

        // Draws the cached state at once; the chain redraws it when the tag request finishes.
        updateLoginViews()
        NBSFragmentSession.fragmentSessionResumeEnd("com.lorrelix.homeinn.fragment.UserFragment")
    }

    private fun updateLoginViews() {
        // A missing user or an empty token both count as logged out.
        if ((activity as MainActivity?)?.user == null || (activity as MainActivity?)?.user?.auth_token.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_name_text)?.text = "登录/注册"
            view?.findViewById<RoundImageView>(R.id.img_user_avatar)?.setImageResource(R.drawable.icon_no_login_logo)
            view?.findViewById<TextView>(R.id.user_phone_text)?.text = ""
            view?.findViewById<LinearLayout>(R.id.user_login_top_banner)?.setOnClickListener {
                // Login is started by the activity with code 2020, so its result reaches the
                // activity rather than this fragment's onActivityResult.
                activity!!.startActivityForResult(Intent(activity, LoginActivity::class.java).putExtra("back_type", true), 2020)
            }
        } else {
            // The logged-in branch makes the account-only sections visible.
            view?.findViewById<View>(R.id.user_icon)?.visibility = View.VISIBLE
            view?.findViewById<FrameLayout>(R.id.user_server_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.user_contact_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.user_invoice_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.invite_btn)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.user_name_text)?.text = (activity as MainActivity?)?.user?.name
            view?.findViewById<RoundImageView>(R.id.img_user_avatar)?.setImageResource(R.drawable.icon_logined_logo)
            // The phone number goes through Utils.mask(3, 8) before it is shown.
            view?.findViewById<TextView>(R.id.user_phone_text)?.text = Utils.mask(3, 8, (activity as MainActivity?)?.user?.phone)
            view?.findViewById<LinearLayout>(R.id.user_login_top_banner)?.setOnClickListener {
                val userInfo = Intent(activity, UserDetailActivity::class.java)
                activity!!.startActivity(userInfo)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 272 is the check-in web page opened from the signing tile, so returning from it
        // refreshes user info and the check-in status.
        if (requestCode == 272) {
            if ((activity as MainActivity?)?.user != null && !(activity as MainActivity?)?.user?.auth_token.isNullOrEmpty()) {
                authToken = (activity as MainActivity?)?.user?.auth_token ?: ""
                userApi.getUserInfo(authToken).enqueue(userInfoCallback)
            } else {
                (activity as MainActivity?)?.setTravelTab(false)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        NBSFragmentSession.fragmentOnCreateViewBegin(javaClass.name,"com.lorrelix.homeinn.fragment.UserFragment",container)
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        var view=inflater.inflate(R.layout.fragment_user, container, false)
        NBSFragmentSession.fragmentOnCreateViewEnd(javaClass.name,"com.lorrelix.homeinn.fragment.UserFragment")
        return view
    }

    override fun onViewReady() {
        super.onViewReady()
        // The view must exist here, because each lookup below asserts non-null.
        view!!.findViewById<ImageView>(R.id.img_user_qrcode).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "二维码扫描"))
            // && short-circuits, so login is checked only once the camera permission is already
            // held; otherwise the dialog flow takes over.
            if (checkCameraPermission() && requireLogin()) {
                startActivity(Intent(activity, QRCodeScanActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_comment_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "酒店点评"))

            if (requireLogin()) {
                startActivity(Intent(activity, UserCommentActivity::class.java))
            }
        }

        view!!.findViewById<ImageView>(R.id.img_user_messages).setOnClickListener {
            val data = HashMap<String, String>()
            data["redirect_type"] = "user_message"
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "用户消息"))

            startActivity(Intent(activity, MessageActivity::class.java))
        }

        view!!.findViewById<FrameLayout>(R.id.user_order_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "酒店订单"))

            if (requireLogin()) {
                startActivity(Intent(activity, UserOrderActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_store_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "商城订单"))

            if (requireLogin()) {
                startActivity(Intent(activity, StoreOrderActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_trip_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "出行订单"))

            if (requireLogin()) {
                startActivity(Intent(activity, UserTripOrderActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_scenic_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "景点门票订单"))

            if (requireLogin()) {
                startActivity(Intent(activity, ScenicOrderActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_hotel_history_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "浏览历史"))

            startActivity(Intent(activity, UserHotelHistoryActivity::class.java))
        }

        view!!.findViewById<LinearLayout>(R.id.layout_use_favorite).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "收藏酒店"))
            if (requireLogin()) {
                startActivity(Intent(activity, UserFavoriteActivity::class.java))
            }
        }

        view!!.findViewById<FrameLayout>(R.id.layout_use_signing).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "立即签到"))
            if (requireLogin()) {
                // Check-in requires login and is started from the fragment with code 272, so
                // onActivityResult here can refresh the status.
                val signing = Intent(context, WebViewActivity::class.java)
                signing.putExtra("web_title", context!!.getString(R.string.title_user_check))
                signing.putExtra("need_token", true)
                // The URL keeps a %1$s format slot for the auth code instead of inserting the
                // token here, and need_token is passed alongside it.
                signing.putExtra("url_data", "${ApiFactory.baseUrl()}event/check_in/home?auth_code=%1\$s&client_info=andorid")
                signing.putExtra("spec_title_data", context!!.getString(R.string.spec_title_format, "签到"))
                signing.putExtra("spec_contnet_data", context!!.getString(R.string.label_spec_conent))
                // The share link ends with the user code in URL-safe Base64 with no line breaks;
                // code "ab" becomes "YWI=", and a missing user gives an empty suffix.
                signing.putExtra("spec_url_data", ApiFactory.baseUrl() + "event/check_in/share/" + Base64.encodeToString((dataManager.user?.code
                        ?: "").toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
                startActivityForResult(signing, 272)
            }
        }

        view!!.findViewById<FrameLayout>(R.id.user_server_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "智能客服"))

            if (requireLogin()) {
                val server = Intent(activity, WebViewActivity::class.java)
                server.putExtra("web_title", getString(R.string.label_user_server))
                server.putExtra("need_token", true)
                // Same format-slot pattern as the check-in URL, but started without a result code.
                server.putExtra("url_data", "https://app.hotel.example/static/redirect/zhineng_kefu?auth_code=%1\$s")
                startActivity(server)
            }
        }

        view!!.findViewById<LinearLayout>(R.id.user_contact_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "常住联系人"))

            if (requireLogin()) {
                startActivity(Intent(activity, UserContactActivity::class.java))
            }
        }

        view!!.findViewById<LinearLayout>(R.id.user_invoice_layout).setOnClickListener {
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "我的发票"))

            if (requireLogin()) {
                startActivity(Intent(activity, UserInvoiceActivity::class.java))
            }
        }

        // Unlike most tiles, the invite page opens without requireLogin.
        view!!.findViewById<LinearLayout>(R.id.invite_btn).setOnClickListener {
            val data = HashMap<String, String>()
            data["redirect_type"] = "user_invite"
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "邀请好友有奖"))

            val inviteHomeinn = Intent(activity, WebViewActivity::class.java)
            inviteHomeinn.putExtra("web_title", getString(R.string.label_invite_homeinn))
            inviteHomeinn.putExtra("url_data", "https://idea.hotel.example/event/invitation_event?version=8.2.3&auth_code=%1\$s&client_info=Android")
            inviteHomeinn.putExtra("need_token", true)
            startActivity(inviteHomeinn)
        }

        // The banner is shown only when the user lacks a ctf_code and a non-blank token is stored.
        var showCtf = true
        if ((activity as MainActivity?)?.user != null) {
            if ((activity as MainActivity?)?.user?.ctf_code?.isNotEmpty() == true) {
                showCtf = false
            }
        }
        if (showCtf && !dataManager.getToken().isNullOrBlank()) {
            view!!.findViewById<RelativeLayout>(R.id.ctf_layout).visibility=View.VISIBLE

            // Banner texts come from the stored home config; both keys must be present, and an
            // empty value falls back to the built-in text.
            if (initManager.getHomeConfig().has("ctf_notices")) {
                val ctfNotices = initManager.getHomeConfig().get("ctf_notices").asJsonObject?:JsonObject()
                if (ctfNotices.has("user_tab_text") && ctfNotices.has("user_tab_right_text")) {
                    view!!.findViewById<TextView>(R.id.txt_user_tab_ctf_notice).text = if (ctfNotices.get("user_tab_text").asString.length > 0) ctfNotices.get("user_tab_text").asString else "证件信息完善（限时奖励500积分）"
                    view!!.findViewById<TextView>(R.id.txt_user_tab_ctf_right_notice).text = if (ctfNotices.get("user_tab_right_text").asString.length > 0) ctfNotices.get("user_tab_right_text").asString else "本人入住可享受会员早餐、房费积分等会员权益"
                }

            }
        } else {
            view!!.findViewById<RelativeLayout>(R.id.ctf_layout).visibility=View.GONE
        }
        // The click listener is attached even while the banner is hidden.
        view!!.findViewById<RelativeLayout>(R.id.ctf_layout).setOnClickListener {
            startActivity(Intent(activity, UpdateCtfActivity::class.java))
        }

        view!!.findViewById<ImageView>(R.id.img_user_settings).setOnClickListener {
            val data = HashMap<String, String>()
            data["redirect_type"] = "user_setting"
            Analytics.eventLogger.logEvent("user_option", mapOf("option_name" to "设置"))

            startActivity(Intent(activity, SettingActivity::class.java))
        }
    }

    /**
     * A blank stored token starts login through the activity with code 2020 and returns false, so
     * the caller skips navigation.
     */
    private fun requireLogin(): Boolean {
        if (dataManager.getToken().isBlank()) {
            activity?.startActivityForResult(Intent(activity, LoginActivity::class.java).putExtra("back_type", true), 2020)
            return false
        }

        return true
    }

    /**
     * Returns true only when the camera permission is already granted; otherwise it shows a dialog
     * that can request it with code 692 and returns false at once. Scanning then starts, if at
     * all, from onRequestPermissionsResult.
     */
    private fun checkCameraPermission(): Boolean {
        val permission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)

        return if (permission == PERMISSION_GRANTED) {
            true
        } else {
            val userDenied = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)
            // Both branches build the same dialog; they differ only in using activity or context
            // as its host.
            if (userDenied) {
                val dialog = PermissionDialog(activity!!)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_camera_title)
                dialog.setContent(R.string.label_permission_camera_for_qrcode)
                dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                    ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), 692)
                })
                dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.show()
            } else {
                val dialog = PermissionDialog(context!!)
                dialog.cancelOutside(true)
                dialog.setTitles(R.string.label_permission_camera_title)
                dialog.setContent(R.string.label_permission_camera_for_qrcode)
                dialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                    ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), 692)
                })
                dialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.show()
            }
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d("UserFragment", "permissions > ${permissions.contentToString()} , grantResults > ${grantResults.contentToString()}")

        // Handles only code 692 and passes every other code to super.
        if (requestCode == 692) {
            Log.d("UserFragment", "permissions > ${permissions.contentToString()} , grantResults > ${grantResults.contentToString()}")
            var allGranted = true
            // allGranted ends true only if every entry is granted, and an empty grantResults array
            // also leaves it true.
            for (i in grantResults) {
                allGranted = (i == PERMISSION_GRANTED) && allGranted
            }
            if (allGranted) {
                // Opens the scanner without requireLogin, unlike the QR tile path.
                startActivity(Intent(activity, QRCodeScanActivity::class.java))
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // Reports pause with the current visibility before super.onPause.
        NBSFragmentSession.getInstance().fragmentSessionPause(javaClass.name,isVisible)
        super.onPause()
    }

    override fun onStart() {
        // Start and end tracing hooks wrap super.onStart.
        NBSFragmentSession.getInstance().fragmentSessionStarted(javaClass.name,"com.lorrelix.homeinn.fragment.UserFragment")
        super.onStart()
        NBSFragmentSession.fragmentStartEnd(javaClass.name,"com.lorrelix.homeinn.fragment.UserFragment")
    }
}
