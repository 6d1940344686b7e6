/*
 * Runs a phone-confirmation screen: the user asks for a six-digit code for the stored account
 * phone, then submits it for verification before moving on to change the phone. A code request
 * goes to SendCodeCallback. On success it saves the send time in SharedPreferences and starts a
 * self-repeating Handler countdown that keeps the code button disabled. onResume works out the
 * remaining wait from that saved time, so the countdown carries on when the screen is left and
 * reopened. Verification goes to VerifyCodeCallback, which opens PhoneChangeActivity with request
 * 233; a RESULT_OK from it is passed to this screen's caller and the screen closes.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_phone_confirm.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneConfirmActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    private lateinit var shared: SharedPreferences

    /**
     * Remaining seconds shown on the code button. -1 means no countdown has run in this instance,
     * which onResume uses to choose between the "get code" and "get new code" labels.
     */
    private var countdownSeconds = -1
    private val countdownHandler = CountdownHandler()

    private val sendCodeCallback = SendCodeCallback()
    private val verifyCodeCallback = VerifyCodeCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and activityCreateEndIns closes it at the end of
        // onCreate.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)

        progressDialog = HomeInnProgressDialog(this@PhoneConfirmActivity)
        toast = HomeInnToastDialog(this@PhoneConfirmActivity)
        dataManager = DataManager(this@PhoneConfirmActivity)
        // The service is built with dataManager, and the token for each call is also read from
        // dataManager.
        userApi = ApiFactory.create<UserAPIService>(UserAPIService::class.java, dataManager)
        // Holds only the last code-send time, under phone_confirm_time.
        shared = getSharedPreferences("phone_confirm", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_phone_confirm)

        next_btn.setOnClickListener {
            // Trailing and leading whitespace and control characters are dropped, so " 123456"
            // still counts as six characters.
            val code = code_input.text.toString().trim { it <= ' ' }
            if (code.length == 6) {
                progressDialog.show()
                // The progress dialog stays up until VerifyCodeCallback dismisses it on every
                // outcome.
                userApi.verifyChangeCode(dataManager.getToken(), code).enqueue(verifyCodeCallback)
            } else {
                toast.show(R.string.label_login_need_code)
            }
        }

        //输入6位验证码前禁用
        next_btn.isEnabled = false

        // The code button disabled here is enabled again only by a failure in SendCodeCallback or
        // by the countdown reaching zero.
        code_btn.setOnClickListener {
            val user = dataManager.getUser()
            val tel = user?.phone ?: ""
            // The stored phone must be 11 characters starting with "1"; a missing user gives ""
            // and is rejected.
            if ("" != tel && tel.length == 11 && tel.startsWith("1")) {
                code_btn!!.isEnabled = false
                progressDialog.show()
                val params = HashMap<String, String>()
                params.put("phone", tel)
                userApi.getChangeCode(dataManager.getToken(), "").enqueue(sendCodeCallback)
            } else {
                toast.show(R.string.label_wrong_tel)
            }
        }

        code_input.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    code_del_btn.visibility = View.INVISIBLE
                    code_del_btn.isEnabled = false
                } else {
                    code_del_btn.visibility = View.VISIBLE
                    code_del_btn.isEnabled = true
                }
                // The button enables at six or more characters, but the click handler still needs
                // exactly six after trimming, so longer input shows the need-code toast.
                next_btn.isEnabled = s.length >= 6
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        code_del_btn.setOnClickListener { code_input.setText("") }

        connect_server_layout.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_server))
            intent.putExtra("need_token", true)
            // The URL keeps an unfilled %1$s placeholder and is passed along with the need_token
            // flag.
            intent.putExtra("url_data", "https://app.hotel.example/static/redirect/zhineng_kefu?auth_code=%1\$s")
            startActivity(intent)
        }

        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 233 matches only the PhoneChangeActivity launch in VerifyCodeCallback, so other results
        // are ignored.
        if (requestCode == 233 && resultCode == RESULT_OK) {
            //通知父页面成功的消息
            setResult(RESULT_OK)
            finish()
        }
    }

    private inner class SendCodeCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // A result_code of 0 is the only success. Any other code shows the server's result
                // text and gives back the button that the click disabled.
                if (response.body() != null && response.body()!!.result_code == 0) {
                    toast.show(R.string.warning_get_code_success)
                    // Starts the 60-second countdown and records the send time.
                    loadFestivalProgress()
                } else {
                    toast.show(response.body()?.result)
                    code_btn?.isEnabled = (true)
                    code_btn?.setText(getString(R.string.label_get_code))
                }
            } else {
                toast.show(R.string.label_api_no_response)
                code_btn?.isEnabled = (true)
                code_btn?.setText(getString(R.string.label_get_code))
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            code_btn?.isEnabled = (true)
            code_btn?.setText(getString(R.string.label_get_code))
        }
    }

    private inner class VerifyCodeCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    progressDialog.dismiss()
                    // The block handed to the toast is what opens PhoneChangeActivity, and its
                    // result comes back to onActivityResult as request 233.
                    toast.show(response.body()?.result) {
                        startActivityForResult(Intent(this@PhoneConfirmActivity, PhoneChangeActivity::class.java), 233) }
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Each message 1 shows the current count, decrements it and posts another message 1 a second
     * later. From 60 the button shows 60 down to 1, and on the message where the count is 0 it
     * re-enables with the "get new code" label and stops posting.
     */
    private inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                1 -> if (countdownSeconds == 0) {
                    code_btn.isEnabled = (true)
                    code_btn.text = getString(R.string.label_get_new_code)
                } else {
                    code_btn.isEnabled = (false)
                    code_btn.text = getString(R.string.valid_wait_format, countdownSeconds)
                    val msg2 = Message()
                    msg2.what = 1
                    // The decrement happens after the text is set, so the shown number is the
                    // value before this tick.
                    countdownSeconds--
                    sendMessageDelayed(msg2, 1000)
                }
            }
        }
    }

    // 记录发送时间并开始60秒倒计时
    private fun loadFestivalProgress() {
        val msg = Message()
        // The saved timestamp lets onResume rebuild the countdown after the activity has been
        // paused or recreated.
        shared.edit().putLong("phone_confirm_time", System.currentTimeMillis()).apply()
        msg.what = 1
        countdownSeconds = 60
        countdownHandler.sendMessage(msg)
    }

    /**
     * Only the toast is dismissed here; countdown messages already posted are left in the handler
     * queue.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        val now = System.currentTimeMillis()
        // With no saved time the default 0 makes diff very large, so the else branch enables the
        // button.
        val diff = ((now - shared.getLong("phone_confirm_time", 0)) / 1000).toInt()
        if (diff < 60) {
            // Example: code sent 15 seconds ago gives diff 15, and the countdown resumes at 45.
            countdownSeconds = 60 - diff
            // Clearing pending ticks first keeps a single countdown chain; otherwise two chains
            // would each decrement countdownSeconds every second.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            code_btn.isEnabled = (true)
            // After a finished countdown, countdownSeconds is 0 rather than -1, so the "get new
            // code" label is shown.
            if (countdownSeconds == -1) {
                code_btn.setText(R.string.label_get_code)
            } else {
                code_btn.setText(R.string.label_get_new_code)
            }
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Records the key press for instrumentation, then defers to the normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // Start and stop are reported to the NBS state monitor before the superclass handles them.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    companion object
}
