/*
 * Email-and-password login screen that checks the input, sends the credentials encrypted, and then
 * chains three requests: login, user info, then user tags. The field authToken, taken from the
 * login response, is shared by all three callbacks and fills in a missing token in the later
 * responses. The flags pwdSet and idSet, kept current by the text watchers, decide whether the
 * confirm button is enabled. The progress dialog opens on submit and stays up across the chain
 * until a branch ends it. A finished login either returns RESULT_OK to the caller when the
 * back_type extra is true or starts MainActivity.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import com.growingio.android.sdk.collection.GrowingIO
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.EventLogger
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.BlackListDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_login_by_email.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class EmailLoginActivity : BaseActivity() {

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    /**
     * Whether the password is shown in plain text; it starts false, so the field begins masked.
     */
    private var showPwd: Boolean = false
    /**
     * True once the password field holds at least six characters; together with idSet it enables
     * the confirm button.
     */
    private var pwdSet = false
    private var idSet = false
    /**
     * Set from the login response and reused by the user-info and tag callbacks when their
     * payloads come back without a token.
     */
    private var authToken: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_email)
        // Tapping the root layout goes through onBackPressed, so the keyboard is hidden before the
        // screen closes.
        fr_root.setOnClickListener { onBackPressed() }
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        email_id_layout.visibility = View.VISIBLE
        login_end.visibility = View.VISIBLE
        pwd_layout.visibility = View.VISIBLE
        show_pwd_btn.isSelected = showPwd
        show_pwd_btn.setOnClickListener {
            showPwd = !showPwd
            val pwdInput = login_pwd_input
            if (showPwd) {
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor after the last character once the transformation is swapped, e.g. at
            // 8 for an eight-character password.
            val length = pwdInput.text.toString().length
            pwdInput.setSelection(length)
            show_pwd_btn.isSelected = showPwd
        }
        login_pwd_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The six-character rule counts the untrimmed text, while the click handler trims
            // first, so "  abcd" enables the button but is still rejected at submit with the
            // length message.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    pwd_del_btn.visibility = View.GONE
                } else {
                    pwd_del_btn.visibility = View.VISIBLE
                }
                pwdSet = s.length >= 6
                updateConfirmButton()
            }
        })
        pwd_del_btn.setOnClickListener {
            // Clearing the text fires the watcher above, which hides this button and disables
            // confirm.
            login_pwd_input.setText("")
        }
        email_id_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    email_del_btn.visibility = View.GONE
                } else {
                    email_del_btn.visibility = View.VISIBLE
                }
                // Only non-emptiness is needed here; the email format is checked at submit time.
                idSet = s.isNotEmpty()
                updateConfirmButton()
            }

        })
        email_del_btn.setOnClickListener {
            email_id_input.setText("")
        }
        // Checks run in order and the first failure shows its toast and stops: empty email, bad
        // format, empty password, then a password shorter than six.
        login_confirm_btn.setOnClickListener {
            val email = email_id_input.text.toString().trim()
            val pwd = login_pwd_input.text.toString().trim()
            if (email.isEmpty()) {
                toast.show(R.string.label_login_email_error)
                return@setOnClickListener
            }
            val email_pattern = "^[a-zA-Z0-9._+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$"
            if (!Pattern.compile(email_pattern).matcher(email).matches()) {
                toast.show(R.string.label_login_email_error)
                return@setOnClickListener
            }
            if (pwd.isEmpty()) {
                toast.show(R.string.label_login_need_pwd)
                return@setOnClickListener
            }
            if (pwd.length < 6) {
                toast.show(R.string.label_login_pwd_length)
                return@setOnClickListener
            }
            // The device id, app version and OS name go into one JSON string that is encrypted as
            // a whole; the password is encrypted on its own and the email is sent as typed, after
            // trimming.
            val osInfo = Gson().toJson(mapOf("uniq_id" to Utils.deviceId(this), "version" to Utils.appVersion(this), "os" to Utils.osName()))
            val params = mapOf("email" to email, "password" to Utils.encrypt(pwd), "os_info" to Utils.encrypt(osInfo))
            // The dialog is shown before the request is queued, and each ending branch of the
            // callback chain dismisses it.
            progressDialog.show()
            userApi.getLogin(params).enqueue(loginCallback)
        }
        // setText already fires the email watcher, so idSet reflects the prefilled address before
        // the button state is refreshed.
        val email = dataManager.savedEmail().toString()
        email_id_input.setText(email)
        email_id_input.setSelection(email.length)
        updateConfirmButton()
        back_btn.setOnClickListener {
            onBackPressed()
        }
    }


    /**
     * Handles the first request. Result code 0 with a non-empty token goes on to the user-info
     * request with the dialog still up, 1998 shows the blacklist dialog, and any other code shows
     * the server's result text.
     */
    private val loginCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            when {
                response.isSuccessful -> {
                    when (response.body()?.result_code) {
                        0 -> {
                            val data = response.body()?.data!!
                            // The analytics user id is set from the encrypted user code as soon as
                            // the login succeeds.
                            GrowingIO.getInstance().setUserId(Utils.encrypt(data.code))
                            authToken = data.auth_token
                            if (!authToken.isNullOrEmpty()) {
                                userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                            } else {
                                progressDialog.dismiss()
                                toast.show(R.string.warning_user_generate_failed)
                            }
                        }
                        // account is on the blacklist
                        1998 -> {
                            progressDialog.dismiss()
                            val data = response.body()?.data!!
                            // The dialog's button opens WebViewActivity with the server-supplied
                            // title and URL, flagged as a blacklist action and without the extra
                            // menu.
                            BlackListDialog(this@EmailLoginActivity) {
                                val i = Intent(this@EmailLoginActivity, WebViewActivity::class.java)
                                i.putExtra("web_title", data.title)
                                i.putExtra("show_more", false)
                                i.putExtra("is_blacklist_action", true)
                                i.putExtra("url_data", data.android_url)
                                startActivity(i)
                            }.setTitle(data.title).setDesc(data.desc)
                                    .setButtonText(data.btn_text).show()
                        }
                        else -> {
                            progressDialog.dismiss()
                            toast.show(response.body()?.result!!)
                        }
                    }
                }
                else -> {
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }
            }

        }
    }

    /**
     * Handles the second request. On code 0 it stores the merged user, registers the push alias,
     * logs the login event, saves the email and asks for tags. A null payload shows a failure
     * toast and stops the chain.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            when {
                !response.isSuccessful -> {
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }
                response.body()?.result_code == 0 -> {
                    var i = response.body()?.data
                    if (i != null) {
                        GrowingIO.getInstance().setUserId(Utils.encrypt(i.code))
                        // Fills in the token from the login response when the user-info payload
                        // has an empty one.
                        if (!authToken.isNullOrEmpty() && i.auth_token.isEmpty()) {
                            i.auth_token = authToken!!
                        }
                        if (i.auth_token.isNotEmpty()) {
                            // The server user is merged with the stored one and saved only when a
                            // token is present, so a user without a token is never stored.
                            i = Utils.mergeUserInfo(dataManager.currentUser(), i, 0)
                            dataManager.saveUser(i)
                        }
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                        return
                    }
                    val mPushAgent = PushAgent.getInstance(this@EmailLoginActivity)
                    // The alias is registered off the main thread for the user just saved; any
                    // exception is dropped, and the outcome does not hold up the login.
                    Thread {
                        try {
                            dataManager.currentUser()?.let { mPushAgent.addAlias(it.code, "homeinns", AddAliasCallback) }
                        } catch (e: Exception) {

                        }
                    }.start()
                    if (i != null) {
                        EventLogger.trackLogin(i)
                    }
                    // Because loginCallback only queues this request when authToken is non-empty,
                    // this branch normally goes on to the tag request, whose callback dismisses
                    // the dialog.
                    if (!authToken.isNullOrEmpty()) {
                        val email = email_id_input.text.toString().trim()
                        dataManager.saveEmail(email)
                        userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                    }
                }
                else -> {
                    val error = response.body()?.result_code
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    // For these two result codes the stored user's push alias is removed on a
                    // background thread and the session is logged out after the error text is
                    // shown.
                    if (error == 1043 || error == 1403) {
                        val mPushAgent = PushAgent.getInstance(this@EmailLoginActivity)
                        val user = dataManager.currentUser()
                        Thread {
                            try {
                                user?.let { mPushAgent.deleteAlias(it.code, "homeinns", DeleteAliasCallback) }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }.start()
                        dataManager.logout(this@EmailLoginActivity)
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Handles the last request and always dismisses the dialog first. When the HTTP response is
     * not successful, nothing further happens and the screen stays open.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onResponse(call: Call<ApiResponse<LoginData>>, response: Response<ApiResponse<LoginData>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                // Stays true unless the server sends a login message, in which case navigation
                // moves into the toast's lambda.
                var flag = true
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null) {
                        if (!authToken.isNullOrEmpty() && data.auth_token.isNullOrEmpty()) {
                            // Same token backfill as in the user-info step; the login data is
                            // saved only when a token ends up present.
                            data.auth_token = authToken
                        }
                        if (data.auth_token != null) {
                            dataManager.saveLoginData(data)
                        }
                        val msg = data.login_msg
                        if (!msg.isNullOrEmpty()) {
                            flag = false
                            toast.show(msg) {
                                // back_type marks a caller that is waiting for a result, so it
                                // gets RESULT_OK with isFirst and is_show_dialog set; otherwise
                                // MainActivity is started with is_show_dialog.
                                if (intent.getBooleanExtra("back_type", false)) {
                                    val resultIntent = Intent()
                                    resultIntent.putExtra("isFirst", true)
                                    resultIntent.putExtra("is_show_dialog", true)
                                    setResult(Activity.RESULT_OK, resultIntent)
                                    finish()
                                } else {
                                    val i = Intent(this@EmailLoginActivity, MainActivity::class.java)
                                    i.putExtra("is_show_dialog", true)
                                    startActivity(i)
                                    finish()
                                }
                            }

                        }
                    }
                }
                if (flag) {
                    if (intent.getBooleanExtra("back_type", false)) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("isFirst", true)
                        resultIntent.putExtra("is_show_dialog", true)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        val i = Intent(this@EmailLoginActivity, MainActivity::class.java)
                        i.putExtra("is_show_dialog", true)
                        startActivity(i)
                        finish()
                    }
                }
            }
        }

        // A failed tag request still finishes the login flow, since the user was already saved in
        // the user-info step.
        override fun onFailure(call: Call<ApiResponse<LoginData>>, t: Throwable) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            if (intent.getBooleanExtra("back_type", false)) {
                val resultIntent = Intent()
                resultIntent.putExtra("isFirst", true)
                resultIntent.putExtra("is_show_dialog", true)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                val i = Intent(this@EmailLoginActivity, MainActivity::class.java)
                i.putExtra("is_show_dialog", true)
                startActivity(i)
                finish()
            }
        }
    }

    /**
     * Enabled only when both the email and password flags are set, so the button follows every
     * keystroke in either field.
     */
    private fun updateConfirmButton() {
        val enabled = pwdSet && idSet
        login_confirm_btn.isEnabled = enabled
    }

    override fun onBackPressed() {
        // Hides the soft keyboard through the window's token before the default back handling
        // closes the screen.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
    }

}
