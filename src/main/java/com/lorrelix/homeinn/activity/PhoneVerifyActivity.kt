/*
 * Asks the user to re-enter a password of at least six characters and sends it to the user API for
 * verification, as a step before the confirmation screen. The submit button is enabled only while
 * the field holds six or more characters. A click enqueues an asynchronous call, and on any
 * non-cancelled result the callback dismisses the progress dialog and shows a toast. On success,
 * the block passed to the toast starts PhoneConfirmActivity with request code 232. When that
 * returns RESULT_OK, this activity passes RESULT_OK back to its caller and finishes. The pending
 * call is stored so onDestroy can cancel it, and the callback ignores cancelled calls.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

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

class PhoneVerifyActivity : BaseActivity() {

    private var passwordVisible = false

    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    /**
     * Held so onDestroy can cancel a request still in flight; it is replaced on each submit.
     */
    private var verifyCall: Call<ApiResponse<Any>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)

        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        setContentView(R.layout.activity_phone_verify)

        findViewById<Button>(R.id.next_btn).setOnClickListener {
            val pwd = findViewById<EditText>(R.id.pwd_input).text.toString().trim()
            // Uses the same six-character minimum as the watcher below, but on trimmed text. A
            // password padded with spaces to reach six characters enables the button yet is not
            // sent.
            if (pwd.length >= 6) {
                progressDialog.show()
                verifyCall = userApi.getUserVerify(dataManager.getSessionToken(),
                        Utils.getPubPar(pwd))
                verifyCall?.enqueue(verifyCallback)
            }
        }
        // Starts disabled because the watcher only runs on later text changes.
        findViewById<Button>(R.id.next_btn).isEnabled = false

        findViewById<EditText>(R.id.pwd_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    findViewById<ImageView>(R.id.pwd_del_btn).visibility = View.GONE
                else
                    findViewById<ImageView>(R.id.pwd_del_btn).visibility = View.VISIBLE
                // The button is enabled from the untrimmed length. For example, five letters plus
                // a trailing space give a length of 6 and enable it.
                findViewById<Button>(R.id.next_btn).isEnabled = s.length >= 6
            }
        })

        findViewById<ImageView>(R.id.pwd_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.pwd_input).setText("")
        }

        findViewById<ImageView>(R.id.show_pwd_btn).isSelected = passwordVisible

        findViewById<ImageView>(R.id.show_pwd_btn).setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible)
                findViewById<EditText>(R.id.pwd_input).transformationMethod = HideReturnsTransformationMethod.getInstance()
            else
                findViewById<EditText>(R.id.pwd_input).transformationMethod = PasswordTransformationMethod.getInstance()
            // Puts the cursor at the end of the text after the display mode changes.
            val string = findViewById<EditText>(R.id.pwd_input).text.toString()
            findViewById<EditText>(R.id.pwd_input).setSelection(string.length)
            findViewById<ImageView>(R.id.show_pwd_btn).isSelected = passwordVisible
            findViewById<EditText>(R.id.pwd_input).postInvalidate()
        }
    }

    private val verifyCallback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            // After onDestroy cancels the call, both callbacks return early, so no dialog of the
            // closed activity is touched.
            if (call?.isCanceled == true) return
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?,
                                response: Response<ApiResponse<Any>>?) {
            if (call?.isCanceled == true) return
            if (response != null && response.isSuccessful) {
                // A result_code of 0 counts as success. Any other code shows the server's result
                // message, or the generic no-response text if that message is null.
                if (response.body()?.result_code == 0) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result) {
                        // Started from the block passed to toast.show; request code 232 is matched
                        // in onActivityResult.
                        startActivityForResult(Intent(this@PhoneVerifyActivity, PhoneConfirmActivity::class.java), 232)
                    }
                } else {
                    progressDialog.dismiss()
                    val result = response.body()?.result
                    if (result != null) toast.show(result) else toast.show(R.string.label_api_no_response)
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the confirmation screen's success up the chain, so PhoneDetailActivity also
        // receives RESULT_OK and finishes.
        if (requestCode == 232 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling means the callback takes its isCanceled early return instead of its UI
        // handling.
        verifyCall?.cancel()
        toast.dismiss()
    }

}
