/*
 * Lets the user confirm an Alipay credit check for a named person and shows the server's verdict
 * on the same screen. `onCreate` reads the `code`, `name` and `price` extras, shows the name and
 * the code through `Utils.shadeString`, and enables the check button only when a code exists. The
 * button posts the request through `OrderAPIService`. `callback` then swaps the form layout for
 * the result layout and records `resultOk`. That flag decides what `btn_done` and `onBackPressed`
 * do, and whether the caller receives `RESULT_OK`.
 */
package com.lorrelix.homeinn.alicredit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_ali_valid.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliCreditValidActivity : BaseActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var orderApi: OrderAPIService
    private lateinit var toast: HomeInnToastDialog

    /**
     * Null or empty `code` keeps the check button disabled and shows a prompt to complete user
     * data.
     */
    private var code: String? = null
    private var name: String? = null
    /**
     * Set only from a server reply whose `result_code` is 0; otherwise it stays false.
     */
    private var resultOk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ali_valid)
        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        code = intent.getStringExtra("code")
        name = intent.getStringExtra("name")
        changeTitle(R.string.title_ali_valid)
        valid_content_layout.visibility = View.VISIBLE
        valid_result_layout.visibility = View.GONE
        showStatus(STATUS_DONE)

        btn_done.setOnClickListener {
            // After a success this leaves the screen with `RESULT_OK`. After a failure it restores
            // the form so the user can try again.
            if (resultOk) {
                onBackPressed()
            } else {
                valid_content_layout.visibility = View.VISIBLE
                valid_result_layout.visibility = View.GONE
                showStatus(STATUS_DONE)
                changeTitle(R.string.title_ali_valid)
            }
        }
        valid_name_text.text = name
        val c = code
        val s: String
        if (c == null || c == "") {
            s = getString(R.string.label_complete_user_code)
            valid_btn.isEnabled = false
        } else {
            // Fixed arguments 3 and 15 are passed with the code; only the result is shown, never
            // the raw code.
            s = Utils.shadeString(3, 15, c)
            valid_code_text.setOnClickListener(null)
            valid_btn.isEnabled = true
        }
        valid_code_text.text = s

        valid_btn.setOnClickListener {
            val certCode = code
            // Repeats the empty check because `code` is a mutable field. The request itself
            // carries the name, the `price` extra (0 if absent), the stored token and a fixed
            // platform string.
            if (certCode != null && certCode != "") {
                showStatus(STATUS_PROGRESS)
                orderApi.postValidAli(name, intent.getIntExtra("price", 0), dataManager.getToken(), "android")
                        .enqueue(callback)
            }
        }
    }

    /**
     * Initialized with the activity object, before `onCreate`, so the same instance serves every
     * request.
     */
    private val callback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            if (response?.isSuccessful == true) {
                valid_content_layout.visibility = View.GONE
                valid_result_layout.visibility = View.VISIBLE
                // A successful HTTP reply with a nonzero `result_code`, or with no body, counts as
                // a failed check. The server's `result` text is then shown.
                resultOk = response.body()?.result_code == 0
                (findViewById<TextView>(R.id.valid_result_text)).text = if (resultOk) getString(R.string.label_credit_valid_success) else response.body()?.result
                changeTitle(if (resultOk) R.string.label_credit_valid_suc else R.string.label_credit_valid_fail)
                (findViewById<ImageView>(R.id.valid_result_icon)).setImageResource(if (resultOk) R.drawable.ic_success_100dp else R.drawable.failed_icon)
                (findViewById<Button>(R.id.btn_done)).text = if (resultOk) getString(R.string.label_yes) else getString(R.string.label_back)
            } else {
                // An HTTP error status leaves the form visible and only shows a toast, just like a
                // network failure.
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Does not call the superclass. Both paths finish the activity, but only a successful check
     * reports `RESULT_OK`.
     */
    override fun onBackPressed() {
        if (resultOk) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            finish()
        }
    }
}
