/*
 * Runs a forgot-password screen. The user enters a phone number, plus an ID number when the server
 * asks for one, and requests a reset code. The user then submits the code for verification. Click
 * listeners read the inputs and enqueue Retrofit calls. Each callback dismisses the shared
 * progress dialog and updates the UI. A successful verification hands the inputs to
 * SettingPwdActivity and finishes this screen. The resend countdown is driven by a Handler that
 * reposts message 1 each second. The send time is stored in the "finder" preferences so onResume
 * can pick the countdown back up after a pause.
 */
package com.lorrelix.homeinn.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as ProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FindPwdActivity : BaseActivity() {
    /**
     * Not read here; passed on unchanged as the "from" extra to SettingPwdActivity.
     */
    private var from = ""
    private val countdownHandler = CountdownHandler(this)

    private lateinit var toast: ToastHelper
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var shared: SharedPreferences
    private lateinit var telInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var getCodeBtn: Button
    private lateinit var idInput: EditText

    /**
     * True when the launching intent carries "is_back"; the phone field is then prefilled from its
     * "find_tel" extra.
     */
    private var isBackFrom: Boolean = false
    /**
     * Set only by ResetCodeCallback on result code 1004. It decides whether GetCodeClickListener
     * requires an ID number and whether "find_name" is forwarded after verification.
     */
    private var idLayoutShown = false


    /**
     * Seconds left in the resend countdown. The value -1 means no code was sent by this instance,
     * so onResume shows the first-time label rather than the "get new code" label.
     */
    private var countdown = -1

    /**
     * Both callbacks are built once and reused for every request of their kind.
     */
    private val resetCallback = ResetCodeCallback(this)

    private val verifyCallback = VerifyCodeCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        isBackFrom = intent.hasExtra("is_back")
        from = intent.getStringExtra("from")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_pwd)
        toast = ToastHelper(this)
        progressDialog = ProgressDialog(this)
        userApi = ApiFactory.create(UserAPIService::class.java)
        shared = getSharedPreferences("finder", Context.MODE_PRIVATE)

        telInput = findViewById(R.id.tel_input)
        telInput.addTextChangedListener(TelTextWatcher(this))
        findViewById<ImageButton>(R.id.tel_del_btn).setOnClickListener(TelClearClickListener(this))
        telInput.setOnTouchListener(TelTouchListener(this))
        idInput = findViewById(R.id.id_input)
        idInput.addTextChangedListener(IdTextWatcher(this))
        findViewById<ImageButton>(R.id.id_del_btn).setOnClickListener(IdClearClickListener(this))
        codeInput = findViewById(R.id.code_input)
        codeInput.addTextChangedListener(CodeTextWatcher(this))
        findViewById<ImageButton>(R.id.code_del_btn).setOnClickListener(CodeClearClickListener(this))
        getCodeBtn = findViewById(R.id.get_valid_btn)
        getCodeBtn.setOnClickListener(GetCodeClickListener(this))
        findViewById<Button>(R.id.next_btn).setOnClickListener(NextClickListener(this))

        if (isBackFrom) {
            telInput.setText(intent.getStringExtra("find_tel"))
        }

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        val now = System.currentTimeMillis()
        // Elapsed seconds since the last code was sent. If the key was never written, the default
        // 0 makes the value huge and the else branch runs. Example: a code sent 20 s ago gives s =
        // 20, so the countdown resumes at 60 - 20 = 40. The 59 bound matches the 60-second
        // resend_seconds.
        val s = ((now - shared.getLong(time_key, 0)) / 1000).toInt()
        if (s > 0 && s <= 59) {
            countdown = resend_seconds - s
            countdownHandler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            // With no countdown running, the button text depends on whether a code was already
            // requested in this instance.
            if (countdown == -1) {
                getCodeBtn.setText(R.string.label_get_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 让倒计时在下次进入时不再继续
        shared.edit().putLong(time_key, System.currentTimeMillis() - 60 * 1000).commit()
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Drops pending ticks so the handler stops touching the button while paused. onResume
        // recomputes the remaining time from the stored timestamp instead of relying on countdown.
        countdownHandler.removeMessages(1)
    }


    /**
     * Shows the phone field's clear button only while the field has text. IdTextWatcher and
     * CodeTextWatcher do the same for their own fields.
     */
    class TelTextWatcher(private val activity: FindPwdActivity) : TextWatcher {

        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.tel_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.tel_del_btn).visibility = View.VISIBLE
            }
        }
    }

    class IdTextWatcher(private val activity: FindPwdActivity) : TextWatcher {

        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.VISIBLE
            }
        }
    }

    class CodeTextWatcher(private val activity: FindPwdActivity) : TextWatcher {

        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.code_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.code_del_btn).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles the code-verification reply. Only result_code 0 counts as success.
     */
    class VerifyCodeCallback(private val activity: FindPwdActivity) : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            activity.progressDialog.dismiss()
            activity.toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            activity.progressDialog.dismiss()
            if (response != null && response.isSuccessful) {

                // A null body makes this comparison false, so it is treated like a wrong code and
                // shows the verify-error toast.
                if (response.body()?.result_code == 0) {
                    val intent = Intent(activity, SettingPwdActivity::class.java)
                    // The ID number is forwarded only when the ID input was shown. Otherwise
                    // SettingPwdActivity receives no "find_name" extra.
                    if (activity.idLayoutShown) {
                        intent.putExtra("find_name", activity.idInput.text.toString().trim())
                    }
                    intent.putExtra("find_tel", activity.telInput.text.toString().trim())
                    intent.putExtra("find_code", activity.codeInput.text.toString().trim())
                    intent.putExtra("from", activity.from)
                    intent.putExtra("change_type", SettingPwdActivity.typeResetPwd)
                    activity.startActivity(intent)
                    // Finishing here keeps this screen out of the back stack once verification
                    // succeeds.
                    activity.finish()
                } else {
                    activity.toast.show(R.string.warning_verify_error)
                }

            } else {
                activity.toast.show(R.string.label_api_no_response)
            }
        }

    }

    /**
     * Handles the send-code reply. Every path that does not start a countdown re-enables the
     * button and restores the "get code" label so the user can try again.
     */
    class ResetCodeCallback(private val activity: FindPwdActivity) : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            activity.progressDialog.dismiss()
            activity.toast.show(R.string.label_api_no_response)
            activity.getCodeBtn.isEnabled = true
            activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            activity.progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // Shows the server's message when present, otherwise a built-in confirmation
                    // text.
                    activity.toast.show(response.body()?.result ?: "重置账户密码验证码已发送")
                    activity.startCountdown()
                } else {
                    // Once set, the ID field stays visible and required for later requests on this
                    // screen.
                    if (response.body()?.result_code == 1004) {
                        // 需要填写证件号码，显示证件输入栏
                        activity.idLayoutShown = true
                        activity.findViewById<FrameLayout>(R.id.id_layout).visibility = View.VISIBLE
                    }
                    activity.toast.show(response.body()?.result)
                    activity.getCodeBtn.isEnabled = true
                    activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
                }
            } else {
                activity.toast.show(R.string.label_api_no_response)
                activity.getCodeBtn.isEnabled = true
                activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
            }

        }
    }

    /**
     * Each message 1 either ends the countdown or shows the current value, decrements it and
     * reposts itself one second later. Starting from 60, it shows 60 down to 1 over sixty ticks.
     * The next tick sees 0 and re-enables the button with the "get new code" label.
     */
    class CountdownHandler(private val activity: FindPwdActivity) : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (activity.countdown == 0) {
                    activity.getCodeBtn.isEnabled = true
                    activity.getCodeBtn.text = activity.getString(R.string.label_get_new_code)
                } else {
                    activity.getCodeBtn.isEnabled = false
                    activity.getCodeBtn.text = activity.getString(R.string.valid_wait_format, activity.countdown)
                    val m = Message()
                    m.what = 1
                    activity.countdown--
                    sendMessageDelayed(m, 1000)
                }
            }
        }

    }

    /**
     * Checks only that phone and code are non-empty before sending them for verification. The
     * reply goes to verifyCallback.
     */
    private class NextClickListener(private val activity: FindPwdActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            val account = activity.telInput.text.toString().trim()
            val validCode = activity.codeInput.text.toString().trim()
            if (account == "" || validCode == "") {
                activity.toast.show(R.string.warning_right_input)
            } else {
                activity.progressDialog.show()
                activity.userApi.postValidCode(account, validCode)
                        .enqueue(activity.verifyCallback)
            }
        }

    }

    /**
     * The phone number must have 11 characters and start with "1" (for example "13800000000"),
     * otherwise a warning toast is shown. When the ID field is shown, the ID number must also be
     * non-empty. Both branches send the current ID text, which may be empty.
     */
    private class GetCodeClickListener(private val activity: FindPwdActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val idNum = activity.idInput.text.toString().trim()
            val phoneNum = activity.telInput.text.toString().trim()
            if (activity.idLayoutShown) {
                if (idNum == "" || phoneNum == "" || phoneNum.length != 11 || !phoneNum.startsWith("1")) {
                    activity.toast.show(R.string.warning_right_input)
                } else {
                    activity.progressDialog.show()
                    activity.userApi.getResetCode(phoneNum, idNum)
                            .enqueue(activity.resetCallback)
                }
            } else {
                if (phoneNum == "" || phoneNum.length != 11 || !phoneNum.startsWith("1")) {
                    activity.toast.show(R.string.warning_right_input)
                } else {
                    activity.progressDialog.show()
                    activity.userApi.getResetCode(phoneNum, idNum)
                            .enqueue(activity.resetCallback)
                }
            }
        }
    }

    /**
     * Clearing the text fires IdTextWatcher, which then hides this clear button.
     */
    private class IdClearClickListener(private val activity: FindPwdActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            activity.idInput.setText("")
        }

    }

    /**
     * Clearing the text fires CodeTextWatcher, which hides the code clear button.
     */
    private class CodeClearClickListener(private val activity: FindPwdActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            activity.codeInput.setText("")
        }

    }

    /**
     * Clearing the text fires TelTextWatcher, which hides the phone clear button.
     */
    private class TelClearClickListener(private val activity: FindPwdActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.telInput.setText("")
        }


    }

    /**
     * Reports an analytics event each time the phone field is pressed. It returns false so the
     * EditText still handles the touch normally.
     */
    private class TelTouchListener(private val activity: FindPwdActivity) : View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                MobclickAgent.onEvent(activity, "reg_input_tel")
            }
            return false

        }
    }

    /**
     * Stores the send time before the first tick so that onResume can resume the countdown if the
     * screen is paused and reopened.
     */
    private fun startCountdown() {
        val m = Message()
        shared.edit().putLong(time_key, System.currentTimeMillis()).commit()
        m.what = 1
        countdown = resend_seconds
        countdownHandler.sendMessage(m)
    }

    /**
     * resend_seconds is the countdown length. time_key is the preference key holding the last send
     * time in milliseconds.
     */
    companion object {
        // 倒计时秒数
        private var resend_seconds = 60
        private var time_key = "find_time"
    }

}
