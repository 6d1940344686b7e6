/*
 * Runs a phone verification screen where the user requests an SMS code and then either logs in
 * with it or, if the server moves the number to sign-up, validates the code and opens
 * ConfirmActivity. Text watchers track which inputs are non-empty and enable the next button. The
 * get-code button enqueues getLoginCode, whose callback sets `state`, may show the captcha dialog
 * or request a sign-up code, and starts a 60-tick countdown on `countdownHandler`. In the idle
 * state the next button chains getCodeLogin, getUserInfo and getUserTag, storing the user in
 * UserSession before finishing. onPause and onResume stop and restart the countdown ticks.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import com.captcha.widget.dialog.CaptchaDialog
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Statistics
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as LoadingDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo2
import com.lorrelix.homeinn.model.LoginResult
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserSession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every network call is enqueued with a callback held in a field, so the flow is spread across
 * those callbacks. The fields below are shared between the callbacks and the click handlers.
 */
class VerifyActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    /**
     * Copied from the launching intent's "from" extra and passed on unchanged to ConfirmActivity.
     */
    private var from: String = ""
    private lateinit var toast:ToastHelper
    /**
     * A value of -1 means no countdown has started yet, and onResume only restarts ticking when
     * this is 0 or more. setupToolbar sets it to 60 and each handler tick lowers it by one until
     * it reaches 0.
     */
    private var countdown = -1
    /**
     * Captured only when the get-code button is clicked. The captcha retry and the sign-up code
     * request reuse it, so they send the number as it was at that click, not the current input
     * text.
     */
    private var phone = ""
    /**
     * Chooses which branch the next button takes. It is compared only against the two constants
     * below.
     */
    private var state = 0x110
    private val stateIdle = 0x110
    private val stateSignupPending = 0x111
    private lateinit var getCodeBtn: Button
    private lateinit var progressDialog: LoadingDialog
    private lateinit var fixDialog: CaptchaDialog
    private lateinit var shared: SharedPreferences
    /**
     * Token from the getCodeLogin response. The later user-info and user-tag steps use it to fill
     * in a token their own responses leave empty.
     */
    private var authToken: String? = null
    /**
     * Set by the phone and code watchers; updateNextButtonState and onResume enable the next
     * button only when both are true.
     */
    private var phoneSet = false
    private var codeSet = false
    private var nameSet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        from = intent.getStringExtra("from")
        userApi = ApiFactory.create(UserAPIService::class.java)
        toast= ToastHelper(this)
        // Private preferences file into which setupToolbar writes the time each countdown starts,
        // under LOGIN_TIME.
        shared = getSharedPreferences("account_verify", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_verify)
        progressDialog = LoadingDialog(this)

        val backBtn = findViewById(R.id.back_btn) as ImageButton?
        backBtn?.setOnClickListener { onBackPressed() }

        val nameInput = findViewById(R.id.name_input) as EditText?
        nameInput?.addTextChangedListener(object : TextWatcher {
            // Shows the clear button only while the field has text and records whether the name is
            // filled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    val btn = findViewById(R.id.name_del_btn) as View?
                    btn?.visibility = View.GONE
                } else {
                    val btn = findViewById(R.id.name_del_btn) as View?
                    btn?.visibility = View.VISIBLE
                }
                nameSet = !s.isEmpty()
                updateNextButtonState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        val nameDelBtn = findViewById(R.id.name_del_btn) as ImageButton?
        nameDelBtn?.setOnClickListener {
            val input = findViewById(R.id.name_input) as EditText?
            input?.setText("")
        }

        val phoneInput = findViewById(R.id.phone_input) as EditText?
        phoneInput?.addTextChangedListener(object : TextWatcher {
            // Like the name watcher, and it also resets `state` to idle. After a sign-up response,
            // any edit to the number sends the next button back to the login path.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    val btn = findViewById(R.id.phone_del_btn) as View?
                    btn?.visibility = View.GONE
                } else {
                    val btn = findViewById(R.id.phone_del_btn) as View?
                    btn?.visibility = View.VISIBLE
                }
                phoneSet = !s.isEmpty()
                state = stateIdle
                updateNextButtonState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        val phoneDelBtn = findViewById(R.id.phone_del_btn) as ImageButton?
        phoneDelBtn?.setOnClickListener {
            val input = findViewById(R.id.phone_input) as EditText?
            input?.setText("")
        }


        val codeInput = findViewById(R.id.code_input) as EditText?
        codeInput?.addTextChangedListener(object : TextWatcher {
            // Tracks whether the code field is filled; together with phoneSet this decides the
            // next button's enabled state.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    val btn = findViewById(R.id.code_del_btn) as View?
                    btn?.visibility = View.GONE
                } else {
                    val btn = findViewById(R.id.code_del_btn) as View?
                    btn?.visibility = View.VISIBLE
                }
                codeSet = !s.isEmpty()
                updateNextButtonState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        val codeDelBtn = findViewById(R.id.code_del_btn) as ImageButton?
        codeDelBtn?.setOnClickListener {
            val input = findViewById(R.id.code_input) as EditText?
            input?.setText("")
        }

        // Retries the login code request with the code entered in the dialog
        fixDialog = CaptchaDialog(this, R.style.AppDialog) { code ->
            fixDialog.setLoading(true)
            // Sends the number from the last get-code click together with the entered image code.
            // The reply goes to loginCodeCallback, which clears the dialog's loading state and
            // dismisses it.
            userApi.getLoginCode(phone, code).enqueue(loginCodeCallback)
        }

        // Cast without a nullable type, unlike the other views, because the callbacks and the
        // countdown handler use this button directly.
        getCodeBtn = findViewById(R.id.get_valid_btn) as Button
        getCodeBtn.setOnClickListener {
            phone = (findViewById(R.id.phone_input) as EditText?)?.text.toString().trim()
            // Accepts only 11 characters starting with "1". For example "12345678901" sends the
            // request, while "2345678901" (10 characters) shows the need-phone toast.
            if ("" != phone && phone.length == 11 && phone.startsWith("1")) {
                progressDialog.show()
                // The first request passes an empty image code. A captcha is asked for only when
                // loginCodeCallback reacts to the server's reply.
                userApi.getLoginCode(phone, "").enqueue(loginCodeCallback)
            } else {
                toast.show(R.string.label_login_need_phone)
            }
        }
        showStatus(TYPE_LOADING)
        val contentView = findViewById(R.id.main_content) as LinearLayout
        contentView.visibility = View.VISIBLE
        val nextBtn = findViewById(R.id.next_btn) as Button
        nextBtn.setOnClickListener {
            MobclickAgent.onEvent(this@VerifyActivity, "register_get_code_click")
            val tel = (findViewById(R.id.phone_input) as EditText?)?.text.toString().trim()
            val code = (findViewById(R.id.code_input) as EditText?)?.text.toString().trim()
            // Idle path: logs in directly with the SMS code. The image code is whatever the
            // captcha dialog holds and is still sent even if the dialog was never shown.
            if (state == stateIdle) {
                val imgCode = fixDialog.getInputCode()
                if (tel.isEmpty()) {
                    toast.show(R.string.label_login_need_phone)
                    return@setOnClickListener
                }
                if (code.isEmpty()) {
                    toast.show(R.string.label_login_need_code)
                    return@setOnClickListener
                }

                // This progress dialog stays open through the whole login chain. Only a failing
                // step or userTagCallback dismisses it.
                progressDialog.show()
                userApi.getCodeLogin(tel,
                        imgCode,
                        code,
                        AppUtils.getPubPar(Gson().toJson(mapOf(
                                "uniq_id" to AppUtils.getUniqueId(this),
                                "version" to AppUtils.getVersion(this),
                                "os" to AppUtils.getOS()
                        )))).enqueue(codeLoginCallback)


            } else {
                // Sign-up path, used after loginCodeCallback set stateSignupPending. It checks the
                // code with postValidCode and, on result_code 0, hands the number and code to
                // ConfirmActivity with the register change type.
                if (tel.isEmpty()) {
                    toast.show(R.string.label_login_need_phone)
                    return@setOnClickListener
                }
                if (code.isEmpty()) {
                    toast.show(R.string.label_login_need_code)
                    return@setOnClickListener
                }
                progressDialog.show()
                userApi.postValidCode(tel, code).enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                        progressDialog.dismiss()
                        if (response != null && response.isSuccessful) {
                            if (response.body()?.result_code == 0) {
                                val intent = Intent(this@VerifyActivity, ConfirmActivity::class.java)
                                intent.putExtra("change_type", ConfirmActivity.registerType)
                                intent.putExtra("reg_tel", tel)
                                intent.putExtra("reg_code", code)
                                intent.putExtra("from", from)
                                startActivity(intent)
                            } else {
                                toast.show(response.body()?.result)
                            }
                        } else {
                            toast.show(R.string.label_api_no_response)
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                        AppUtils.log(t.toString())
                        progressDialog.dismiss()
                        toast.show(R.string.label_api_no_response)
                    }
                })
            }
        }

    }

    private fun showProgressAnimation() {
        // Only requests a sign-up code for `phone`. The progress dialog opened by the get-code
        // click stays up until signupCodeCallback dismisses it.
        userApi.getSignUpCode(phone).enqueue(signupCodeCallback)
    }

    /**
     * Handles the sign-up code reply. On result_code 0 it shows the server message and starts the
     * countdown. On any other result or on failure it puts the get-code button back to its enabled
     * state and default label.
     */
    private val signupCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            fixDialog.setLoading(false)
            fixDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.show(response.body()?.result)
                    setupToolbar()
                } else {
                    toast.show(response.body()?.result)
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_sms_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_sms_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            fixDialog.setLoading(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_sms_code)

        }
    }

    /**
     * Starts the resend countdown. It saves the start time synchronously with commit, sets
     * countdown to 60 and posts the first tick. The button then shows 60, 59, … 1, and on the 61st
     * tick, about 60 seconds later, countdown is 0 and the button is enabled again.
     */
    private fun setupToolbar() {
        val message = Message()
        shared.edit().putLong(LOGIN_TIME, System.currentTimeMillis()).commit()
        message.what = 1
        countdown = 60
        countdownHandler.sendMessage(message)
    }

    /**
     * Shared by the get-code button and the captcha retry, so it always closes both the progress
     * dialog and the captcha dialog before handling the result.
     */
    private val loginCodeCallback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            fixDialog.setLoading(false)
            fixDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val code = response.body()?.result_code
                // Only result_code 0 starts the countdown. 1003 switches to the sign-up state and
                // requests a sign-up code, 1004 opens the captcha dialog, and anything else shows
                // the server text. Every branch except 1003 leaves `state` idle.
                when (code) {
                    0 -> {
                        toast.show(response.body()?.result)
                        state = stateIdle
                        setupToolbar()
                    }
                    // switch to sign-up and request a sign-up code instead
                    1003 -> {
                        state = stateSignupPending
                        showProgressAnimation()
                    }
                    // ask for the extra code in the dialog
                    1004 -> {
                        state = stateIdle
                        fixDialog.show()
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = getString(R.string.label_get_sms_code)
                    }
                    else -> {
                        state = stateIdle
                        toast.show(response.body()?.result)
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = getString(R.string.label_get_sms_code)
                    }
                }
            } else {
                state = stateIdle
                toast.show(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_sms_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            state = stateIdle
            fixDialog.setLoading(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_sms_code)
        }
    }

    /**
     * Created without a Looper while the activity is being built, so it posts to the main thread
     * and can touch the button directly.
     */
    private val countdownHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only messages with what == 1 count as ticks; onPause and onResume remove and repost
            // by that same value.
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_new_code)
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = getString(R.string.valid_wait_format, countdown)

                    val message = Message()
                    message.what = 1
                    // The counter is lowered before the next tick is posted one second later, so
                    // each tick shows a value one lower than the previous one.
                    countdown -= 1
                    sendMessageDelayed(message, 1000)
                }
            }
        }
    }

    /**
     * First step of the login chain. On success it keeps the token and goes on to getUserInfo with
     * the progress dialog still showing.
     */
    private val codeLoginCallback = object : Callback<ApiResponse<UserInfo2>> {

        override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
            if (response != null && response.isSuccessful()) {
                if (response.body()?.result_code == 0) {
                    // Assumes the body carries data whenever result_code is 0; the !! throws if it
                    // does not.
                    val userInfo = response.body()?.data!!
                    Statistics.onLogin(userInfo.name, userInfo.card_code)
                    authToken = userInfo.auth_token
                    if (!TextUtils.isEmpty(authToken)) {
                        userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, t: Throwable?) {
            AppUtils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Second step of the login chain. It merges the returned profile into the stored user,
     * registers the push alias and goes on to getUserTag.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo2>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val userInfo = response.body()?.data
                    if (userInfo != null) {
                        // The profile response may carry an empty token. In that case the one from
                        // getCodeLogin is used, so the user is still stored below.
                        if (authToken != null && authToken != "" && userInfo.auth_token.length == 0)
                            userInfo.auth_token = authToken!!
                        if (userInfo.auth_token.length != 0) {
                            val oldUser = UserSession.getUser()
                            // Merges with whatever UserSession held before, so a returned profile
                            // updates the stored user instead of replacing it outright.
                            val newUser = AppUtils.mergeUser(oldUser, userInfo, 0)
                            UserSession.saveUser(newUser)
                        }
                        val pushAgent = PushAgent.getInstance(this@VerifyActivity)
                        // Runs on a separate thread because AddAliasThread reads UserSession and
                        // calls the push SDK.
                        AddAliasThread(pushAgent).start()

                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                        }

                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043|| response.body()?.result_code == 1403) {
                    // the session is no longer valid: drop the push alias and the stored user
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    val pushAgent = PushAgent.getInstance(this@VerifyActivity)
                    DeleteAliasThread(pushAgent).start()
                    UserSession.logout(this@VerifyActivity)
                }else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, t: Throwable?) {
            AppUtils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
    /**
     * Last step of the login chain. It stores the login result, optionally shows a login message,
     * and then sets RESULT_OK and finishes.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginResult>> {
        override fun onResponse(call: Call<ApiResponse<LoginResult>>?, response: Response<ApiResponse<LoginResult>>?) {
            progressDialog.dismiss()
            // Takes `response` as non-null; on a non-successful HTTP response nothing happens
            // after the progress dialog is dismissed.
            if (response!!.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val loginResult = response.body()?.data
                    if (loginResult != null) {
                        if (authToken != null && authToken != ""
                                && (loginResult.auth_token == null || loginResult.auth_token == ""))
                            loginResult.auth_token = authToken
                        if (loginResult.auth_token != null)
                            UserSession.saveLoginResult(loginResult)

                        if (loginResult.login_msg != null && loginResult.login_msg != "") {
                            // The finish runs in the toast's callback, and the return below stops
                            // the immediate finish, so the message stays on screen before the
                            // activity closes.
                            toast.show(loginResult.login_msg!!) {
                                if (intent.getBooleanExtra("back_type", false)) {
                                    setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                                    finish()
                                } else {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            }
                            return
                        }
                    }
                }
                // Reached when there is no result_code 0, no data or no login message. The
                // "back_type" extra decides whether the result carries isFirst=true.
                if (intent.getBooleanExtra("back_type", false)) {
                    setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                    finish()
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

        }

        override fun onFailure(call: Call<ApiResponse<LoginResult>>?, t: Throwable?) {
            AppUtils.log(t.toString())
            progressDialog.dismiss()
            // Unlike onResponse, a failure without "back_type" opens MainActivity with
            // fresh_from_login instead of returning a result to the caller.
            if (intent.getBooleanExtra("back_type", false)) {
                setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                finish()
            } else {
                val intent = Intent(this@VerifyActivity, MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val nextBtn = findViewById(R.id.next_btn) as Button
        // Enabled on resume only when both phone and code are non-empty, as the watchers do.
        nextBtn.isEnabled = phoneSet && codeSet
        MobclickAgent.onResume(this)
        // Picks up a countdown that was stopped in onPause.
        if (countdown >= 0) {
            // Clearing pending ticks first keeps a single tick chain. Two chains would each lower
            // countdown, so it would drop twice a second.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Stops further countdown ticks while paused. onResume posts a tick again.
        countdownHandler.removeMessages(1)
    }

    /**
     * Nested without `inner`, so it holds only the push agent and no reference to the activity. It
     * registers the stored user's code as a "homeinns" alias, ignores the SDK's result and prints
     * any exception.
     */
    private class AddAliasThread(private val agent: PushAgent) : Thread() {

        override fun run() {
            try {
                val user = UserSession.getUser()
                user?.let {
                    val alias = user.code
                    agent.addAlias(alias, "homeinns", object : UTrack.ICallBack {
                        override fun onMessage(isSuccess: Boolean, message: String?) {
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
    /**
     * Counterpart of AddAliasThread, called when the session becomes invalid. It removes the
     * stored user's code alias and does nothing if UserSession has no user.
     */
    private class DeleteAliasThread(private val agent: PushAgent) : Thread() {

        override fun run() {
            try {
                val user = UserSession.getUser()
                user?.let {
                    val alias = user.code
                    agent.deleteAlias(alias, "homeinns", object : UTrack.ICallBack {
                        override fun onMessage(isSuccess: Boolean, message: String?) {
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
    private fun updateNextButtonState() {
        // Called from all three watchers. The name flag does not take part, so the button depends
        // only on phone and code.
        val nextBtn = findViewById(R.id.next_btn) as Button?
        nextBtn?.isEnabled = phoneSet && codeSet
    }
    companion object {
        /**
         * Key under which setupToolbar stores the countdown start time in the "account_verify"
         * preferences.
         */
        private const val LOGIN_TIME = "login_time"
    }
}
