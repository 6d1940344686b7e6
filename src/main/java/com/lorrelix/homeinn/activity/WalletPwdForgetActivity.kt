/*
 * Runs the forgotten-wallet-password flow: the user enters an ID and phone number to request a
 * verification code, submits the code for checking, and then moves on to the reset screen. The
 * "get code" button calls getWalletPwdCode, and GetCodeCallback handles the reply. A successful
 * reply stores the request time in the "wallet" preferences and starts CountdownHandler, which
 * keeps the button disabled for 60 seconds. onResume works out the remaining cooldown from that
 * stored time. Submitting the code calls validWalletPwdCode, and ValidateCodeCallback then opens
 * WalletPasswordResetActivity; onActivityResult passes an OK result back to this screen's caller.
 */
package com.lorrelix.homeinn.activity

import android.annotation.SuppressLint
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
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_wallet_pwd_rest.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPwdForgetActivity : BaseActivity() {
    /**
     * Built in onCreate with the no-argument Handler constructor, so it ticks on the main looper
     * and may touch views directly.
     */
    private lateinit var countdownHandler: CountdownHandler
    /**
     * Each callback is created once and reused for every request of its kind.
     */
    private lateinit var getCodeCallback: GetCodeCallback
    private lateinit var validateCodeCallback: ValidateCodeCallback

    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    /**
     * -1 means no code has been requested in this activity instance, and onResume uses that to
     * choose "get code" over "get new code". A positive value is the number of seconds left, and 0
     * means the countdown has ended.
     */
    private var countdownSeconds = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_pwd_rest)
        countdownHandler = CountdownHandler()
        getCodeCallback = GetCodeCallback()
        validateCodeCallback = ValidateCodeCallback()

        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)
        toast = HomeInnToastDialog(this)

        // The "wallet_pwd_time" timestamp is stored here, so the cooldown still applies after
        // leaving and reopening the screen.
        sharedPrefs = getSharedPreferences("wallet", Context.MODE_PRIVATE)


        ctf_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The clear button shows only while the field has text; the phone and code watchers
            // below follow the same pattern.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    ctf_del_btn.visibility = View.GONE
                } else {
                    ctf_del_btn.visibility = View.VISIBLE
                }
            }
        })

        ctf_del_btn.setOnClickListener { ctf_input.setText("") }

        phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    phone_del_btn.visibility = View.GONE
                } else {
                    phone_del_btn.visibility = View.VISIBLE
                }
            }
        })

        phone_del_btn.setOnClickListener { phone_input.setText("") }

        code_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    next_btn.isEnabled = false
                    code_del_btn.visibility = View.GONE
                } else {
                    next_btn.isEnabled = true
                    code_del_btn.visibility = View.VISIBLE
                }
            }
        })

        code_del_btn.setOnClickListener { code_input.setText("") }

        // Checks the ID first and the phone second, and sends a request only when both pass. For
        // example, "1380013800" has 10 characters and is rejected, while "13800138000" passes.
        get_valid_btn.setOnClickListener {
            val ctf = ctf_input.text.toString().trim()
            val tel = phone_input.text.toString().trim()
            if (!Utils.isValidCtf(ctf)) {
                toast.show(R.string.label_wrong_ctf)
                return@setOnClickListener
            }
            if (tel.length != 11 || !tel.startsWith("1", true)) {
                toast.show(R.string.label_wrong_tel)
                return@setOnClickListener
            }
            progressDialog.show()
            userApi.getWalletPwdCode(dataManager.token, ctf, tel)
                    .enqueue(getCodeCallback)
        }

        // the hotline number inside the tip text is highlighted and dials on tap
        tip_text.movementMethod = LinkMovementMethod.getInstance()
        val spannable = SpannableString(getString(R.string.label_wallet_pwd_reset_tip))
        // The span covers characters 26 to 35 of the tip, since the end index is exclusive.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled. ACTION_DIAL opens the
        // dialer with the number filled in but does not place the call.
        spannable.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.RED
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View?) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")))
            }

        }, 26, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tip_text.text = spannable
        next_btn.isEnabled = false
        next_btn.setOnClickListener {
            val code = code_input.text.toString().trim()
            // The input is trimmed, so a code of "  " leaves the button enabled by the watcher but
            // still ends up here.
            if (code.isEmpty()) {
                toast.show(R.string.label_login_need_code)
                return@setOnClickListener
            }
            progressDialog.show()
            userApi.validWalletPwdCode(dataManager.token, code)
                    .enqueue(validateCodeCallback)
        }
    }


    /**
     * Example: if the last request was 45.7 s ago, integer division gives 45, so the countdown
     * resumes at 15. With no stored time, lastTime is 0, duration is very large, and the button is
     * enabled.
     */
    override fun onResume() {
        super.onResume()
        val current = System.currentTimeMillis()
        val lastTime = sharedPrefs.getLong("wallet_pwd_time", 0)
        val duration = ((current - lastTime) / 1000).toInt()
        // a code may be requested again only 60 seconds after the last request
        if (duration < 60) {
            countdownSeconds = 60 - duration
            // Removing pending ticks first stops an earlier chain from running alongside the new
            // one, which would count down twice per second.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            get_valid_btn.isEnabled = true
            if (countdownSeconds == -1) {
                get_valid_btn.setText(R.string.label_get_code)
            } else {
                get_valid_btn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the reset screen closes this screen with OK. Any other result
        // leaves the user here.
        if (requestCode == REQ_UPDATE_PWD && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The timestamp is saved before the first tick so that onResume can restore the cooldown. The
     * first message is sent at once, so 60 appears immediately.
     */
    private fun startCountdown() {
        val message = Message()
        sharedPrefs.edit().putLong("wallet_pwd_time", System.currentTimeMillis()).apply()
        message.what = 1
        countdownSeconds = 60
        countdownHandler.sendMessage(message)
    }

    @SuppressLint("HandlerLeak")
    private inner class CountdownHandler : Handler() {
        /**
         * Each tick shows the current value, decrements it and schedules the next tick after 1000
         * ms. At 0 it re-enables the button and stops the chain. Example: starting from 3, the
         * button shows 3, 2 and 1, then becomes enabled on the fourth tick.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    if (countdownSeconds == 0) {
                        get_valid_btn.isEnabled = true
                        get_valid_btn.text = getString(R.string.label_get_new_code)
                        return
                    } else {
                        get_valid_btn.isEnabled = false
                        get_valid_btn.text = getString(R.string.valid_wait_format, countdownSeconds)
                        val message = Message()
                        message.what = 1
                        countdownSeconds--
                        sendMessageDelayed(message, 1000)
                    }
                }
            }
        }
    }

    /**
     * Only an HTTP success with result_code 0 starts the countdown. A network failure, an HTTP
     * error or a nonzero result_code re-enables the button with its initial label.
     */
    private inner class GetCodeCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            get_valid_btn?.isEnabled = true
            get_valid_btn?.text = getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The server's result text is shown both on success and on a rejected request.
                    toast.show(response.body()?.result)
                    startCountdown()
                } else {
                    toast.show(response.body()?.result)
                    get_valid_btn?.isEnabled = true
                    get_valid_btn?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                get_valid_btn?.isEnabled = true
                get_valid_btn?.text = getString(R.string.label_get_code)
            }
        }
    }

    /**
     * A failure here only dismisses the progress dialog and shows a toast; the user can edit the
     * code and submit again.
     */
    private inner class ValidateCodeCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The reset screen is opened from the lambda passed to toast.show. The ID and
                    // code are read from the fields at the time the lambda runs.
                    toast.show(response.body()?.result) {

                        val ctf = ctf_input.text.toString().trim()
                        val code = code_input.text.toString().trim()

                        Intent(this@WalletPwdForgetActivity, WalletPasswordResetActivity::class.java).let {
                            // The ID and the validated code travel with type 1 under the keys
                            // "ctf_id" and "change_code".
                            it.putExtra("type", 1)
                            it.putExtra("ctf_id", ctf)
                            it.putExtra("change_code", code)
                            startActivityForResult(it, REQ_UPDATE_PWD)
                        }

                    }

                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    companion object {
        /**
         * Identifies the reset screen's result in onActivityResult.
         */
        private const val REQ_UPDATE_PWD = 0x202
    }
}
