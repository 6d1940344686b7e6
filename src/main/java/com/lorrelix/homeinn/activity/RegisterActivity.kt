/*
 * Runs the first sign-up step: a phone number is checked locally, then sent through two chained
 * requests. The next button hides the form and shows loading, then asks the server whether the
 * phone is acceptable; only a zero result_code makes SignupCallback request a sign-up code.
 * ValidateCallback, on a zero code, shows the server's message and then opens the validation
 * screen with the phone and the original source. Every failure path ends loading, shows the form
 * again and reports a message. The top right button switches to login instead.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    /**
     * Taken from the "from" extra and passed on to RegisterValidActivity so the next step knows
     * where sign-up started.
     */
    private var source: String = ""
    private lateinit var phoneInput: EditText
    private lateinit var userService: UserAPIService
    private lateinit var dialog: ToastHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = intent.getStringExtra("from")
        userService = ApiFactory.create(UserAPIService::class.java)
        dialog = ToastHelper(this)
        setContentView(R.layout.activity_regist)
        phoneInput = findViewById(R.id.tel_input)

        (findViewById<View>(R.id.right_btn) as TextView).setOnClickListener {
            // finish() removes this screen, so pressing back from login does not return here.
            startActivity(Intent(this, LoginActivity::class.java).putExtra("back_type", true))
            finish()
        }
        // The form starts visible; from here on, loading and the form are switched together.
        setLoading(STATE_DEFAULT)
        (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.next_btn) as Button).setOnClickListener {
            MobclickAgent.onEvent(this, "register_get_code_click")
            // Trims every character up to and including space, control characters too: "
            // 13812345678\n" becomes "13812345678".
            val phone = phoneInput.text.toString().trim { it <= ' ' }
            if (phone != "") {
                // Only length and first character are checked: "13812345678" passes, "23812345678"
                // and "1381234567" show the wrong-number warning.
                if (phone.length == 11 && phone.startsWith("1")) {
                    setLoading(STATE_LOADING)
                    (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.GONE
                    // The form stays hidden until one of the callbacks makes it visible again.
                    userService.getPhoneCheck(phone).enqueue(signupCallback)
                } else dialog.show(R.string.warning_wrong_tel)
            } else dialog.show(R.string.warning_need_phone)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Property initializers run at construction, before onCreate, so these single instances exist
     * by the first click and are reused on later clicks.
     */
    private val signupCallback = SignupCallback()
    private val validateCallback = ValidateCallback()

    /**
     * First request of the chain; loading stays on through the follow-up call, and only the
     * callbacks' error paths or ValidateCallback end it.
     */
    private inner class SignupCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            if (response == null || !response.isSuccessful) {
                setLoading(STATE_FINISHED)
                (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
                dialog.show(R.string.label_api_no_response)
            } else if (response.body()?.result_code != 0) {
                setLoading(STATE_FINISHED)
                (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
                dialog.show(response.body()?.result)
            } else userService.getSignUpCode(phoneInput.text.toString().trim { it <= ' ' }).enqueue(validateCallback)
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            t.toString()
            setLoading(STATE_FINISHED)
            (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            dialog.show(R.string.label_api_no_response)
        }
    }

    private inner class ValidateCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            // Loading ends and the form returns before the outcome is checked, so every branch
            // below leaves the form visible.
            setLoading(STATE_FINISHED)
            (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // Navigation is passed to dialog.show so it runs from the dialog after the
                    // message; this activity is not finished, so back from validation returns
                    // here.
                    dialog.show(response.body()?.result) {
                        startActivity(Intent(this@RegisterActivity, RegisterValidActivity::class.java)
                            .putExtra("phone", phoneInput.text.toString().trim { it <= ' ' })
                            .putExtra("from", source))
                    }
                } else {
                    dialog.show(response.body()?.result)
                }
            } else {
                dialog.show(R.string.label_api_no_response)
            }
        }

        /**
         * Network errors get the same no-response message as unsuccessful HTTP responses.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            t.toString()
            setLoading(STATE_FINISHED)
            (findViewById<View>(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            dialog.show(R.string.label_api_no_response)
        }
    }
}
