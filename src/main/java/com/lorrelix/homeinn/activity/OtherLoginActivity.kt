/*
 * Runs a sign-in screen where the user picks QQ, WeChat or Weibo (authorized through the UMeng
 * share SDK), Alipay (a server-issued auth string passed to the Alipay SDK on a worker thread) or
 * email (a child activity). Each third-party path ends in signByThird, which sends a platform uid
 * and a platform tag to the server. SignByThirdCallback then either routes to the blacklist dialog
 * or the binding screen, or stores authToken and chains getUserInfo into LoginCallback and
 * getUserTag into UserTagCallback. The progress dialog shown by signByThird stays up across this
 * chain and is dismissed by whichever callback ends it. The flow finishes in navigateAfterLogin,
 * or in onActivityResult when a child screen reports success.
 */
package com.lorrelix.homeinn.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import com.alipay.sdk.app.AuthTask
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.BlackListDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.fragment.BaseFragment
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AuthResult
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_other_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtherLoginActivity : BaseActivity() {

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService
    /**
     * Set from a code-0 sign-in response and stays null until one arrives. Both later callbacks
     * read it to fill in a token that the user-info or user-tag response leaves empty.
     */
    private var authToken: String? = null
    private lateinit var dataManager: DataManager
    /**
     * Each callback is a single shared instance, so repeated sign-in attempts reuse them, and they
     * read whatever authToken holds when the response arrives.
     */
    private val loginCallback = LoginCallback()
    private val userTagCallback = UserTagCallback()
    /**
     * Request code for the email login child; onActivityResult matches on it to relay that
     * screen's result.
     */
    private val emailLoginRequestCode = 998
    /**
     * Both this field and platform are written by the UMeng auth listener and keep their values
     * between attempts. thirdPartyUid starts empty, and a callback that finds no usable id sends
     * the value left from before.
     */
    private var thirdPartyUid = ""
    private var platform = ""

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * even though the Alipay result is posted from the worker thread in startAlipayAuth. That lets
     * signByThird show its progress dialog from here.
     */
    private val authHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // msg.obj is the map returned by AuthTask.authV2; AuthResult wraps it to read the
            // status and user id.
            val param = msg.obj as Map<String, String>
            val authResult = AuthResult(param, true)
            Log.d("upsilon", authResult.resultStatus)

            // Only status "9000" leads to a server sign-in. Every other status is logged above and
            // then dropped, with no message to the user.
            when (authResult.resultStatus) {
                "9000" -> {
                    // The Alipay user id goes through Utils.getPubPar before it is sent, with
                    // "ZFB" as the platform tag, the same way the other platforms pass their uids.
                    signByThird(Utils.getPubPar(authResult.userID), "ZFB")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends after the layout and listeners are built,
        // so the NBS agent measures the whole creation.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // dataManager must exist before ApiFactory.create, which receives it when building the
        // user API client.
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        setContentView(R.layout.activity_other_login)
        // Must follow setContentView, because the synthetic view references such as fr_root
        // resolve from the inflated layout.
        loadFestivalProgress()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun loadFestivalProgress() {
        // Tapping the root frame leaves through onBackPressed, the same as btn_close.
        fr_root.setOnClickListener { onBackPressed() }

        val config = UMShareConfig()
        // Asks the SDK to run authorization each time getPlatformInfo is called instead of reusing
        // an earlier one, so every button press goes through the platform client.
        config.isNeedAuthOnGetUserInfo = true
        val shareApi = UMShareAPI.get(this)
        shareApi.setShareConfig(config)
        val authListener = object : UMAuthListener {
            // Shared by the QQ, WeChat and Weibo buttons. Only onComplete continues the sign-in;
            // cancel, error and start are only logged.
            override fun onComplete(media: SHARE_MEDIA?, i: Int, data: Map<String, String>) {
                Log.d("upsilon", "onComplete > " + media)

                // Logs only the keys the platform returned, which shows which id fields are
                // present without printing their values.
                data.forEach {
                    Log.d("upsilon", "onComplete data > ${it.key}")
                }

                // Each platform prefers a non-blank "uid". When "uid" is present but blank, it
                // falls back to a platform-specific key: "openid" for QQ, "unionid" for WeChat and
                // "id" for Weibo. If "uid" is absent, neither branch runs and thirdPartyUid keeps
                // its earlier value.
                when (media) {
                    SHARE_MEDIA.QQ -> {
                        platform = "QQ"
                        when {
                            data["uid"]?.isNotBlank() == true -> thirdPartyUid = Utils.getPubPar(data["uid"])
                            data["uid"] != null && data["openid"] != null -> thirdPartyUid = Utils.getPubPar(data["openid"])
                        }
                    }
                    SHARE_MEDIA.WEIXIN -> {
                        platform = "WX"
                        when {
                            data["uid"]?.isNotBlank() == true -> thirdPartyUid = Utils.getPubPar(data["uid"])
                            data["uid"] != null && data["unionid"] != null -> thirdPartyUid = Utils.getPubPar(data["unionid"])
                        }
                    }
                    SHARE_MEDIA.SINA -> {
                        platform = "WB"
                        when {
                            data["uid"]?.isNotBlank() == true -> thirdPartyUid = Utils.getPubPar(data["uid"])
                            data["uid"] != null && data["id"] != null -> thirdPartyUid = Utils.getPubPar(data["id"])
                        }
                    }
                    else -> { }
                }

                // Called for every media, including ones matched by the empty else branch, with
                // whatever platform and uid the fields now hold.
                signByThird(thirdPartyUid, platform)
            }

            override fun onCancel(media: SHARE_MEDIA?, i: Int) {
                Log.d("upsilon", "onCancel > " + media)
            }

            override fun onError(media: SHARE_MEDIA?, i: Int, e: Throwable) {
                Log.e("upsilon", "onError > " + media, e)
            }

            override fun onStart(media: SHARE_MEDIA?) {
                Log.d("upsilon", "onStart > " + media)
            }
        }

        val mailDrawable = ContextCompat.getDrawable(this, R.drawable.register_mail)
        // setCompoundDrawables draws a drawable only within the bounds already set on it, so each
        // icon is first sized to a 30dp square; at density 3.0 that is 90 by 90 pixels.
        mailDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        email_login_btn.setCompoundDrawables(mailDrawable, null, null, null)
        email_login_btn.setOnClickListener {
            // Passes back_type true, the same extra navigateAfterLogin reads here to choose
            // between returning a result and opening MainActivity. A RESULT_OK from this child is
            // relayed in onActivityResult.
            startActivityForResult(Intent(this, EmailLoginActivity::class.java).putExtra("back_type", true), emailLoginRequestCode)

        }

        val qqDrawable = ContextCompat.getDrawable(this, R.drawable.register_qq)
        qqDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        qq_login_btn.setCompoundDrawables(qqDrawable, null, null, null)
        qq_login_btn.setOnClickListener {
            // isInstall checks for the platform client first. getPlatformInfo then hands control
            // to that client, and the outcome comes back to authListener only because
            // onActivityResult forwards results to UMShareAPI.
            if (shareApi.isInstall(this, SHARE_MEDIA.QQ))
                shareApi.getPlatformInfo(this, SHARE_MEDIA.QQ, authListener)
            else
                toast.show("请检查是否安装了QQ客户端")
        }

        val wxDrawable = ContextCompat.getDrawable(this, R.drawable.register_weixin)
        wxDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        wx_login_btn.setCompoundDrawables(wxDrawable, null, null, null)
        wx_login_btn.setOnClickListener {
            if (shareApi.isInstall(this, SHARE_MEDIA.WEIXIN))
                shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)
            else
                toast.show("请检查是否安装了微信客户端")
        }

        val wbDrawable = ContextCompat.getDrawable(this, R.drawable.register_weibo)
        wbDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        weibo_login_btn.setCompoundDrawables(wbDrawable, null, null, null)
        weibo_login_btn.setOnClickListener {
            if (shareApi.isInstall(this, SHARE_MEDIA.SINA))
                shareApi.getPlatformInfo(this, SHARE_MEDIA.SINA, authListener)
            else
                toast.show("请检查是否安装了微博客户端")
        }

        val aliDrawable = ContextCompat.getDrawable(this, R.drawable.register_alipay)
        aliDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        alipay_login_btn.setCompoundDrawables(aliDrawable, null, null, null)
        alipay_login_btn.setOnClickListener {
            // Alipay does not go through the UMeng SDK. Instead, setupToolbar fetches a signed
            // auth string from the server and startAlipayAuth hands it to the Alipay client.
            if (Utils.isAlipayInstalled(this))
                setupToolbar()
            else
                toast.show("请检查是否安装了支付宝客户端")
        }

        btn_close.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Shows the progress dialog before the request, and it stays up until a later callback in the
     * chain dismisses it. The optional profile fields default to empty strings. uid and type are
     * kept in the callback for the binding screen.
     */
    private fun signByThird(uid: String, type: String, headImg: String = "", userName: String = "", sex: String = "") {
        progressDialog.show()
        userApi.signByThird(uid, type, headImg, userName, sex).enqueue(SignByThirdCallback(uid, type))
    }

    private fun setupToolbar() {
        // Uses the base status view rather than progressDialog for this round trip; both callbacks
        // restore the content status before anything else.
        showStatus(BaseFragment.loadingStatus())
        val deviceId = Utils.getDeviceId(this)
        //设备号
        val phoneAuth = JsonObject().apply {
            addProperty("device_id", deviceId)
        }
        val data = Utils.getPubPar(phoneAuth.toString())
        userApi.postAlipaySign(data).enqueue(object : Callback<ApiResponse<String>> {
            override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
                showStatus(BaseFragment.contentStatus())
                toast.show(R.string.label_api_no_response)
            }

            override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>) {
                showStatus(BaseFragment.contentStatus())
                // A non-successful status or a missing data string ends the Alipay path silently,
                // with no toast.
                if (response.isSuccessful) {
                    response.body()?.data?.let { startAlipayAuth(it) }
                }
            }

        })
    }

    private fun startAlipayAuth(authInfo: String) {
        // authV2 blocks while the Alipay client runs, so it is called on a new thread, and its
        // result map returns to the main thread through authHandler.
        Thread({
            val authTask = AuthTask(this@OtherLoginActivity)
            // The second argument true lets the SDK show its loading indicator while it waits.
            val result = authTask.authV2(authInfo, true)
            val msg = Message().apply {
                obj = result
            }
            authHandler.sendMessage(msg)
        }).start()
    }

    private fun hideLoginPanel() {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        // The panel slides down and hides on pause, then slides up on resume, so it animates in
        // again each time the user returns from a platform client or a child screen.
        ll_root.startAnimation(slideDown)
        ll_root.visibility = View.GONE
        // VdsAgent is told about each visibility change right after the view is set, so its
        // tracking matches the view's state.
        VdsAgent.onSetViewVisibility(ll_root, View.GONE)
    }

    private fun showLoginPanel() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        ll_root.startAnimation(slideUp)
        ll_root.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(ll_root, View.VISIBLE)
    }

    private fun navigateAfterLogin() {
        // back_type true means the caller wants a result, so isFirst and is_show_dialog are
        // returned as true with RESULT_OK. Otherwise MainActivity is opened with is_show_dialog.
        // Both branches finish this screen.
        if (intent.getBooleanExtra("back_type", false)) {
            val intent = Intent()
            intent.putExtra("isFirst", true)
            intent.putExtra("is_show_dialog", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.putExtra("is_show_dialog", true)
            startActivity(mainIntent)
            finish()
        }
    }

    /**
     * Opens the link supplied by a blacklist response, flagged with is_blacklist_action and with
     * the more menu turned off.
     */
    private fun openWebView(info: UserInfo) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("web_title", info.title)
        intent.putExtra("show_more", false)
        intent.putExtra("is_blacklist_action", true)
        intent.putExtra("url_data", info.android_url)
        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()
        hideLoginPanel()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        showLoginPanel()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onDestroy() {
        // Dismissing both dialogs here keeps a dialog that is still showing from outliving the
        // destroyed activity's window.
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    private inner class LoginCallback : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response.isSuccessful) {
                // Only result code 0 with a body continues. Codes 1043 and 1403 show the server
                // message, remove the push alias and clear the session. Any other code just shows
                // the message.
                if (response.body() != null && response.body()?.result_code == 0) {
                    var userInfo = response.body()?.data
                    if (userInfo != null) {
                        //set authToken
                        if (authToken != null && authToken != "" && userInfo.auth_token.isEmpty()) {
                            userInfo.auth_token = authToken!!
                        }
                        if (userInfo.auth_token.isNotEmpty()) {
                            // Merges with the stored user and saves only when a token is present.
                            // If the response has no token of its own and authToken is empty too,
                            // nothing is saved.
                            userInfo = Utils.mergeUserInfo(dataManager.currentUser(), userInfo!!, 0)
                            dataManager.saveUserInfo(userInfo)
                        }
                        val pushAgent = PushAgent.getInstance(this@OtherLoginActivity)
                        // The alias thread starts after the save above, so it reads the user that
                        // was just stored.
                        AddAliasThread(pushAgent).start()
                        userInfo?.let { Analytics.logUser(it) }
                        //请求用户标签
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                            return
                        }
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                        return
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    val pushAgent = PushAgent.getInstance(this@OtherLoginActivity)
                    // RemoveAliasThread captures the current user in its constructor, which
                    // happens before clearSession runs on the next line.
                    RemoveAliasThread(pushAgent).start()
                    dataManager.clearSession(this@OtherLoginActivity)
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    return
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        /**
         * Runs off the main thread and swallows any exception, so alias registration cannot
         * interrupt sign-in. It reads the current user when it runs and registers that user's code
         * under the "homeinns" alias type with an empty callback.
         */
        private inner class AddAliasThread internal constructor(internal var mPushAgent: PushAgent) : Thread() {
            override fun run() {
                try {
                    val fbCustomerId = dataManager.currentUser()
                    if (fbCustomerId != null) {
                        mPushAgent.addAlias(fbCustomerId.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Unlike AddAliasThread, it reads the user in a field initializer, so the value is fixed
         * at construction rather than when the thread runs.
         */
        private inner class RemoveAliasThread internal constructor(internal var mPushAgent: PushAgent) : Thread() {
            private val fbCustomerId = dataManager.currentUser()
            override fun run() {
                try {
                    if (fbCustomerId != null) {
                        mPushAgent.deleteAlias(fbCustomerId.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * uid and type are carried so that a 2020 response can pass them to UserBindingCodeActivity.
     */
    private inner class SignByThirdCallback(val uid: String, val type: String) : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            // A transport failure only hides the dialog and logs the error; no toast is shown.
            Log.e("upsilon", "onFailure data > $call ", t)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>) {
            if (response.isSuccessful) {
                Log.d("upsilon", "onResponse > " + response.body()?.result_code)
                when (response.body()?.result_code) {
                    0 -> {
                        // Keeps the token for the later callbacks. An empty or missing token stops
                        // the chain here with the user-generation warning.
                        authToken = response.body()?.data?.auth_token
                        if (!TextUtils.isEmpty(authToken)) {
                            userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(loginCallback)
                        } else {
                            progressDialog.dismiss()
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }
                    1998 -> {
                        progressDialog.dismiss()
                        // Reads the dialog's title, description, button text and link from the
                        // response data; the dialog's action passes that data to openWebView.
                        val info = response.body()!!.data!!
                        BlackListDialog(this@OtherLoginActivity) { openWebView(info) }
                                .setTitle(info.title)
                                .setDesc(info.desc)
                                .setButtonText(info.btn_text)
                                .show()
                    }
                    2020 -> {
                        progressDialog.dismiss()
                        val intent = Intent(this@OtherLoginActivity, UserBindingCodeActivity::class.java)
                        intent.putExtra("uid", uid)
                        intent.putExtra("type", type)
                        // 2020 is also the request code, so onActivityResult recognizes the
                        // binding screen's result by it.
                        startActivityForResult(intent, 2020)
                    }
                    else -> {
                        progressDialog.dismiss()
                        toast.show(response.body()?.result!!)
                    }
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

    }

    private inner class UserTagCallback : Callback<ApiResponse<LoginData>> {
        override fun onResponse(call: Call<ApiResponse<LoginData>>, response: Response<ApiResponse<LoginData>>) {
            // The dialog is dismissed first, so every outcome below ends with it hidden.
            progressDialog.dismiss()
            if (response.isSuccessful) {
                if (response.body() != null && response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null) {
                        //set authToken
                        if (authToken != null && authToken != "" && (data.auth_token == null || data.auth_token == "")) {
                            data.auth_token = authToken
                        }
                        if (data.auth_token != null) dataManager.saveLogin(data)
                        // When there is a login message, navigation waits until the toast's
                        // callback runs; otherwise it is immediate. A non-zero result code still
                        // navigates, and only a non-successful HTTP status leaves the user on this
                        // screen.
                        if (data.login_msg != null && data.login_msg != "") {
                            toast.show(data.login_msg!!) {
                                navigateAfterLogin()
                            }
                            return
                        }
                    }
                    navigateAfterLogin()
                } else {
                    navigateAfterLogin()
                }
            }
        }

        /**
         * A failed tag request still navigates, so the tag lookup never holds back the end of
         * sign-in.
         */
        override fun onFailure(call: Call<ApiResponse<LoginData>>, t: Throwable) {
            Utils.logError(t.toString())
            //返回登录结果
            progressDialog.dismiss()
            navigateAfterLogin()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relays the email screen's isFirst and is_show_dialog flags to this screen's caller and
        // finishes.
        if (requestCode == emailLoginRequestCode && resultCode == Activity.RESULT_OK) {
            val intent = Intent()
            intent.putExtra("isFirst", data?.getBooleanExtra("isFirst", false))
            intent.putExtra("is_show_dialog", data?.getBooleanExtra("is_show_dialog", false))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // A RESULT_OK from the binding screen finishes with is_show_dialog set. Any other request
        // or result instead hides the progress dialog if it is still showing.
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {  //绑定返回
            val intent = Intent()
            intent.putExtra("is_show_dialog", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            if (progressDialog.isShowing) progressDialog.dismiss()
        }
        // Request code 2000 gets the same relay as the email result.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            val intent = Intent()
            intent.putExtra("isFirst", data?.getBooleanExtra("isFirst", false))
            intent.putExtra("is_show_dialog", data?.getBooleanExtra("is_show_dialog", false))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Every result is also forwarded to UMShareAPI, which needs it to finish QQ, WeChat and
        // Weibo authorization and call authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // These overrides only add NBS monitoring calls around the standard callbacks and
        // otherwise defer to the superclass.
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
}
