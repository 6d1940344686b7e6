/*
 * Runs the verification-code screen for logging in or registering with a phone number. It shows a
 * countdown before a new code can be requested, reads a six-digit code and submits it to the user
 * API. The mode comes from the intent's "type" extra and is held in the type field, which decides
 * whether resend taps and submits use the login or the sign-up endpoints; a login-code response
 * can switch the screen to registration. A successful login chains three Retrofit calls (code
 * login, user info, user tag) that share authToken and end by leaving the screen. Registration
 * first offers a dialog for name and ID number, then joins the same user-info and tag chain.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.growingio.android.sdk.collection.GrowingIO
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.BlackListDialog
import com.lorrelix.homeinn.dialog.CustomerServiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.NameFixDialog
import com.lorrelix.homeinn.dialog.RegisterSuccessDialog
import com.lorrelix.homeinn.dialog.RegisterTipDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.RegisterData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.VerCodeInputView
import kotlinx.android.synthetic.main.activity_verify_new.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyNewActivity : AppCompatActivity() {
    /**
     * Current mode, TYPE_LOGIN or TYPE_REGIS, read from the intent in initViews. Any other value,
     * such as 0 when the extra is missing, makes a resend tap do nothing and sends submitCode down
     * the registration branch.
     */
    var type = 0
    var phone: String = ""
    var name: String = ""
    /**
     * Seconds left on the resend countdown. TimerHandler shows the value and then lowers it once a
     * second, and a tick that finds 0 restores the resend button. It stays at -1 until
     * startCountdown sets it.
     */
    private var waitSeconds = -1
    private val timerHandler = TimerHandler()
    private val loginCallback = LoginCodeCallback()
    private val codeLoginCallback = CodeLoginCallback()
    private val userInfoCallback = UserInfoCallback()
    private val userTagCallback = UserTagCallback()
    private val signUpCallback = SignUpCodeCallback()
    /**
     * Token from code login or registration. UserInfoCallback and UserTagCallback put it into
     * responses that come back without one, and it is required for the tag request.
     */
    private var authToken: String? = null
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var fixDialog: NameFixDialog
    private lateinit var personalDialog: RegisterSuccessDialog
    private lateinit var dataManager: DataManager

    /**
     * Built as a field during construction on the main thread, so its messages run there and may
     * touch views. Each what=1 tick shows waitSeconds and posts the next tick a second later. With
     * waitSeconds 3 it shows 3, 2 and 1, and the fourth tick sees 0 and resets the button.
     */
    private inner class TimerHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (waitSeconds == 0) {
                    resetCodeButton()
                } else {
                    tv_valid.setTextColor(
                        ContextCompat.getColor(
                            this@VerifyNewActivity,
                            R.color.v8_main_black_trans_60
                        )
                    )
                    tv_valid.isEnabled = false
                    tv_valid.text = getString(R.string.valid_wait_format, waitSeconds)
                    val message = Message()
                    message.what = 1
                    --waitSeconds
                    sendMessageDelayed(message, 1000L)
                }
            }
        }
    }

    /**
     * Handles replies to a login-code request, sent either by a resend tap in login mode or by the
     * name dialog. It dismisses the progress and name dialogs first, so the dialog's loading state
     * is always cleared.
     */
    private inner class LoginCodeCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            // On a transport-level failure the screen falls back to login mode and re-enables
            // resend at once instead of counting down.
            if (response == null || !response.isSuccessful) {
                toast.show(R.string.label_api_no_response)
                type = TYPE_LOGIN
                resetCodeButton()
                return
            }
            // Every branch except 2020 and 1003 leaves type on TYPE_LOGIN. 1003 switches the
            // screen to registration (button and terms included) and asks for a sign-up code
            // instead, so later resend taps and submits take the registration path.
            when (response.body()?.result_code) {
                0 -> {
                    // Stores a record of this send (time in milliseconds, phone, name and kind
                    // 1001) before the countdown restarts at the full WAIT_TIME.
                    val failLoginData = JsonObject()
                    failLoginData.addProperty("time", System.currentTimeMillis())
                    failLoginData.addProperty("phone", phone)
                    failLoginData.addProperty("name", name)
                    failLoginData.addProperty("type", 1001)
                    dataManager.saveCodeRecord(failLoginData.toString())
                    toast.show(response.body()?.result)
                    type = TYPE_LOGIN
                    startCountdown()
                }
                1003 -> {
                    // The intent extra must be rewritten because initViews reads type from the
                    // intent, not from the field. The rerun also rebuilds the name dialog and
                    // restarts the countdown from the intent's "time" extra, and a successful
                    // sign-up code reply then restarts it again at the full wait.
                    intent.putExtra("type", TYPE_REGIS)
                    initViews() // the registration button and terms
                    requestSignUpCode()
                }
                1004 -> {
                    type = TYPE_LOGIN
                    // Opens the name dialog. Its submit handler, set in initViews, requests a new
                    // login code with the entered name, and that reply returns to this callback.
                    fixDialog.show()
                    resetCodeButton()
                }
                2020 -> {
                    // Leaves type and the resend button unchanged. The dialog text falls back to a
                    // built-in message when the server's result is blank.
                    val dialog = CustomerServiceDialog(this@VerifyNewActivity)
                    if (response.body()?.result.isNullOrBlank()) {
                        dialog.setContent("当前账号异常(手机号不唯一)，无法登录，请联系客服10100000解决", "10100000")
                    } else {
                        dialog.setContent(response.body()?.result, "10100000")
                    }
                    dialog.show()
                }
                1096, 1097, 1098 -> {
                    type = TYPE_LOGIN
                    // These codes are shown inline under the input instead of as a toast. The next
                    // change to the input length hides them again.
                    tv_error.text = response.body()?.result
                    tv_error.visibility = View.VISIBLE
                    resetCodeButton()
                }
                else -> {
                    type = TYPE_LOGIN
                    toast.show(response.body()?.result)
                    resetCodeButton()
                }
            }
        }

        /**
         * Treated the same as an unsuccessful HTTP response: login mode, no countdown, resend
         * enabled.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            type = TYPE_LOGIN
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            resetCodeButton()
        }
    }

    /**
     * Makes resend tappable again in the blue style. It runs when the countdown reaches 0 and
     * after any failed code request, so the user can retry at once.
     */
    private fun resetCodeButton() {
        tv_valid.isEnabled = true
        tv_valid.text = getString(R.string.label_get_new_code)
        tv_valid.setTextColor(
            ContextCompat.getColor(
                this@VerifyNewActivity,
                R.color.v8_secondary_blue
            )
        )
    }

    /**
     * First step of the login chain that submitCode starts. On success it keeps the token and asks
     * for user info. Every other outcome dismisses the progress dialog and ends the chain on this
     * screen.
     */
    private inner class CodeLoginCallback : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response == null || !response.isSuccessful) {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
                return
            }
            when (response.body()?.result_code) {
                0 -> {
                    authToken = response.body()?.data!!.auth_token
                    // A success reply without a token counts as a failed account, so the screen
                    // stays open with an inline warning.
                    if (authToken.isNullOrEmpty()) {
                        progressDialog.dismiss()
                        tv_error.setText(R.string.warning_user_generate_failed)
                        tv_error.visibility = View.VISIBLE
                    } else {
                        // The progress dialog is left showing on purpose; a later step of the
                        // chain dismisses it.
                        userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                    }
                }
                1002, 1003, 1004, 1005 -> {
                    tv_error.text = response.body()?.result ?: ""
                    tv_error.visibility = View.VISIBLE
                    progressDialog.dismiss()
                }
                1998 -> {
                    progressDialog.dismiss()
                    // For 1998 the data carries the blacklist texts. The dialog's action opens
                    // info.android_url in WebViewActivity with is_blacklist_action true and
                    // show_more false.
                    val info = response.body()?.data!!
                    BlackListDialog(this@VerifyNewActivity) {
                        val intent = Intent(this@VerifyNewActivity, WebViewActivity::class.java)
                        intent.putExtra("web_title", info.title)
                        intent.putExtra("show_more", false)
                        intent.putExtra("is_blacklist_action", true)
                        intent.putExtra("url_data", info.android_url)
                        startActivity(intent)
                    }
                        .setTitle(info.title)
                        .setDesc(info.desc)
                        .setButtonText(info.btn_text)
                        .show()
                }
                else -> {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Second step of the chain, reached from code login and, through fetchUserInfo, from
     * registration. On code 0 it saves the merged user, registers a push alias, reports the login,
     * then requests the user tag. Codes 1403 and 1043 log out instead.
     */
    private inner class UserInfoCallback : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    var user = response.body()?.data ?: run {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                        return
                    }
                    // The token is filled in from authToken when the user info lacks one. Only a
                    // user that then has a token is merged and saved, so a reply without a token
                    // never overwrites the stored login.
                    if (!authToken.isNullOrEmpty() && user.auth_token.isEmpty()) {
                        user.auth_token = authToken!!
                    }
                    if (user.auth_token.isNotEmpty()) {
                        user = Utils.mergeUser(dataManager.getLoginUser(), user, 0)
                        dataManager.saveLoginUser(user)
                    }
                    // Alias registration runs on a plain background thread. It reads the user back
                    // from DataManager after the save above, and any exception is swallowed so
                    // push problems cannot interrupt login.
                    val pushAgent = PushAgent.getInstance(this@VerifyNewActivity)
                    val thread = object : Thread() {
                        override fun run() {
                            try {
                                val loginUser = dataManager.getLoginUser()
                                loginUser?.let {
                                    pushAgent.addAlias(
                                        loginUser.code,
                                        "homeinns",
                                        AddAliasCallback
                                    )
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                    thread.start()
                    Analytics.onLogin(user)
                    // Saving the phone and requesting the tag both need authToken. Without it the
                    // chain stops here.
                    if (!authToken.isNullOrEmpty()) {
                        dataManager.saveLoginPhone(phone)
                        userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                    }
                } else if (response.body()?.result_code == 1403 || response.body()?.result_code == 1043) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)

                    val pushAgent = PushAgent.getInstance(this@VerifyNewActivity)
                    // loginUser is read here, before dataManager.logout runs, so the background
                    // removal uses the user that was stored at that moment.
                    val loginUser = dataManager.getLoginUser()
                    val thread = object : Thread() {
                        override fun run() {
                            try {
                                loginUser?.let {
                                    pushAgent.deleteAlias(loginUser.code, "homeinns", DeleteAliasCallback)
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                    thread.start()
                    dataManager.logout(this@VerifyNewActivity)
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Last step of the chain. It dismisses the progress dialog first. Failures and non-zero result
     * codes also end in finishToHome, so the tag data is not required to leave the screen.
     */
    private inner class UserTagCallback : Callback<ApiResponse<LoginData>> {
        override fun onResponse(call: Call<ApiResponse<LoginData>>, response: Response<ApiResponse<LoginData>>) {
            progressDialog.dismiss()
            if (response == null) {
                throw NullPointerException()
            }
            if (!response.isSuccessful) {
                return
            }
            if (response.body()?.result_code == 0) {
                val loginData = response.body()?.data ?: run {
                    finishToHome()
                    return
                }
                // Copies authToken in when the reply's token is null or empty. The tag data is
                // saved only if a token is present afterwards.
                if (!authToken.isNullOrEmpty() && authToken != "" && (loginData.auth_token.isNullOrEmpty() || loginData.auth_token == "")) {
                    loginData.auth_token = authToken
                }
                if (loginData.auth_token != null) {
                    dataManager.saveUserTag(loginData)
                }
                if (!loginData.login_msg.isNullOrEmpty()) {
                    // finishToHome is passed to the toast as a callback instead of being called at
                    // once, so the message is offered before the screen closes.
                    toast.show(loginData.login_msg) { finishToHome() }
                } else {
                    finishToHome()
                }
            } else {
                finishToHome()
            }
        }

        override fun onFailure(call: Call<ApiResponse<LoginData>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            finishToHome()
        }

        //根据 intent 中的 back_type 标记，返回上一页或进入首页
        private fun finishToHome() {
            // Both branches leave through onBackPressed, which also hides the keyboard and plays
            // the fade-out.
            if (intent.getBooleanExtra("back_type", false)) {
                val intent = Intent()
                intent.putExtra("isFirst", true)
                intent.putExtra("is_show_dialog", true)
                setResult(RESULT_OK, intent)
                onBackPressed()
            } else {
                val intent = Intent(this@VerifyNewActivity, MainActivity::class.java)
                intent.putExtra("is_show_dialog", true)
                startActivity(intent)
                onBackPressed()
            }
        }
    }

    /**
     * Mirrors LoginCodeCallback for registration but never changes type. It is used by
     * requestSignUpCode after the 1003 switch and by resend taps in registration mode.
     */
    private inner class SignUpCodeCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            if (response == null || !response.isSuccessful) {
                toast.show(R.string.label_api_no_response)
                resetCodeButton()
                return
            }
            when (response.body()?.result_code) {
                0 -> {
                    // Same record as the login path, but with kind 1002 and no name.
                    val failLoginData = JsonObject()
                    failLoginData.addProperty("time", System.currentTimeMillis())
                    failLoginData.addProperty("phone", phone)
                    failLoginData.addProperty("type", 1002)
                    dataManager.saveCodeRecord(failLoginData.toString())
                    toast.show(response.body()?.result)
                    startCountdown()
                }
                // Inline-error codes; unlike the login path, this list includes 1099.
                1096, 1097, 1098, 1099 -> {
                    tv_error.text = response.body()?.result
                    tv_error.visibility = View.VISIBLE
                    resetCodeButton()
                }
                else -> {
                    toast.show(response.body()?.result)
                    resetCodeButton()
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            resetCodeButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in, 0)
        // dataManager must exist before ApiFactory.create receives it.
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // The layout must be set before initViews and bindListeners, because both use the
        // synthetic view properties.
        setContentView(R.layout.activity_verify_new)
        initViews()
        bindListeners()
    }

    /**
     * Reads type, phone and name from the intent on every call, so it can be rerun after the
     * intent changes, as the 1003 branch does. Registration mode adds the consent line. The method
     * ends by starting the countdown from the intent's "time" extra.
     */
    private fun initViews() {
        type = intent.getIntExtra("type", 0)
        phone = intent.getStringExtra("phone") ?: ""
        name = intent.getStringExtra("name") ?: ""
        tv_phone.text = "已发送验证码至  $phone"
        if (type == TYPE_LOGIN) {
            btn_confrim.text = "登录"
        } else if (type == TYPE_REGIS) {
            btn_confrim.text = "注册"
            val span1 = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@VerifyNewActivity, WebViewActivity::class.java)
                    intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/sign_up")
                    intent.putExtra("web_title", "用户协议")
                    intent.putExtra("show_more", false)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ResourcesCompat.getColor(resources, R.color.v8_main_red, theme)
                }
            }
            val span2 = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@VerifyNewActivity, WebViewActivity::class.java)
                    intent.putExtra("url_data", "https://app.hotel.example/api/v4/static_pages/privacy_policy")
                    intent.putExtra("web_title", "《示例酒店隐私政策》")
                    intent.putExtra("show_more", false)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ResourcesCompat.getColor(resources, R.color.v8_main_red, theme)
                }
            }
            // Worked indices for the consent text: index 9 is the space, span1 covers 10–13
            // (用户协议), 14 is the separator 、, and span2 covers 15–18 (隐私条款). Span ends are
            // exclusive, so 14 and 19 are the correct bounds.
            val policy = SpannableStringBuilder()
            policy.append("注册即代表您已同意 用户协议、隐私条款")
            policy.setSpan(span1, 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            policy.setSpan(span2, 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Converts 15dp to pixels. setCompoundDrawables uses the drawable's own bounds, so
            // setBounds must run first or the icon is not sized.
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                .toInt()
            val check = ContextCompat.getDrawable(this, R.drawable.click_check_bg)
            check?.setBounds(0, 0, size, size)
            tv_tip.setCompoundDrawables(check, null, null, null)
            tv_tip.text = policy
            // Without LinkMovementMethod the ClickableSpans never receive taps.
            tv_tip.movementMethod = LinkMovementMethod.getInstance()
            tv_tip.visibility = View.VISIBLE
        }
        // Tapping outside the links toggles the selected state, which submitCode treats as
        // consent. The listener is set in both modes, but only registration checks it.
        tv_tip.setOnClickListener {
            tv_tip.isSelected = !tv_tip.isSelected
        }
        // Rebuilt on every initViews call. Its submit turns on loading and requests a login code
        // with the typed name; LoginCodeCallback later turns loading off and dismisses the dialog.
        fixDialog = NameFixDialog(this, R.style.AppDialog) {
            fixDialog.setLoadStatus(true)
            userApi.getLoginCode(phone, it).enqueue(loginCallback)
        }
        // The extra defaults to -1, which gives the full wait.
        startCountdown(intent.getLongExtra("time", -1))
    }

    /**
     * Worked numbers: a send time 20 s ago gives 60 - 20 = 40 seconds left. Integer division makes
     * 20.9 s also count as 20. A time over 60 s ago clamps to 0, so the first tick resets the
     * button right away. A future time clamps to 60, and 0 or -1 means the full WAIT_TIME.
     */
    private fun startCountdown(time: Long = 0L) {
        // Queued ticks are removed first so two tick chains never run together and count down
        // twice as fast.
        timerHandler.removeMessages(1)
        val message = Message()
        message.what = 1
        val timePassed = if (time <= 0) {
            WAIT_TIME
        } else {
            val current = WAIT_TIME - (System.currentTimeMillis() - time) / 1000
            if (current < 0) {
                0
            } else if (current > WAIT_TIME) {
                WAIT_TIME
            } else {
                current.toInt()
            }
        }
        waitSeconds = timePassed
        // The first tick runs without delay, so the wait text appears immediately.
        timerHandler.sendMessage(message)
    }

    private fun requestSignUpCode() {
        userApi.getSignUpCode(phone).enqueue(signUpCallback)
    }

    /**
     * ll_close and fr_root both close the screen. The confirm button starts disabled until six
     * digits are entered.
     */
    private fun bindListeners() {
        ll_close.setOnClickListener {
            this@VerifyNewActivity.onBackPressed()
        }
        btn_confrim.isEnabled = false
        codeInputCard.requestInputFocus()
        codeInputCard.setOnCompleteListener(object : VerCodeInputView.OnCompleteListener {
            override fun onInputComplete(content: String) {

            }

            // Reaching six digits enables the button and submits at once; the button then serves
            // as a manual retry. Any change in length hides the inline error.
            override fun onInputLengthChanged(length: Int) {
                btn_confrim.isEnabled = length == 6
                if (length == 6)
                    submitCode()
                tv_error.visibility = View.INVISIBLE
            }
        })
        btn_confrim.setOnClickListener { submitCode() }
        // The resend tap is routed by type. Nothing is disabled here, and the countdown restarts
        // only when the server answers 0.
        tv_valid.setOnClickListener {
            if (type == TYPE_LOGIN) {
                userApi.getLoginCode(phone, name).enqueue(loginCallback)
            } else if (type == TYPE_REGIS) {
                userApi.getSignUpCode(phone).enqueue(signUpCallback)
            }
        }
        fr_root.setOnClickListener {
            this@VerifyNewActivity.onBackPressed()
        }
    }

    /**
     * Both branches check that phone and code are non-empty before showing the progress dialog and
     * calling the API.
     */
    private fun submitCode() {
        val code = codeInputCard.editContent
        when (type) {
            TYPE_LOGIN -> {
                // This name comes from the name dialog, not from the name field that resend
                // requests send.
                val name = fixDialog.getName()
                if (phone.isEmpty()) {
                    toast.show(R.string.label_login_need_phone)
                } else if (code.isEmpty()) {
                    toast.show(R.string.label_login_need_code)
                } else {
                    progressDialog.show()
                    val map = HashMap<String, String?>()
                    map["phone"] = phone
                    map["name"] = name
                    map["code"] = code
                    // Device details are serialized with Gson and passed through Utils.getPubPar
                    // before being sent as os_info.
                    val osInfo = mapOf(
                        "uniq_id" to Utils.getUniqueId(this),
                        "version" to Utils.getVersionName(this),
                        "os" to Utils.getOsName()
                    )
                    map["os_info"] = Utils.getPubPar(Gson().toJson(osInfo))
                    userApi.getCodeLogin(map).enqueue(codeLoginCallback)
                }
            }
            else -> {
                // Registration branch, taken for any type other than TYPE_LOGIN. It also requires
                // the consent line to be selected.
                if (phone.isEmpty()) {
                    toast.show(R.string.label_login_need_phone)
                } else if (code.isEmpty()) {
                    toast.show(R.string.label_login_need_code)
                } else if (!tv_tip.isSelected) {
                    toast.show("请勾选用户协议、隐私条款")
                } else {
                    progressDialog.show()
                    val osInfo = mapOf(
                        "uniq_id" to Utils.getUniqueId(this),
                        "version" to Utils.getVersionName(this),
                        "os" to Utils.getOsName()
                    )
                    userApi.verifySignupCodeNew(
                        phone,
                        code,
                        Utils.getPubPar(Gson().toJson(osInfo))
                    ).enqueue(object :
                            Callback<ApiResponse<RegisterData>> {
                            override fun onResponse(
                                call: Call<ApiResponse<RegisterData>>,
                                response: Response<ApiResponse<RegisterData>>
                            ) {
                                progressDialog.dismiss()
                                if (response == null || !response.isSuccessful) {
                                    toast.show(R.string.label_api_no_response)
                                    return
                                }
                                when (response.body()?.result_code) {
                                    0 -> {
                                        // On success it tracks the event and opens the details
                                        // dialog. If data is null, nothing follows and the screen
                                        // stays open.
                                        GrowingIO.getInstance().track("registSuccess")
                                        response.body()?.data?.let { showPersonalDialog(it) }
                                    }
                                    1001, 1002, 1003, 1004 -> {
                                        tv_error.text = response.body()?.result
                                        tv_error.visibility = View.VISIBLE
                                    }
                                    else -> {
                                        toast.show(response.body()?.result)
                                    }
                                }
                            }

                            override fun onFailure(call: Call<ApiResponse<RegisterData>>, t: Throwable) {
                                Utils.log(t.toString())
                                progressDialog.dismiss()
                                toast.show(R.string.label_api_no_response)
                            }
                        })
                }
            }
        }
    }

    /**
     * Shown after registration. Cancelling and a successful confirm both continue to fetchUserInfo
     * with the registration token, so skipping the details still logs the user in.
     */
    private fun showPersonalDialog(data: RegisterData) {
        personalDialog = RegisterSuccessDialog(this, data,
            cancel = {
                fetchUserInfo(data.auth_token)
            },
            confirm = { username, idcard ->
                if (username.isEmpty()) {
                    // Empty name or ID number is rejected locally before any request is made.
                    toast.show("请填写姓名")
                } else if (idcard.isEmpty()) {
                    toast.show("请填写证件号")
                } else {
                    progressDialog.show()
                    userApi.updateUserInfo(username, idcard, data.auth_token)
                        .enqueue(object : Callback<JsonObject> {
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
                                progressDialog.dismiss()
                                val body = response?.body()
                                // The reply is a raw JsonObject. result_code must exist and be a
                                // primitive before asInt is called; otherwise the reply counts as
                                // no response.
                                if (response != null && response.isSuccessful && body != null
                                    && body.has("result_code") && body.get("result_code")?.isJsonPrimitive == true
                                ) {
                                    when (body.get("result_code").asInt) {
                                        0 -> {
                                            toast.show(body.readString("result", "提交成功"))
                                            fetchUserInfo(data.auth_token)
                                            personalDialog.dismiss()
                                        }
                                        1001 -> {
                                            // On 1001, 1003 and 1004 the details dialog stays open
                                            // for correction. Each tip uses the server's
                                            // result_title and result, or a built-in fallback.
                                            val dialog = RegisterTipDialog(this@VerifyNewActivity)
                                            dialog.setTitles(body.readString("result_title", "姓名格式不正确"))
                                            dialog.setContent(body.readString("result", "请输入正确的姓名(需与身份证一致)"))
                                            dialog.show()
                                        }
                                        1003 -> {
                                            val dialog = RegisterTipDialog(this@VerifyNewActivity)
                                            dialog.setTitles(body.readString("result_title", "身份证不正确"))
                                            dialog.setContent(body.readString("result", "请输入正确的身份证号"))
                                            dialog.show()
                                        }
                                        1004 -> {
                                            val dialog = RegisterTipDialog(this@VerifyNewActivity)
                                            dialog.setTitles(body.readString("result_title", "身份证已绑定其他账号"))
                                            dialog.setContent(
                                                body.readString(
                                                    "result",
                                                    "您输入的身份证已绑定其他示例酒店账号，如有疑问请联系示例酒店客服10100000"
                                                )
                                            )
                                            dialog.show()
                                        }
                                        else -> {
                                            toast.show(body.readString("result", "提交失败"))
                                        }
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
            })
        personalDialog.show()
    }

    // 取 JSON 中的字符串字段，缺失或非基本类型时返回默认值
    private fun JsonObject.readString(key: String, fallback: String): String {
        // Gson's asString also returns numbers and booleans in their text form.
        if (has(key) && get(key)?.isJsonPrimitive == true) {
            return get(key)?.asString ?: fallback
        }
        return fallback
    }

    private fun fetchUserInfo(token: String?) {
        // Stores the token in authToken before the request so UserInfoCallback can fill it in and
        // go on to the tag step. A null or empty token only shows a warning.
        if (!TextUtils.isEmpty(token)) {
            authToken = token
            userApi.getUserInfo(token!!).enqueue(userInfoCallback)
        } else {
            toast.show(R.string.warning_user_generate_failed)
        }
    }

    override fun onBackPressed() {
        // The keyboard is hidden through the decor view's window token before finishing. The
        // fade-out matches the fade-in set in onCreate.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.fade_out)
    }

    private fun hideLayout() {
        // The slide animation starts before visibility changes, and the two are paired with
        // onResume and onPause.
        val hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        ll_root.startAnimation(hideAnimation)
        ll_root.visibility = View.GONE
    }

    private fun showLayout() {
        val showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        ll_root.startAnimation(showAnimation)
        ll_root.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        showLayout()
    }

    override fun onPause() {
        super.onPause()
        hideLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes both dialogs when the activity is destroyed so they do not outlive its window.
        toast.dismiss()
        progressDialog.dismiss()
    }

    companion object {
        const val TYPE_LOGIN = 272
        const val TYPE_REGIS = 273
        /**
         * Resend wait in seconds, used by startCountdown for both the fresh and the clamped cases.
         */
        const val WAIT_TIME = 60
    }
}
