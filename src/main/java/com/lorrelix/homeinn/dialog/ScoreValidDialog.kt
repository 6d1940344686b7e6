/*
 * Shows a verification-code dialog for the user's phone number and hands an entered, non-blank
 * code to the book callback. The get-code button sends a request through the service that
 * initContent supplies; if initContent was not called, the button only disables itself and nothing
 * is sent. A successful reply starts a countdown of WAIT_TIME seconds. The handler drives the
 * countdown by re-posting message 1 every second. The send time is stored in the "submit"
 * preferences, which lets onStart resume a countdown started less than 60 seconds ago. onStop
 * cancels the ticks.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScoreValidDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, theme) {
    private var validView: View
    private val manager: DataManager = DataManager(mContext)
    private lateinit var getCodeBtn: TextView
    private var orderApi: OrderAPIService? = null
    private var progressDialog: HomeInnProgressDialog? = null
    private var toast: HomeInnToastDialog? = null
    private var shared: SharedPreferences
    private var deltaTime = -1
    /**
     * This callback receives the trimmed code, and book() replaces it.
     */
    private var book: (code: String) -> Unit = {}

    companion object {
        private var WAIT_TIME = 60 //秒
        private var VALID_PREFERENCE = "valid_time"
    }

    init {
        validView = inflater.inflate(R.layout.dialog_score_valid, null, false)
        setContentViews(validView)
        shared = context.getSharedPreferences("submit", Context.MODE_PRIVATE)
        validView.findViewById<View>(R.id.valid_back).setOnClickListener { dismiss() }
        val tellView = validView.findViewById<TextView>(R.id.valid_tell)
        val user = manager.getUserInfo()
        tellView.text = user?.phone ?: ""
        validView.findViewById<View>(R.id.valid_book).setOnClickListener {
            val contentView = validView.findViewById<TextView>(R.id.valid_code)
            // The trim removes spaces and control characters from both ends.
            val text = contentView.text.toString().trim { it <= ' ' }
            if (text.isBlank()) {
                toast?.show(R.string.label_need_verify_code)
            } else {
                book(text)
            }
        }
        getCodeBtn = validView.findViewById(R.id.valid_get_code)
        getCodeBtn.setOnClickListener {
            progressDialog?.show()
            getCodeBtn.isEnabled = false
            getCodeBtn.setText(R.string.label_sending_code)
            orderApi?.getSendScoreCode(manager.getMemberId(), "android")?.apply {
                enqueue(codeCallback)
            }
        }
    }

    /**
     * The builder methods return the dialog itself, so calls can be chained.
     */
    fun book(lis: (code: String) -> Unit = {}) = also { book = lis }

    fun setContent(content: Spanned) = also {
        validView.findViewById<TextView>(R.id.valid_message).text = content
    }

    fun initContent(toasts: HomeInnToastDialog, progress: HomeInnProgressDialog, api: OrderAPIService) = also {
        toast = toasts
        progressDialog = progress
        orderApi = api
    }

    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The first tick after startWait shows 60 and then decrements. The display runs from
            // 60 down to 1, and the tick that finds 0 re-enables the button.
            if (msg.what == 1) {
                if (deltaTime == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = mContext.getString(R.string.label_get_new_code)
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = mContext.getString(R.string.valid_wait_format, deltaTime)
                    sendMessageDelayed(Message().apply { what = 1 }, 1000)
                    deltaTime--
                }
            }
        }
    }

    private val codeCallback = object : Callback<ApiResponse<Any>> {
        // A network failure restores the original label so the user can retry.
        override fun onFailure(call: Call<ApiResponse<Any>?>?, t: Throwable?) {
            progressDialog?.dismiss()
            toast?.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = mContext.getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>?>?, response: Response<ApiResponse<Any>?>?) {
            progressDialog?.dismiss()
            if (response?.isSuccessful == true) {
                val br = response.body()
                // A null body falls into the failure branch, just like a nonzero code.
                if (br?.result_code == 0) {
                    toast?.show(R.string.warning_get_code_success)
                    startWait()
                } else {
                    toast?.show(R.string.warning_get_code_failed)
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = mContext.getString(R.string.label_get_code)
                }
            } else {
                toast?.show(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = mContext.getString(R.string.label_get_code)
            }
        }
    }

    private fun startWait() {
        val message = Message()
        // The send time is saved first so a reopened dialog can compute the remaining wait.
        shared.edit().putLong(VALID_PREFERENCE, System.currentTimeMillis()).apply()
        message.what = 1
        deltaTime = WAIT_TIME
        handler.sendMessage(message)
    }

    override fun onStart() {
        super.onStart()
        // This local shadows the field. If no time was stored, the default 0 gives a huge elapsed
        // value that falls outside 1..59. For example, 10 seconds elapsed resumes the countdown at
        // 50.
        val deltaTime = ((System.currentTimeMillis() - shared.getLong(VALID_PREFERENCE, 0)) / 1000).toInt()
        if (deltaTime in 1..59) {
            this.deltaTime = WAIT_TIME - deltaTime
            handler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            // The field is still -1 only if no countdown ran in this instance. Any earlier run
            // switches the label to "get new code".
            if (this.deltaTime == -1) {
                getCodeBtn.setText(R.string.label_get_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeMessages(1)
        // The stored time is set to 60 s in the past, so a later onStart computes at least 60 and
        // does not resume the countdown.
        val miniTime = System.currentTimeMillis() - 60 * 1000
        shared.edit().putLong(VALID_PREFERENCE, miniTime).apply()
    }
}
