/*
 * Second registration step: it shows the phone number passed in the launching intent, collects a
 * verification code, and posts both to the server. While the request is in flight, the page shows
 * its loading state and hides the form. The callback restores both before acting on the reply.
 * When the reply carries result_code 0, it opens SettingPwdActivity with the phone, code, origin
 * and register type, then finishes itself. Analytics sessions are opened and closed in onResume
 * and onPause.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterValidActivity : BaseActivity() {

    private var phone: String? = null
    /**
     * Falls back to an empty string when the intent has no "from" extra, so it is never null when
     * forwarded on success.
     */
    private var from = ""
    private lateinit var toast: ToastHelper
    private lateinit var userApi: UserAPIService

    private val validCallback = ValidCodeCallback()
    /**
     * Kept so that onDestroy can cancel a request that is still pending; it is replaced on each
     * tap of the next button.
     */
    private var validCall: Call<ApiResponse<Any>>? = null

    private lateinit var codeInput: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastHelper(this)
        userApi = ApiFactory.create(UserAPIService::class.java)
        phone = intent.getStringExtra("phone")
        from = intent.getStringExtra("from") ?: ""
        setContentView(R.layout.activity_regist_valid)
        findViewById<TextView>(R.id.change_btn).setOnClickListener { onBackPressed() }
        showPage(BaseActivity.STATE_INIT)
        val main = findViewById<LinearLayout>(R.id.main_content)
        main.visibility = View.VISIBLE
        codeInput = findViewById<EditText>(R.id.code_input)
        // Returning false leaves the touch unconsumed, so the field still takes focus and opens
        // the keyboard after the analytics event is logged.
        codeInput.setOnTouchListener { _, _ ->
            MobclickAgent.onEvent(this@RegisterValidActivity, "register_code_input")
            false
        }
        codeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The clear button is visible only while the field has text, for example hidden again
            // once the clear button empties it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageButton>(R.id.code_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.code_del_btn).visibility = View.VISIBLE
                }

            }

        })
        findViewById<ImageButton>(R.id.code_del_btn).setOnClickListener {
            codeInput.setText("")
        }
        findViewById<TextView>(R.id.tel_text).text = getString(R.string.register_phone_format, phone)
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            // The trim drops every character up to and including the space, so input of only
            // spaces or control characters counts as empty and shows the warning toast.
            if (codeInput.text.toString().trim { it <= ' ' } != "") {
                showPage(BaseActivity.loadingState())
                findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                // Throws if the activity was started without a "phone" extra.
                validCall = userApi.postValidCode(phone!!, codeInput.text.toString().trim { it <= ' ' })
                validCall?.enqueue(validCallback)
            } else {
                toast.show(R.string.warning_not_complete_input)
            }
        }
    }

    private inner class ValidCodeCallback : Callback<ApiResponse<Any>> {
        /**
         * Restores the page before branching, so every outcome, success or error, leaves the form
         * visible again.
         */
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showPage(BaseActivity.normalState())
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                // A missing body yields a null code, which is not 0, so it falls into the
                // server-message branch.
                if (response.body()?.result_code == 0) {
                    val i = Intent(this@RegisterValidActivity, SettingPwdActivity::class.java)
                    i.putExtra("reg_tel", phone)
                    i.putExtra("reg_code", codeInput.text.toString().trim { it <= ' ' })
                    i.putExtra("from", from)
                    i.putExtra("change_type", SettingPwdActivity.typeRegister)
                    startActivity(i)
                    finish()
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            // A cancel from onDestroy also arrives here; returning early keeps it from touching
            // the views of a destroyed activity or showing an error toast.
            if (call?.isCanceled == true) return
            showPage(BaseActivity.normalState())
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            toast.show(R.string.label_api_no_response)
        }

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Aborts any pending code check so its callback does not run against this finished screen.
        validCall?.cancel()
        toast.dismiss()
    }
}
