/*
 * Reads an activation code of 6 or 8 characters, splits it into a 6-character prefix and an
 * optional 2-character suffix, and posts both with the stored token through the user API. The
 * asynchronous call is kept in a field so that onDestroy can cancel it. When a response arrives,
 * the shared callback turns the progress status off. A result_code of 0 either shows a success
 * toast or opens a dialog whose yes button opens a web view with the returned URL. Other outcomes
 * become toasts.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Activation
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationInputActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var actDialog: HomeInnAlertDialog

    private var code: String? = null
    private var codePrefix: String = ""
    private var codeSuffix: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_input)

        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this), true)
        toast = HomeInnToastDialog(this)

        findViewById<Button>(R.id.code_btn).setOnClickListener {
            code = findViewById<EditText>(R.id.code_input).text.toString().trim()
            // Accepted codes have 6 characters, or 8 where the last 2 form a suffix
            if (code!!.length != 8 && code!!.length != 6) {
                toast.show(R.string.warning_right_input)
                code = ""
                findViewById<EditText>(R.id.code_input).setText("")
                return@setOnClickListener
            }
            // A 6-character code is all prefix with an empty suffix, and "ABC123XY" splits into
            // prefix "ABC123" and suffix "XY".
            if (code!!.length == 6) {
                codePrefix = code!!.substring(0, 6)
                codeSuffix = ""
            } else {
                codePrefix = code!!.substring(0, 6)
                codeSuffix = code!!.substring(6, 8)
            }
            // Progress starts before the request is queued, and both callback methods switch the
            // status back to done.
            showStatus(STATUS_PROGRESS)
            // Each click replaces the stored call, so onDestroy can only cancel the most recent
            // request.
            activationCall = userApi.postActivation(Utils.getPubPar(Utils.getCode(this@ActivationInputActivity)), codeSuffix, codePrefix, DataManager(this@ActivationInputActivity).getToken(), "android")
            activationCall?.enqueue(activationCallback)
            // The input is cleared straight away because the request already holds its own prefix
            // and suffix values.
            code = ""
            findViewById<EditText>(R.id.code_input).setText("")
        }
        findViewById<EditText>(R.id.code_input).setOnTouchListener(NoOpTouchListener)

        // The cancel button refers to actDialog only inside its click lambda, which runs after
        // this assignment, so the lateinit field is set by then.
        actDialog = HomeInnAlertDialog(this)
                .setFirstButton(R.string.label_cancel, View.OnClickListener { actDialog.dismiss() })
                .cancelable(false)

        showStatus(STATUS_DONE)
    }

    override fun onDestroy() {
        super.onDestroy()
        activationCall?.cancel()
        toast.dismiss()
    }

    private var activationCall: Call<ApiResponse<Activation>>? = null

    private val activationCallback = object : Callback<ApiResponse<Activation>> {
        override fun onResponse(call: Call<ApiResponse<Activation>>?, response: Response<ApiResponse<Activation>>?) {
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // A result_code of 0 means the activation succeeded, and the optional URL decides
                // what the user sees.
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    // With no URL, a toast is enough, so no dialog is needed.
                    if (data?.android_url.isNullOrEmpty()) {
                        toast.show(R.string.label_activation_success)
                    } else {
                        // The yes button is set again on every response so that it opens the URL
                        // from this response, and null content becomes an empty message.
                        actDialog.setContent(data?.content?: "").setSecondButton(R.string.label_yes, View.OnClickListener {
                            val intent = Intent(this@ActivationInputActivity, WebViewActivity::class.java)
                            intent.putExtra("web_title", getString(R.string.title_event_detail))
                            intent.putExtra("url_data", data?.android_url?: "")
                            intent.putExtra("need_token", true)
                            startActivity(intent)
                            actDialog.dismiss()
                        })
                        actDialog.show()
                    }
                } else if (response.body()?.result_code == 1) {
                    toast.show(R.string.label_activation_over)
                } else if (!response.body()?.result.isNullOrEmpty()) {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Activation>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }

    }
}
