/*
 * Lets a user bind a phone number to the account passed in through the uid and type extras, using
 * an SMS code, and registers a new account when the server says the phone is unknown. Tapping the
 * get-code text requests a login code, and countdownHandler runs the resend countdown that
 * loadFestivalProgress ends. The next button calls loginWithCode or registerWithPhone depending on
 * mode. Both paths lead to userInfoCallback and then userTagCallback, which store the user and
 * close the screen with a result. The fields phone, authToken and mode carry state between these
 * steps, and progressDialog is opened by one call and closed by the callback that ends that call's
 * chain.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.BlackListDialog
import com.lorrelix.homeinn.dialog.CustomerServiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.RegisterSuccessDialog
import com.lorrelix.homeinn.dialog.RegisterTipDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.RegisterData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ProgressLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBindingCodeActivity : BaseActivity() {
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * These are created in onCreate, and every callback and click handler uses them, so no request
     * may be started before onCreate has run.
     */
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog

    /**
     * Both flags must be true for updateNextButton to enable the next button: phoneSet means the
     * phone field is non-empty, and codeSet means the code field has at least six characters.
     */
    private var phoneSet = false
    private var codeSet = false

    /**
     * Starts as an empty string and is set by fetchUserInfo or by codeLoginCallback.
     * userInfoCallback and userTagCallback copy it into server data that arrives without a token.
     */
    private var authToken: String? = ""
    /**
     * uid and type are read from the launching intent. They are sent as open_id and type with
     * every login and registration, and they are forwarded to the password binding screen.
     */
    private var uid = ""
    private var type = ""
    /**
     * Assigned only when get-code is tapped, from the trimmed input. The next button reuses this
     * value, so a phone edited after requesting a code is not sent until a new code is requested.
     * A phone prefilled from stored user info leaves this empty until then.
     */
    private var phone = ""

    /**
     * These two values are only compared against mode. Mode starts as code login and switches to
     * registerMode only when the get-code request answers 1003.
     */
    private val codeLoginMode = 0x110
    private val registerMode = 0x111
    private var mode = codeLoginMode
    private val countdownSeconds = 60

    /**
     * Stays -1 until startCountdown sets it to countdownSeconds. Each handler tick then counts it
     * down to zero.
     */
    private var countdown = -1

    private lateinit var personalDialog: RegisterSuccessDialog

    /**
     * Created on the main thread with no explicit looper, so its ticks run on the UI thread and
     * may touch views. Only messages with what == 1 are handled. Trace: startCountdown sets 60,
     * and the first tick shows "60s" and leaves 59. The tick that shows "1s" leaves 0, and the
     * next tick, about 60 seconds after the start, restores the button.
     */
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    if (countdown == 0) {
                        loadFestivalProgress()
                    } else {
                        // The text stays disabled on every tick, so no second code request can be
                        // sent while the countdown runs.
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone)?.isEnabled = false
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone)?.text = "${countdown}s"
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).background = getDrawable(R
                                .drawable.shape_ver_code_pre)
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).setTextColor(ContextCompat.getColor(this@UserBindingCodeActivity, R.color.v8_main_black))
                        val message = Message()
                        message.what = 1
                        // The decrement comes after the label is set, so the label shows the value
                        // from before this tick.
                        countdown--
                        sendMessageDelayed(message, 1000)
                    }
                }
            }
        }
    }

    /**
     * Re-enables the get-code text and resets its label, background and red text colour. It runs
     * when the countdown reaches zero and when a code request fails or is refused.
     */
    private fun loadFestivalProgress() {
        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).isEnabled = true
        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).text = getString(R.string.label_get_sms_code)
        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).background = ContextCompat.getDrawable(this, R.drawable.shape_ver_code_selected)
        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).setTextColor(ContextCompat.getColor(this, R.color.v8_secondary_red))
    }


    /**
     * Requests a sign-up SMS code for the stored phone, and signUpCallback handles the reply. It
     * is only called from loginCodeCallback after mode has switched to registration.
     */
    private fun setupToolbar() {
        userApi.getSignUpCode(phone).enqueue(signUpCallback)
    }

    /**
     * On result 0 it shows the server's text and starts the countdown. Any other reply, or a
     * network failure, shows a message and resets the get-code text so the user can retry.
     */
    private val signUpCallback = object : Callback<ApiResponse<Any>> {

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            loadFestivalProgress()
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.show(response.body()?.result)
                    startCountdown()
                } else {
                    toast.show(response.body()?.result)
                    loadFestivalProgress()
                }
            } else {
                toast.show(R.string.label_api_no_response)
                loadFestivalProgress()
            }
        }
    }

    /**
     * Registers the phone with the entered code and links it to the uid and type from the intent.
     * A success continues in showPersonalDialog.
     */
    private fun registerWithPhone(phone: String, code: String) {
        progressDialog.show()
        // public_parameter is the JSON of uniq_id, version and os passed through Utils.getPubPar.
        // loginWithCode sends the same value under os_info.
        userApi.postRegisterAndThird(phone = phone,
                code = code,
                public_parameter = Utils.getPubPar(Gson().toJson(mapOf(
                        "uniq_id" to Utils.getUniqId(this@UserBindingCodeActivity),
                        "version" to Utils.getVersion(this@UserBindingCodeActivity),
                        "os" to Utils.getOs()
                ))),
                utm_source = Utils.getMetaData(this@UserBindingCodeActivity, "UMENG_CHANNEL"),
                open_id = uid,
                type = type
        ).enqueue(object : Callback<ApiResponse<RegisterData>> {
            override fun onFailure(call: Call<ApiResponse<RegisterData>>?, t: Throwable?) {
                Utils.logError(t.toString())
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }

            override fun onResponse(call: Call<ApiResponse<RegisterData>>?, response: Response<ApiResponse<RegisterData>>?) {
                progressDialog.dismiss()
                if (response != null && response.isSuccessful) {
                    // A success is tracked as the "registSuccess" event. If the body carries no
                    // data, nothing else happens and the screen stays open.
                    if (response.body()?.result_code == 0) {
                        GrowingIO.getInstance().track("registSuccess")
                        response.body()?.data?.let { showPersonalDialog(it) }
                    } else {
                        toast.show(response.body()?.result)
                    }
                } else {
                    toast.show(R.string.label_api_no_response)
                }
            }

        })
    }

    /**
     * Asks the newly registered user for a name and an ID number. Both buttons end in
     * fetchUserInfo with the new token, so skipping the form still completes the sign-in.
     */
    private fun showPersonalDialog(personalData: RegisterData) {
        personalDialog = RegisterSuccessDialog(this, personalData, cancel = { fetchUserInfo(personalData.auth_token) }, confirm = { name, id ->
            when {
                // Empty fields are rejected locally and no request is sent. The dialog stays open
                // for correction.
                name.isEmpty() -> toast.show("请填写姓名")
                id.isEmpty() -> toast.show("请填写证件号")
                else -> {
                    progressDialog.show()
                    userApi.updateUserInfo(name, id, personalData.auth_token)
                            .enqueue(object : Callback<JsonObject> {
                                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                                    progressDialog.dismiss()
                                    if (response != null && response.isSuccessful) {
                                        // result_code must be present and be a JSON primitive. Any
                                        // other body shape is treated like a missing response.
                                        if (response.body()?.has("result_code") == true && response.body()?.get("result_code")?.isJsonPrimitive == true) {
                                            if (response.body()?.get("result_code")?.asInt == 0) {
                                                // On code 0 the server's result text is shown, or a
                                                // fixed success text when result is absent or not a
                                                // primitive. The user info is then loaded and the
                                                // dialog is closed.
                                                toast.show(response.body()?.get("result")?.takeIf { it.isJsonPrimitive }?.asString ?: "提交成功")
                                                fetchUserInfo(personalData.auth_token)
                                                personalDialog.dismiss()
                                            } else if (response.body()?.get("result_code")?.asInt == 1001) {
                                                val tipDialog = RegisterTipDialog(this@UserBindingCodeActivity)
                                                tipDialog.setTitles(response.body()?.get("result_title")?.takeIf { it.isJsonPrimitive }?.asString ?: "姓名格式不正确")
                                                tipDialog.setContent(response.body()?.get("result")?.takeIf { it.isJsonPrimitive }?.asString ?: "请输入正确的姓名(需与身份证一致)")
                                                tipDialog.show()
                                            } else if (response.body()?.get("result_code")?.asInt == 1003) {
                                                val tipDialog = RegisterTipDialog(this@UserBindingCodeActivity)
                                                tipDialog.setTitles(response.body()?.get("result_title")?.takeIf { it.isJsonPrimitive }?.asString ?: "身份证不正确")
                                                tipDialog.setContent(response.body()?.get("result")?.takeIf { it.isJsonPrimitive }?.asString ?: "请输入正确的身份证号")
                                                tipDialog.show()
                                            } else if (response.body()?.get("result_code")?.asInt == 1004) {
                                                val tipDialog = RegisterTipDialog(this@UserBindingCodeActivity)
                                                tipDialog.setTitles(response.body()?.get("result_title")?.takeIf { it.isJsonPrimitive }?.asString ?: "身份证已绑定其他账号")
                                                tipDialog.setContent(response.body()?.get("result")?.takeIf { it.isJsonPrimitive }?.asString
                                                        ?: "您输入的身份证已绑定其他示例酒店账号，如有疑问请联系示例酒店客服4000000000")
                                                tipDialog.show()
                                            } else {
                                                // Any other code only shows the server's result
                                                // text, or a fixed failure text, and leaves the
                                                // dialog open.
                                                toast.show(response.body()?.get("result")?.takeIf { it.isJsonPrimitive }?.asString ?: "提交失败")
                                            }
                                        } else {
                                            toast.show(R.string.label_api_no_response)
                                        }
                                    } else {
                                        toast.show(R.string.label_api_no_response)
                                    }
                                }

                                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                    progressDialog.dismiss()
                                    toast.show(R.string.label_api_no_response)
                                }

                            })
                }
            }
        })
        personalDialog.show()
    }

    /**
     * Stores the token so the later callbacks can use it, then loads the user profile. An empty
     * token shows a warning and starts no request.
     */
    private fun fetchUserInfo(auth_token: String) {
        if (!TextUtils.isEmpty(auth_token)) {
            this@UserBindingCodeActivity.authToken = auth_token
            userApi.getUserInfo(auth_token).enqueue(userInfoCallback)
        } else {
            // 获取不到 auth_token? 报错喵
            toast.show(R.string.warning_user_generate_failed)
        }
    }

    /**
     * The first tick is sent without delay, so the label changes to the seconds display as soon as
     * the server accepts the request.
     */
    private fun startCountdown() {
        val message = Message()
        message.what = 1
        countdown = countdownSeconds
        countdownHandler.sendMessage(message)
    }

    /**
     * Logs in with the phone and SMS code and links the login to open_id and type.
     * codeLoginCallback handles the reply.
     */
    private fun loginWithCode(phone: String, code: String) {
        progressDialog.show()
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["code"] = code
        params["os_info"] = Utils.getPubPar(Gson().toJson(mapOf(
                "uniq_id" to Utils.getUniqId(this@UserBindingCodeActivity),
                "version" to Utils.getVersion(this@UserBindingCodeActivity),
                "os" to Utils.getOs()
        )))
        params["open_id"] = uid
        params["type"] = type
        userApi.getCodeLogin(params).enqueue(codeLoginCallback)
    }

    /**
     * Handles the reply to the get-code tap (getLoginCode), not the login itself. A failure resets
     * the get-code text.
     */
    private val loginCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            loadFestivalProgress()
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            // The code is read before the success check, but it is only used inside the success
            // branch.
            val code = response?.body()?.result_code
            if (response != null && response.isSuccessful) {
                when (code) {
                    0 -> {
                        toast.show(response.body()?.result)
                        startCountdown()
                    }
                    // The phone has no account: mode switches so the next button registers
                    // instead, and a sign-up code is requested. The countdown then starts from
                    // signUpCallback.
                    1003 -> {
                        mode = registerMode
                        setupToolbar()
                    }
                    2020 -> {
                        val dlg = CustomerServiceDialog(this@UserBindingCodeActivity)
                        // The server's result is used only if it is a non-blank CharSequence.
                        // Otherwise a fixed message with the service number is shown.
                        if (response.body()?.result as? CharSequence == null || response.body()?.result.isNullOrBlank()) {
                            dlg.setContent("当前账号异常(手机号不唯一)，无法登录，请联系客服4000000000解决", "4000000000")
                        } else {
                            dlg.setContent(response.body()?.result, "4000000000")
                        }
                        dlg.show()
                    }
                    else -> {
                        toast.show(response.body()?.result)
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).isEnabled = true
                        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).text = getString(R.string.label_get_sms_code)
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
                findViewById<TextView>(R.id.txt_bind_get_code_by_phone).isEnabled = true
                findViewById<TextView>(R.id.txt_bind_get_code_by_phone).text = getString(R.string.label_get_sms_code)
            }
        }
    }

    /**
     * Handles the reply to loginWithCode. On result 0 the progress dialog is left open, because
     * userInfoCallback and userTagCallback continue the chain and dismiss it.
     */
    private val codeLoginCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                when (response.body()?.result_code) {
                    0 -> {
                        // The token from the login reply is kept in authToken so later callbacks
                        // can fill it into replies that lack one.
                        authToken = response.body()?.data!!.auth_token
                        if (!TextUtils.isEmpty(authToken)) {
                            userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                        } else {
                            progressDialog.dismiss()
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }
                    // Code 1998 reads the response data as blocking information: title, desc,
                    // btn_text and android_url. The dialog's button opens WebViewActivity on that
                    // URL, and this screen stays open.
                    1998 -> {
                        progressDialog.dismiss()
                        val blackListInfo = response.body()?.data!!
                        val dlg = BlackListDialog(this@UserBindingCodeActivity) {
                            val intent = Intent(this@UserBindingCodeActivity, WebViewActivity::class.java)
                            intent.putExtra("web_title", blackListInfo.title)
                            intent.putExtra("show_more", false)
                            intent.putExtra("is_blacklist_action", true)
                            intent.putExtra("url_data", blackListInfo.android_url)
                            this@UserBindingCodeActivity.startActivity(intent)
                        }
                        dlg.setTitle(blackListInfo.title)
                                .setDesc(blackListInfo.desc)
                                .setButtonText(blackListInfo.btn_text)
                                .show()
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

    /**
     * Handles the profile reply for both the login and registration paths. On success it stores
     * the user and hands off to userTagCallback.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    var userInfo: UserInfo? = response.body()?.data
                    if (userInfo != null) {
                        // Fills in the token from an earlier step when the profile arrives without
                        // one. The merge and the first save only happen when a token is then
                        // present.
                        if (this@UserBindingCodeActivity.authToken != null && this@UserBindingCodeActivity.authToken != "" && userInfo.auth_token.isEmpty())
                            userInfo.auth_token = this@UserBindingCodeActivity.authToken!!
                        if (userInfo.auth_token.isNotEmpty()) {
                            userInfo = Utils.mergeUserInfo(dataManager.userInfo(), userInfo, 0)
                            dataManager.saveUserInfo(userInfo)
                        }
                        val mPushAgent = PushAgent.getInstance(this@UserBindingCodeActivity)
                        // Push alias registration runs on a background thread with the stored
                        // user's code. Exceptions there are only printed and do not affect the
                        // flow.
                        Thread {
                            try {
                                dataManager.userInfo()?.let {
                                    mPushAgent.addAlias(it.code, "homeinns") { _, _ -> }
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }.start()
                        // Only this request dismisses the progress dialog and closes the screen on
                        // this success path.
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                        }
                        dataManager.saveUserInfo(userInfo)
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    val mPushAgent = PushAgent.getInstance(this@UserBindingCodeActivity)
                    val user = dataManager.userInfo()
                    Thread {
                        try {
                            user?.let {
                                mPushAgent.deleteAlias(it.code, "homeinns") { _, _ -> }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }.start()
                    dataManager.clearUser(this@UserBindingCodeActivity)
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {

            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Every path finishes the screen with result -1 (Activity.RESULT_OK) and is_show_dialog set to
     * true. The paths differ only in whether login data is saved and whether login_msg is shown
     * first.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onResponse(call: Call<ApiResponse<LoginData>>?, response: Response<ApiResponse<LoginData>>?) {
            progressDialog.dismiss()
            if (!response!!.isSuccessful || response.body()?.result_code != 0 || response.body()?.data == null) {
                val intent = Intent()
                intent.putExtra("is_show_dialog", true)
                setResult(-1, intent)
                this@UserBindingCodeActivity.finish()
            } else {
                val data = response.body()?.data
                if (data != null) {
                    // An empty token in the tag data is replaced with authToken, so the login data
                    // is saved whenever either source has a token.
                    if (this@UserBindingCodeActivity.authToken != null && this@UserBindingCodeActivity.authToken != "" && (data.auth_token == null || data.auth_token == "")) data.auth_token = this@UserBindingCodeActivity.authToken
                    if (data.auth_token != null) {
                        dataManager.saveLoginData(data)
                    }
                    if (data.login_msg != null && data.login_msg != "") {
                        // Finishing waits for the toast's completion callback, so the message is
                        // seen before the screen closes.
                        this@UserBindingCodeActivity.toast.show(data.login_msg!!) {
                            val intent = Intent()
                            intent.putExtra("is_show_dialog", true)
                            setResult(-1, intent)
                            this@UserBindingCodeActivity.finish()
                        }
                    } else {
                        val intent = Intent()
                        intent.putExtra("is_show_dialog", true)
                        setResult(-1, intent)
                        this@UserBindingCodeActivity.finish()
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("is_show_dialog", true)
                    setResult(-1, intent)
                    this@UserBindingCodeActivity.finish()
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<LoginData>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            val intent = Intent()
            intent.putExtra("is_show_dialog", true)
            setResult(-1, intent)
            this@UserBindingCodeActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and activityCreateEndIns is called last, so the
        // measured span covers the whole setup.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in, 0)
        setContentView(R.layout.activity_user_binding_code)
        // dataManager must exist before userApi, because ApiFactory.create takes it.
        dataManager = DataManager(this@UserBindingCodeActivity)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)

        uid = intent.getStringExtra("uid")
        type = intent.getStringExtra("type")
        findViewById<TextView>(R.id.txt_title).text = "绑定手机号"
        findViewById<Toolbar>(R.id.toolbar).background = ContextCompat.getDrawable(this, R.drawable.layout_member_price_bg)
        findViewById<FrameLayout>(R.id.fr_root).setOnClickListener({
            this@UserBindingCodeActivity.onBackPressed()
        })
        findViewById<TextView>(R.id.txt_bind_get_code_by_phone).setOnClickListener {
            phone = findViewById<EditText>(R.id.bind_phone_input)?.text.toString().trim()
            // Only an 11-character input starting with "1" is accepted. For example, "1381234567"
            // (10 characters) only shows the need-phone toast.
            if (phone != "" && phone.length == 11 && phone.startsWith("1")) {
                progressDialog.show()
                userApi.getLoginCode(phone, "").enqueue(loginCodeCallback)
            } else {
                toast.show(R.string.label_login_need_phone)
            }
        }
        // Opens the password binding screen with request code 8755. A successful result is passed
        // on by onActivityResult.
        findViewById<TextView>(R.id.txt_jump_to_login_by_password).setOnClickListener({
            startActivityForResult(Intent(this@UserBindingCodeActivity, UserBindingPwdActivity::class.java)
                    .putExtra("uid", uid)
                    .putExtra("type", type), 8755)
        })
        findViewById<Button>(R.id.bind_next_btn).isEnabled = false
        findViewById<Button>(R.id.bind_next_btn).setOnClickListener {
            // The code text is trimmed. The phone sent is the one stored when get-code was last
            // tapped, not necessarily the field's current text.
            if (mode == codeLoginMode) loginWithCode(phone, findViewById<EditText>(R.id.bind_code_input)?.text?.toString()!!.trim()) else if (mode == registerMode) registerWithPhone(phone, findViewById<EditText>(R.id.bind_code_input)?.text?.toString()!!.trim())
        }


        // setText runs before the TextWatcher is attached, so the watcher does not fire and
        // phoneSet has to be set directly here.
        if (!dataManager.userInfo()?.phone.isNullOrEmpty()) {
            findViewById<EditText>(R.id.bind_phone_input).setText(dataManager.userInfo()?.phone ?: "")
            findViewById<EditText>(R.id.bind_phone_input).isEnabled = false
            phoneSet = findViewById<EditText>(R.id.bind_phone_input).text.length > 0
            findViewById<Button>(R.id.bind_next_btn).text = "立即绑定"
        } else {
            findViewById<Button>(R.id.bind_next_btn).text = "立即绑定/注册"
        }

        findViewById<EditText>(R.id.bind_phone_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edit: Editable) {
            }

            override fun beforeTextChanged(ss: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Toggles the clear icon and the phone flag on every edit, including the empty text
            // set by the clear icon.
            override fun onTextChanged(ss: CharSequence, start: Int, before: Int, count: Int) {
                val textLen = ss.length
                if (textLen == 0) {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.VISIBLE
                }
                phoneSet = ss.length > 0
                updateNextButton()
            }

        })
        findViewById<ImageView>(R.id.phone_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.bind_phone_input).setText("")
        }

        findViewById<EditText>(R.id.bind_code_input)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edit: Editable) {
            }

            override fun beforeTextChanged(ss: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(ss: CharSequence, start: Int, before: Int, count: Int) {
                val textLen = ss.length
                if (textLen == 0) {
                    findViewById<ImageView>(R.id.code_del_btn)?.visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.code_del_btn)?.visibility = View.VISIBLE
                }
                // For example, five characters keep the next button disabled, and the sixth
                // enables it if the phone field is non-empty.
                codeSet = ss.length > 0 && (ss.length >= 6)
                updateNextButton()
            }

        })
        findViewById<ImageView>(R.id.code_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.bind_code_input).setText("")
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Slides the root layout out when the screen pauses. showLayout slides it back in on resume.
     */
    private fun hideLayout() {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        findViewById<ProgressLayout>(R.id.ll_root).startAnimation(slideDown)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.GONE
    }

    private fun showLayout() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        findViewById<ProgressLayout>(R.id.ll_root).startAnimation(slideUp)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.VISIBLE
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        showLayout()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        hideLayout()
    }

    /**
     * Hides the keyboard before leaving and swaps in the fade-out transition. It also closes this
     * screen after the password binding succeeds.
     */
    override fun onBackPressed() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.fade_out)
    }

    private fun updateNextButton() {
        findViewById<Button>(R.id.bind_next_btn)?.isEnabled = codeSet && phoneSet
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful password binding returns that screen's data as this screen's own result.
        if (requestCode == 8755 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The key event is reported to the NBS instrumentation before normal handling. The return
        // value is left unchanged.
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
