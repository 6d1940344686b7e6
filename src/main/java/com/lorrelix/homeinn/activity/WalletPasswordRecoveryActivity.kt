/*
 * Drives recovery of a wallet payment password in two server steps. The user enters an ID number
 * and requests an SMS code for the phone in the stored user info, then submits that code for
 * validation. A successful send stores its time in the "wallet" preferences and starts a
 * once-per-second Handler countdown that keeps the request button disabled. onResume rebuilds that
 * countdown from the stored time, so it survives leaving and re-creating the screen. A successful
 * validation opens WalletPasswordResetActivity with the ID and code, and that screen's OK result
 * is passed back to this screen's caller.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_wallet_pay_password_recovery.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPasswordRecoveryActivity : BaseActivity() {

    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var shared: SharedPreferences
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    /**
     * -1 means this instance has not requested a code yet; onResume uses that to choose between
     * the first-request and resend labels. Any other value is the number of seconds the button
     * will show next.
     */
    private var countdownSeconds: Int = -1
    /**
     * Created with the activity, so this Handler is bound to the main thread's looper and its
     * ticks can update views.
     */
    private var countdownHandler: CountdownHandler = CountdownHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_pay_password_recovery)
        dataManager = DataManager(this@WalletPasswordRecoveryActivity)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        progressDialog = HomeInnProgressDialog(this@WalletPasswordRecoveryActivity)
        progressDialog.cancelable(true)
        toast = HomeInnToastDialog(this@WalletPasswordRecoveryActivity)
        // Private store shared by every instance of this screen; it holds the last send time under
        // "wallet_pwd_time".
        shared = getSharedPreferences("wallet", Context.MODE_PRIVATE)

        ctf_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit clears the previous error, so a stale message never outlives the input
                // it referred to.
                txt_error_message.text = ""
                if (s.isEmpty()) {
                    ctf_del_btn.visibility = View.GONE
                } else {
                    ctf_del_btn.visibility = View.VISIBLE
                }
            }
        })

        ctf_del_btn.setOnClickListener {
            ctf_input.setText("")
        }

        code_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                txt_error_message.text = ""
                if (s.isEmpty()) {
                    // Next stays disabled while the code field is empty; its click handler still
                    // rechecks both fields because the ID may have changed since.
                    next_btn.isEnabled = false
                    code_del_btn.visibility = View.GONE
                } else {
                    next_btn.isEnabled = true
                    code_del_btn.visibility = View.VISIBLE
                }
            }
        })

        code_del_btn.setOnClickListener {
            code_input.setText("")
        }

        // Read once; both the send request and the tip text use this stored phone, never anything
        // the user types.
        val userInfo = dataManager.getUserInfo()

        get_valid_btn.setOnClickListener {
            val ctfId = ctf_input.text.toString().trim()
            val phone = userInfo?.phone ?: ""
            if (!Utils.isValidIdCard(ctfId)) {
                txt_error_message.text = getString(R.string.label_wrong_ctf)
                return@setOnClickListener
            }
            // The phone must be 11 characters starting with "1"; a missing user or phone becomes
            // "" and fails here before any request is made.
            if (phone.length != 11 || !phone.startsWith("1", ignoreCase = true)) {
                txt_error_message.text = getString(R.string.label_wrong_tel)
                return@setOnClickListener
            }
            progressDialog.show()
            userApi.getWalletPwdCode(dataManager.getToken(), ctfId, phone)
                    .enqueue(sendCodeCallback)
        }

        // Without LinkMovementMethod the ClickableSpan would be drawn but would never receive
        // clicks.
        tip_text.movementMethod = LinkMovementMethod.getInstance()
        val tip = """
            找回支付密码需验证您注册时所绑定的证件号码，并通过绑定手机号${Utils.mask(userInfo?.phone, 3, 4, "*")}获取验证码，如有疑问请致电 12345678 咨询解决
        """.trimIndent()
        val spannable = SpannableString(tip)
        val part = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.RED
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View?) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                startActivity(Intent("android.intent.action.DIAL", Uri.parse("tel:4001234567")))
            }
        }

        // The searched text is a literal inside tip, so indexOf finds it; the span end adds its
        // 8-character length.
        val start = tip.indexOf("12345678")
        spannable.setSpan(part, start, start + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        tip_text.text = spannable

        next_btn.isEnabled = false
        next_btn.setOnClickListener {

            val ctfId = ctf_input.text.toString().trim()
            if (!Utils.isValidIdCard(ctfId)) {
                txt_error_message.text = getString(R.string.label_wrong_ctf)
                return@setOnClickListener
            }
            val code = code_input.text.toString().trim()
            if (code.isEmpty()) {
                txt_error_message.text = getString(R.string.label_login_need_code)
                return@setOnClickListener
            }
            progressDialog.show()
            userApi.validWalletPwdCode(dataManager.getToken(), code)
                    .enqueue(validateCodeCallback)
        }
        btn_close.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val currentTime = System.currentTimeMillis()
        // Whole seconds since the last send. With no stored time the default 0 makes this very
        // large and takes the else branch. Example: a send 15 s ago gives 15, so the countdown
        // resumes at 45.
        val counts = ((currentTime - shared.getLong("wallet_pwd_time", 0)) / 1000).toInt()
        if (counts < 60) {
            countdownSeconds = 60 - counts
            // Drops any pending tick first, so a resume doesn't start a second chain that would
            // count down twice per second.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            get_valid_btn.isEnabled = true
            if (countdownSeconds == -1)
                get_valid_btn.setText(R.string.label_get_code)
            else
                get_valid_btn.setText(R.string.label_get_new_code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0x202 is the request code used when starting the reset screen; only its OK result closes
        // this screen and reports success to the caller.
        if (requestCode == 0x202 && resultCode == Activity.RESULT_OK ) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private val sendCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // result_code 0 means the server accepted the request. Otherwise the server's
                // result text is shown and the button is reset to allow another attempt.
                if (response.body()?.result_code == 0) {
                    toast.show(response.body()?.result)
                    loadFestivalProgress()
                } else {
                    txt_error_message.text = response.body()?.result
                    get_valid_btn?.isEnabled = true
                    get_valid_btn?.setText(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                get_valid_btn?.isEnabled = true
                get_valid_btn?.setText(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            get_valid_btn?.isEnabled = true
            get_valid_btn?.setText(R.string.label_get_code)
        }
    }

    private val validateCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The fields are read when the response arrives, so edits made while the
                    // request was pending are what gets passed on.
                    val ctfId = ctf_input.text.toString().trim()
                    val code = code_input.text.toString().trim()

                    val intent = Intent(this@WalletPasswordRecoveryActivity,
                            WalletPasswordResetActivity::class.java)
                    intent.putExtra("ctf_id", ctfId)
                    intent.putExtra("change_code", code)
                    startActivityForResult(intent, 0x202)
                } else {
                    txt_error_message.text = response.body()?.result
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    // Stores the send time and starts the 60-second resend countdown.
    private fun loadFestivalProgress() {
        val message = Message()
        shared.edit().putLong("wallet_pwd_time", System.currentTimeMillis()).apply()
        message.what = 1
        // Starting at 60, the button shows 60 down to 1 once a second and is re-enabled on the
        // tick after 1, about 60 seconds later.
        countdownSeconds = 60
        countdownHandler.sendMessage(message)
    }

    // Updates the code button once per second until the countdown reaches zero.
    inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                // At 0 the chain stops, because this branch posts no further message.
                if (countdownSeconds == 0) {
                    get_valid_btn.isEnabled = true
                    get_valid_btn.setText(getString(R.string.label_get_new_code))
                } else {
                    get_valid_btn.isEnabled = false
                    get_valid_btn.text = getString(R.string.valid_wait_format, countdownSeconds)
                    val message = Message()
                    message.what = 1
                    // Decremented after the value is displayed, so the next tick one second later
                    // shows one less.
                    countdownSeconds--
                    sendMessageDelayed(message, 1000)
                }
            }
        }
    }

    companion object

}
