/*
 * Shows and changes which of four third-party accounts (WeChat, QQ, Weibo, Alipay) are linked to
 * the signed-in user. onResume fetches the binding list through getThirdParties, writes each
 * status into its label and keeps the matching entry in wx, wb, qq or zfb. A button click either
 * asks for confirmation and unbinds through destroyByThird, or starts a platform login: UMShareAPI
 * with authListener for three platforms, and postAlipaySign, then a worker thread, then
 * AuthHandler for Alipay. Each login path writes openId and platformType before calling
 * bindThirdParty. A 2020 reply opens UserBindingCodeActivity, and onActivityResult retries the
 * bind with the returned phone and password using those same two fields.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.alipay.sdk.app.AuthTask
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.fragment.BaseFragment
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AuthResult
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_user_binding_status.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBindingStatusActivity : BaseActivity() {

    /**
     * These lateinit fields are assigned in onCreate, which runs before onResume installs the
     * click listeners and before any network callback can touch them.
     */
    private lateinit var toast: HomeInnToastDialog

    private lateinit var progressDialog: HomeInnProgressDialog

    private lateinit var alertDialog: HomeInnAlertDialog

    private lateinit var dataManager: DataManager

    private lateinit var api: UserAPIService

    /**
     * Holds the list from the last successful getThirdParties reply. Each later successful load
     * replaces it.
     */
    var data: Array<ApiResponse.ThirdParty>? = null

    /**
     * wx, wb, qq and zfb stay null until a load returns an entry whose channel_name matches. The
     * unbind handlers read channel_id from these entries. A platform missing from a later reply
     * keeps its older entry.
     */
    var wx: ApiResponse.ThirdParty? = null

    var wb: ApiResponse.ThirdParty? = null

    var qq: ApiResponse.ThirdParty? = null

    var zfb: ApiResponse.ThirdParty? = null

    /**
     * Filled by the login callbacks with an id already passed through Utils.getPubPar. It stays in
     * place after the first bind attempt so onActivityResult can retry with the same value. It
     * starts as an empty string.
     */
    private var openId: String = ""

    /**
     * Set to one of "WX", "QQ", "WB" or "ZFB" by the login paths. It is sent as the type to
     * signByThird and kept for the retry in onActivityResult.
     */
    private var platformType: String = ""

    /**
     * Written only from a result_code 0 bind reply. This class only checks whether it is empty.
     */
    private var authToken: String? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the Activity, the main
     * thread. That is why messages posted from the worker thread in authAlipay are handled where
     * the views can be touched.
     */
    private val authHandler = AuthHandler()

    // Receives the Alipay auth result posted from the worker thread
    private inner class AuthHandler : Handler() {
        // Only a resultStatus equal to "9000" continues. Any other value stops after the log line
        // and does not change openId or platformType. On "9000" the user id goes through
        // Utils.getPubPar and the user's code is sent, or an empty string when DataManager has no
        // user info.
        override fun handleMessage(message: Message?) {
            super.handleMessage(message)
            val authResult = AuthResult(message!!.obj as Map<String, String>, true)
            Log.d("upsilon", "auth result status > " + authResult.resultStatus)
            val resultStatus = authResult.resultStatus
            when {
                TextUtils.equals(resultStatus, "9000") -> {
                    openId = Utils.getPubPar(authResult.userID)
                    platformType = "ZFB"
                    bindThirdParty(openId, platformType,
                            code = dataManager.getUserInfo()?.code ?: "")
                }
            }
        }
    }

    /**
     * Builds the API client, the toast, the progress dialog and one alert dialog. The alert dialog
     * gets only its title and cancel button here. Each unbind click later sets its own second
     * button and content on this same instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The NBSTraceEngine and NBSAppInstrumentation calls surround the body of this and the
        // other lifecycle methods. They report timing and do not change how the screen behaves.
        NBSTraceEngine.startTracing(com.lorrelix.homeinn.activity.UserBindingStatusActivity::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_binding_status)

        dataManager = DataManager(this)
        api = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        alertDialog = HomeInnAlertDialog(this)
                .cancelable(true)
                .cancelOutside(true)
                .setTitles(R.string.label_unbind_title)
                .setFirstButton(R.string.label_cancel, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        NBSActionInstrumentation.onClickEventEnter(view, this)
                        VdsAgent.onClick(this, view)
                        alertDialog.dismiss()
                        NBSActionInstrumentation.onClickEventExit()
                    }
                })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Runs every time the screen comes back to the foreground, including after a platform login
     * app returns. So the statuses are reloaded and the listeners, shareApi and authListener are
     * created again on each resume.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns("com.lorrelix.homeinn.activity.UserBindingStatusActivity")
        super.onResume()

        loadFestivalProgress()

        val shareApi = UMShareAPI.get(this)

        // One listener serves the WeChat, QQ and Weibo buttons. onComplete picks the id key that
        // fits the platform that answered.
        val authListener = object : UMAuthListener {
            /**
             * @desc 授权开始的回调
             * @param platform 平台名称
             */
            override fun onStart(platform: SHARE_MEDIA?) {
                Log.d("upsilon", "onStart > $platform")
            }

            /**
             * @desc 授权成功的回调
             * @param platform 平台名称
             * @param data 用户资料返回
             */
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                // For QQ, a blank "uid" such as "" with an "openid" of "abc" gives openId =
                // getPubPar("abc"). If the "uid" key is missing, the also block is skipped and
                // openId keeps its earlier value. The same rule applies to WeChat with "unionid"
                // and to Weibo with "id".
                Log.d("upsilon", "onComplete > $platform")
                for (key in data!!.keys) {
                    Log.d("upsilon", "onComplete data > " + key)
                }
                when (platform) {
                    SHARE_MEDIA.QQ -> {
                        platformType = "QQ"
                        data["uid"]?.also {
                            if (it.isNotBlank()) {
                                openId = Utils.getPubPar(it)
                            } else {
                                data["openid"]?.also {
                                    openId = Utils.getPubPar(it)
                                }
                            }
                        }
                    }
                    SHARE_MEDIA.WEIXIN -> {
                        platformType = "WX"
                        data["uid"]?.also {
                            if (it.isNotBlank()) {
                                openId = Utils.getPubPar(it)
                            } else {
                                data["unionid"]?.also {
                                    openId = Utils.getPubPar(it)
                                }
                            }
                        }
                    }
                    SHARE_MEDIA.SINA -> {
                        platformType = "WB"
                        data["uid"]?.also {
                            if (it.isNotBlank()) {
                                openId = Utils.getPubPar(it)
                            } else {
                                data["id"]?.also {
                                    openId = Utils.getPubPar(it)
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
                // Reached for every platform that completes, including ones the else branch
                // ignores. In that case platformType is left at its earlier value.
                bindThirdParty(openId, platformType,
                        code = dataManager.getUserInfo()?.code ?: "")
            }

            /**
             * @desc 授权失败的回调
             * @param platform 平台名称
             * @param t 错误原因
             */
            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                Log.e("upsilon", "onError > $platform", t)
            }

            /**
             * @desc 授权取消的回调
             * @param platform 平台名称
             */
            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                Log.d("upsilon", "onCancel > $platform")
            }
        }

        // Which action runs depends on the label text that loadFestivalProgress copied from the
        // server's status. Until a load finishes, the label holds its layout text, so the click
        // starts a login.
        change_wx_binding_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (txt_wx_binding_status.text.toString() == "已绑定") {
                    // setSecondButton replaces the confirm action on the shared dialog each time.
                    // This way the dialog confirms whichever platform was clicked last.
                    val dialog = alertDialog.setSecondButton(R.string.label_yes, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            NBSActionInstrumentation.onClickEventEnter(view, this)
                            VdsAgent.onClick(this, view)
                            // The stored channel_id is passed through Utils.encrypt and then
                            // Utils.getPubPar. The result is sent as the openId argument of
                            // destroyByThird.
                            unbindThirdParty(Utils.getPubPar(Utils.encrypt(wx?.channel_id!!)), "WX")
                            NBSActionInstrumentation.onClickEventExit()
                        }
                    }).setContent(getString(R.string.label_unbind_tips, "微信"))
                    dialog.show()
                    VdsAgent.showDialog(dialog as Dialog)
                } else {
                    // The login starts only when the app is installed. Its result arrives in
                    // authListener, after onActivityResult forwards it to UMShareAPI.
                    if (shareApi.isInstall(this@UserBindingStatusActivity, SHARE_MEDIA.WEIXIN)) {
                        shareApi.getPlatformInfo(this@UserBindingStatusActivity, SHARE_MEDIA.WEIXIN, authListener)
                    } else {
                        toast.show("请检查是否安装了微信客户端")
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Same flow as the WeChat button, using the qq entry, SHARE_MEDIA.QQ and the platform type
        // "QQ".
        change_qq_binding_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (txt_qq_binding_status.text.toString() == "已绑定") {
                    val dialog = alertDialog.setSecondButton(R.string.label_yes, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            NBSActionInstrumentation.onClickEventEnter(view, this)
                            VdsAgent.onClick(this, view)
                            unbindThirdParty(Utils.getPubPar(Utils.encrypt(qq?.channel_id!!)), "QQ")
                            NBSActionInstrumentation.onClickEventExit()
                        }
                    }).setContent(getString(R.string.label_unbind_tips, "QQ"))
                    dialog.show()
                    VdsAgent.showDialog(dialog as Dialog)
                } else {
                    if (shareApi.isInstall(this@UserBindingStatusActivity, SHARE_MEDIA.QQ)) {
                        shareApi.getPlatformInfo(this@UserBindingStatusActivity, SHARE_MEDIA.QQ, authListener)
                    } else {
                        toast.show("请检查是否安装了QQ客户端")
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Same flow as the WeChat button, using the wb entry, SHARE_MEDIA.SINA and the platform
        // type "WB".
        change_weibo_binding_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (txt_weibo_binding_status.text.toString() == "已绑定") {
                    val dialog = alertDialog.setSecondButton(R.string.label_yes, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            NBSActionInstrumentation.onClickEventEnter(view, this)
                            VdsAgent.onClick(this, view)
                            unbindThirdParty(Utils.getPubPar(Utils.encrypt(wb?.channel_id!!)), "WB")
                            NBSActionInstrumentation.onClickEventExit()
                        }
                    }).setContent(getString(R.string.label_unbind_tips, "微博"))
                    dialog.show()
                    VdsAgent.showDialog(dialog as Dialog)
                } else {
                    if (shareApi.isInstall(this@UserBindingStatusActivity, SHARE_MEDIA.SINA)) {
                        shareApi.getPlatformInfo(this@UserBindingStatusActivity, SHARE_MEDIA.SINA, authListener)
                    } else {
                        toast.show("请检查是否安装了微博客户端")
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Alipay follows the same unbind flow, but its login does not use UMShareAPI. The install
        // check goes through Utils.isAlipayInstalled, and setupToolbar starts the sign request
        // that leads to AuthHandler.
        change_alipay_binding_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (txt_alipay_binding_status.text.toString() == "已绑定") {
                    val dialog = alertDialog.setSecondButton(R.string.label_yes, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            NBSActionInstrumentation.onClickEventEnter(view, this)
                            VdsAgent.onClick(this, view)
                            unbindThirdParty(Utils.getPubPar(Utils.encrypt(zfb?.channel_id!!)), "ZFB")
                            NBSActionInstrumentation.onClickEventExit()
                        }
                    }).setContent(getString(R.string.label_unbind_tips, "支付宝"))
                    dialog.show()
                    VdsAgent.showDialog(dialog as Dialog)
                } else {
                    if (Utils.isAlipayInstalled(this@UserBindingStatusActivity)) {
                        setupToolbar()
                    } else {
                        toast.show("请检查是否安装了支付宝客户端")
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * phone and pwd default to empty strings for the first attempt. Only the retry from
     * onActivityResult fills them. The progress dialog is dismissed in both callbacks. A reply
     * that is not successful over HTTP only closes that dialog.
     */
    private fun bindThirdParty(uid: String,
                               type: String,
                               phone: String = "",
                               pwd: String = "",
                               code: String = "") {
        progressDialog.show()
        api.signByThird(uid, type, phone, pwd, code).enqueue(object : Callback<ApiResponse<UserInfo>> {
            override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
                progressDialog.dismiss()
                if (response != null && response.isSuccessful) {
                    Log.d("upsilon", "onResponse > " + response.body()?.result_code)
                    when (response.body()?.result_code) {
                        // The request code 2020 matches the check in onActivityResult. The uid and
                        // type extras let UserBindingCodeActivity work on the account being
                        // linked.
                        2020 -> {
                            var intent = Intent(this@UserBindingStatusActivity,
                                    UserBindingCodeActivity::class.java)
                            intent.putExtra("uid", uid)
                            intent.putExtra("type", type)
                            startActivityForResult(intent, 2020)
                        }
                        // With result_code 0, a non-empty auth_token triggers a reload so the new
                        // link shows up in the labels. An empty token gives a warning toast
                        // instead.
                        0 -> {
                            authToken = response.body()?.data?.auth_token
                            if (!TextUtils.isEmpty(authToken)) {
                                loadFestivalProgress()
                            } else {
                                toast.show(R.string.warning_user_generate_failed)
                            }
                        }
                        else -> {
                            // Any other code shows the server's result text, and shows nothing
                            // when that text is null.
                            response.body()?.result?.let { toast.show(it) }
                        }
                    }
                }
            }

            // A network failure only closes the progress dialog and writes the log. No toast is
            // shown here, while the unbind path does show one.
            override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
                progressDialog.dismiss()
                Log.e("upsilon", "onFailure data > $call ", t)
            }
        })
    }

    /**
     * Sends the stored channel id, the platform type and the token from DataManager. A non-blank
     * result message is shown with a block that reloads the statuses. A blank message gives the
     * no-response toast. A null message, or a reply that is not successful, only closes the
     * dialog.
     */
    private fun unbindThirdParty(openId: String, platform: String) {
        progressDialog.show()
        api.destroyByThird(openId, platform, dataManager.getToken())
                .enqueue(object : Callback<ApiResponse<UserInfo>> {
                    override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
                        t?.printStackTrace()
                        progressDialog.dismiss()
                        toast.show(R.string.label_api_no_response)
                    }

                    override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
                        progressDialog.dismiss()
                        if (response != null && response.isSuccessful) {
                            response.body()?.result?.let {
                                if (it.isNotBlank()) {
                                    toast.show(it) {
                                        loadFestivalProgress()
                                    }
                                } else {
                                    toast.show(R.string.label_api_no_response)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Fetches the binding list and updates only the four known channel names. Other names are
     * skipped. It shows no progress dialog, and a failure shows the no-response toast.
     */
    private fun loadFestivalProgress() {
        api.getThirdParties(dataManager.getToken()).enqueue(object : Callback<ApiResponse<Array<ApiResponse.ThirdParty>>> {
            override fun onFailure(call: Call<ApiResponse<Array<ApiResponse.ThirdParty>>>?, t: Throwable?) {
                t?.printStackTrace()
                toast.show(R.string.label_api_no_response)
            }

            override fun onResponse(call: Call<ApiResponse<Array<ApiResponse.ThirdParty>>>?, response: Response<ApiResponse<Array<ApiResponse.ThirdParty>>>?) {
                if (response != null && response.isSuccessful) {
                    data = response.body()?.data
                    // If the body or its data is null, the method returns here. The labels and the
                    // wx, wb, qq and zfb fields then keep their previous values.
                    for (item in data ?: return) {
                        when (item.channel_name) {
                            "微信" -> {
                                wx = item
                                txt_wx_binding_status.text = item.status
                                // The label text is compared with the same bound-status string
                                // that the click listeners test. Bound entries get the gray color
                                // and all others get origin_text_color.
                                if (item.status == "已绑定") {
                                    txt_wx_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.gray_text_color, theme))
                                } else {
                                    txt_wx_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.origin_text_color, theme))
                                }
                            }
                            "微博" -> {
                                wb = item
                                txt_weibo_binding_status.text = item.status
                                if (item.status == "已绑定") {
                                    txt_weibo_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.gray_text_color, theme))
                                } else {
                                    txt_weibo_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.origin_text_color, theme))
                                }
                            }
                            "QQ" -> {
                                qq = item
                                txt_qq_binding_status.text = item.status
                                if (item.status == "已绑定") {
                                    txt_qq_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.gray_text_color, theme))
                                } else {
                                    txt_qq_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.origin_text_color, theme))
                                }
                            }
                            "支付宝" -> {
                                zfb = item
                                txt_alipay_binding_status.text = item.status
                                if (item.status == "已绑定") {
                                    txt_alipay_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.gray_text_color, theme))
                                } else {
                                    txt_alipay_binding_status.setTextColor(ResourcesCompat.getColor(
                                            resources, R.color.origin_text_color, theme))
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Puts the screen into its loading state and sends the device id, wrapped as {"device_id":
     * ...} and passed through Utils.getPubPar, to postAlipaySign. The sign string returned in data
     * goes to authAlipay.
     */
    private fun setupToolbar() {

        showStatus(BaseFragment.StatusType.getLoadingState())
        val pub = Utils.getDeviceId(this)
        val jsonObject = JsonObject()
        jsonObject.addProperty("device_id", pub)
        val body = Utils.getPubPar(jsonObject.toString())
        api.postAlipaySign(body).enqueue(object : Callback<ApiResponse<String>> {
            override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                // The content state is restored before the success check, so it comes back even
                // for replies that are not successful.
                showStatus(BaseFragment.StatusType.getContentState())
                if (response.isSuccessful) {
                    authAlipay(response.body()!!.data!!)
                }
            }

            override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            }
        })

    }

    /**
     * AuthTask.authV2 blocks until the Alipay flow returns, so it runs on a new thread rather than
     * the main thread. Its result map is passed through authHandler so that the status check and
     * the bind run on the main thread.
     */
    private fun authAlipay(authInfo: String) {
        val authRunnable = object : Runnable {
            override fun run() {
                val authTask = AuthTask(this@UserBindingStatusActivity)
                val result = authTask.authV2(authInfo, true)
                for (s in result.keys) {
                    Log.d("upsilon", s)
                }
                val msg = Message()
                // AuthHandler casts obj back to Map<String, String>, so the payload has to stay
                // the map that authV2 returns.
                msg.obj = result
                authHandler.sendMessage(msg)
            }
        }
        Thread(authRunnable).start()
    }

    /**
     * Only a 2020 request that returns RESULT_OK with both extras retries the bind, using the
     * openId and platformType kept in the fields. Every other result, including a cancelled 2020,
     * goes to UMShareAPI so it can finish any platform login it started and call authListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("bind_phone") && data.hasExtra("bind_pwd")) {
            bindThirdParty(
                    openId,
                    platformType,
                    data.getStringExtra("bind_phone")!!,
                    data.getStringExtra("bind_pwd")!!,
                    dataManager.getUserInfo()?.code ?: "")
        } else {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reports the key press to the instrumentation, then returns the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, "com.lorrelix.homeinn.activity.UserBindingStatusActivity")
        return super.onKeyDown(keyCode, event)

    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns("com.lorrelix.homeinn.activity.UserBindingStatusActivity")
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * The instrumentation is told about the start and stop of the Activity around the matching
     * super calls.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance(
        ).activityStarted(com.lorrelix.homeinn.activity.UserBindingStatusActivity::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }


    override fun onStop() {
        NBSApplicationStateMonitor.getInstance(
        ).activityStopped(com.lorrelix.homeinn.activity.UserBindingStatusActivity::class.java.name)
        super.onStop()
    }
}
