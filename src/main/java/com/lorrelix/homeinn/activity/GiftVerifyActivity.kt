/*
 * Runs an SMS-style code check before the user moves on to the gift card list: it requests a code
 * when opened and on the resend button, verifies the typed code, and on success opens
 * GiftCardListActivity. Two Retrofit callbacks handle the replies, and timerHandler drives a
 * 60-second resend countdown. The time of the last successful send is kept in the "verify"
 * preferences so that onResume can resume the countdown after a pause.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftVerifyActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var getCodeBtn: Button
    private lateinit var shared: SharedPreferences
    /**
     * Read from the "type" extra; 0 picks the gift-card-receive title and any other value the
     * look-pwd title, and it is sent with both sendCode and verifyCode.
     */
    private var type = 0
    private var orderNo = ""
    /**
     * Seconds left before a resend is allowed; -1 until a countdown is started in this instance.
     */
    private var countdown = -1
    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_giftcard)
        dataManager = DataManager(this)
        getCodeBtn = findViewById(R.id.get_valid_btn)
        (findViewById<View>(R.id.text_tip) as TextView).text = Utils.format(getString(R.string.contact_worker_tip))
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        shared = getSharedPreferences("verify", Context.MODE_PRIVATE)
        type = intent.getIntExtra("type", 0)
        orderNo = intent.getStringExtra("order_no")
        (findViewById<View>(R.id.phone_text) as TextView).text = Utils.maskPhone(3, 8, dataManager.userInfo()?.phone
                ?: "")
        if (type == 0) {
            changeTitle(R.string.title_gift_card_receive)
        } else {
            changeTitle(R.string.title_look_pwd)
        }
        Utils.log("phone=======" + dataManager.userInfo()?.phone)
        findViewById<View>(R.id.text_tip).setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + getString(R.string.label_homeinn_tell))
            startActivity(intent)
        })
        // The STATUS_PROGRESS state set here is switched to STATUS_DONE only by sendCodeCallback,
        // on either a response or a failure.
        showStatus(STATUS_PROGRESS)
        userApi.sendCode(dataManager.userToken(), type).enqueue(sendCodeCallback)
        findViewById<Button>(R.id.yes_btn).setOnClickListener(View.OnClickListener {
            progressDialog.show()
            userApi.verifyCode(dataManager.userToken(), type, (findViewById<View>(R.id.edit_code) as EditText).text.toString()).enqueue(verifyCallback)
        })
        getCodeBtn.setOnClickListener{
            progressDialog.show()
            userApi.sendCode(dataManager.userToken(), type).enqueue(sendCodeCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        // Seconds since the last successful send; the key defaults to 0, so with no stored time
        // this is very large and the else branch runs.
        val remainTime = ((System.currentTimeMillis() - shared.getLong("gift_verify_time", 0)) / 1000).toInt()
        // Resumes a countdown still in progress, e.g. a send 20 s ago gives remainTime 20 and
        // countdown 40.
        if (1 <= remainTime && 59 >= remainTime) {
            countdown = 60 - remainTime
            timerHandler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            if (countdown == -1) {
                getCodeBtn.setText(R.string.label_get_new_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the ticking while paused; onResume recomputes countdown from the stored send time
        // rather than from the old value.
        timerHandler.removeMessages(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stores a time 60 s in the past, so a later onResume computes at least 60 and enables the
        // button instead of resuming a countdown.
        shared.edit().putLong("gift_verify_time", System.currentTimeMillis() - 60000).apply()
        toast.dismiss()
        progressDialog.dismiss()
    }

    // Ticks once per second, showing the remaining wait until a new code can be requested
    private val timerHandler: Handler = object : Handler() {
        // Each tick with countdown above 0 shows it, decrements it and schedules the next tick 1 s
        // later; at 0 the button is enabled again. Starting from 60, the texts 60 down to 1 show
        // over 60 ticks, and the 61st enables the button.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_new_code)
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = getString(R.string.valid_wait_format, countdown)
                    val message = Message()
                    message.what = 1
                    countdown--
                    sendMessageDelayed(message, 1000)
                }
            }
        }
    }

    private fun loadFestivalProgress() {
        val message = Message()
        // Records the send time so onResume can tell how much of the 60 s wait remains.
        shared.edit().putLong("gift_verify_time", System.currentTimeMillis()).apply()
        message.what = 1
        countdown = 60
        timerHandler.sendMessage(message)
    }

    private val sendCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // result_code 0 means the code was sent, so the countdown starts; any other code
                // only shows the server's result text, and the button stays as it was.
                if (response.body()!!.result_code == 0) {
                    loadFestivalProgress()
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(response!!.body()?.result)
                // Re-enables the resend button after an unsuccessful HTTP response so the user can
                // try again.
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_new_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showStatus(STATUS_DONE)
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_new_code)
        }
    }
    private val verifyCallback  = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // A verified code opens the gift card list with the same order number and type,
                // then finishes, so Back does not return here.
                if (response.body()!!.result_code == 0) {
                    startActivity(Intent(this@GiftVerifyActivity, GiftCardListActivity::class.java)
                            .putExtra("order_no", orderNo)
                            .putExtra("type", type))
                    finish()
                } else {
                    // A wrong code keeps the screen open and shows the server's result text, so
                    // the user can retype it or request a new code.
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(response!!.body()?.result)
            }
        }


    }
}
