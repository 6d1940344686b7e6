/*
 * Lets a user sign in with a phone number and password, then returns a result to the activity that
 * started it. Pressing next checks the input and encrypts the password and device info. It then
 * starts a chain of three Retrofit calls: login, then user info, then user tags, where each
 * callback enqueues the next. The auth token from the login reply is kept in authToken and fills
 * in the token when later replies leave it out. The progress dialog stays up across the whole
 * chain and is dismissed by whichever callback ends it. Child screens for password retrieval and
 * other login methods slide the panel out, and onActivityResult either forwards their result or
 * slides the panel back in.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import com.google.gson.Gson
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.Analytics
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

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_login_pwd.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPwdActivity : BaseActivity() {


    companion object {
        const val WAIT_TIME = 60
    }

    private lateinit var sharedPreferences: SharedPreferences


    private lateinit var toast: HomeInnToastDialog

    private lateinit var progressDialog: HomeInnProgressDialog

    private lateinit var userApi: UserAPIService

    /**
     * Token from a successful login reply; the user-info and user-tag callbacks read it, and they
     * only run after it is set.
     */
    private var authToken: String? = null
    /**
     * Whether each field holds any text; both must be true for updateNextButton to enable the next
     * button.
     */
    private var phoneSet = false
    private var passwordSet = false

    private lateinit var dataManager: DataManager
    /**
     * Starts false, so the password is masked until the show button is pressed.
     */
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        // The DataManager must exist before the API service, because the service is built with it.
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        sharedPreferences = getSharedPreferences("account_verify", Context.MODE_PRIVATE)
        // The layout has to be set before initViews, which reaches its views directly by id.
        setContentView(R.layout.activity_login_pwd)
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()

    }

    private fun initViews() {
        progressDialog = HomeInnProgressDialog(this)
        // Closing returns RESULT_CANCELED with whatever phone text was typed, so the caller can
        // keep it.
        ll_close.setOnClickListener {
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("phone", phone_input.text.toString()))
            onBackPressed()
        }

        phone_input?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Any edit also hides the inline error, so a message from a rejected login stays only
            // until the user changes a field.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    phone_del_btn?.visibility = View.GONE
                } else {
                    phone_del_btn?.visibility = View.VISIBLE
                }
                phoneSet = s.isNotEmpty()
                updateNextButton()
                tv_error.visibility = View.INVISIBLE
                VdsAgent.onSetViewVisibility(tv_error, View.INVISIBLE)
            }

        })

        // A phone passed in by the caller prefills the field; setting the text fires the watcher,
        // which updates the delete button and phoneSet.
        if (intent.hasExtra("phone")) {
            phone_input.setText(intent.getStringExtra("phone") ?: "")
        }
        phone_del_btn?.setOnClickListener {
            phone_input?.setText("")
        }




        show_pwd_btn.isSelected = passwordVisible
        show_pwd_btn.setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                login_pwd_input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                login_pwd_input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Swapping the transformation method moves the cursor, so it is put back at the end of
            // the text.
            login_pwd_input.setSelection(login_pwd_input.text.toString().length)
            show_pwd_btn.isSelected = passwordVisible
        }

        login_pwd_input?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    pwd_del_btn?.visibility = View.GONE
                } else {
                    pwd_del_btn?.visibility = View.VISIBLE
                }
                passwordSet = s.isNotEmpty()
                updateNextButton()

                tv_error.visibility = View.INVISIBLE
                VdsAgent.onSetViewVisibility(tv_error, View.INVISIBLE)
            }

        })

        pwd_del_btn?.setOnClickListener {
            login_pwd_input?.setText("")
        }
        showStatus(STATUS_DONE)

        next_btn.setOnClickListener {
            // Both values are trimmed before the checks, so "  12345 " counts as 5 characters and
            // fails the six-character minimum below.
            val phone = phone_input.text.toString().trim()
            val password = login_pwd_input.text.toString().trim()
            if (phone.isEmpty()) {
                toast.show(R.string.label_login_need_id)
                return@setOnClickListener
            }
            if (isValidPhone(phone)) {
                if (password.isEmpty()) {
                    toast.show(R.string.label_login_need_pwd)
                    return@setOnClickListener
                }
                if (password.length < 6) {
                    toast.show(R.string.label_login_pwd_length)
                    return@setOnClickListener
                }
                // The password, and a JSON object of device id, app version and OS name, are each
                // passed through Utils.encrypt before sending.
                val phoneInfo = mapOf(
                        "phone" to phone,
                        "password" to Utils.encrypt(password),
                        "os_info" to Utils.encrypt(NBSGsonInstrumentation.toJson(Gson(), mapOf<String, String>(
                                "uniq_id" to Utils.uniqueId(this),
                                "version" to Utils.appVersion(this),
                                "os" to Utils.osName()
                        )))
                )
                // The dialog is shown here and dismissed by whichever callback in the chain ends
                // the login.
                progressDialog.show()
                userApi.getLogin(phoneInfo).enqueue(loginCallback)
            } else {
                toast.show(R.string.label_login_id_error)
                return@setOnClickListener
            }
        }

        find_pwd_btn.setOnClickListener {
            Analytics.logEvent("user_login_forget")
            // Request code 2021 is not forwarded by onActivityResult, so returning from retrieval
            // always slides the panel back in.
            startActivityForResult(Intent(this, RetrieveActivity::class.java).putExtra("from", "user"), 2021)
            slideOutPanel()
        }

        btn_verCode_login.setOnClickListener {
            // Switching to code login leaves the same way as close, handing back the typed phone.
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("phone", phone_input.text.toString()))
            onBackPressed()
        }

        btn_other_login.setOnClickListener {
            val intent = Intent(this, OtherLoginActivity::class.java)
            // back_type true is passed on; a RESULT_OK with data under request 2020 is forwarded
            // to this screen's caller.
            intent.putExtra("back_type", true)
            startActivityForResult(intent, 2020)
            slideOutPanel()
        }

        // Clicks that reach the root container close the screen.
        fr_root.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * First step of the chain: a zero result code with a non-empty token moves on to the user-info
     * request; every other outcome ends the chain here.
     */
    private val loginCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response.isSuccessful) {
                when (response.body()?.result_code) {
                    0 -> {
                        authToken = response.body()?.data?.auth_token ?: throw NullPointerException()
                        if (!TextUtils.isEmpty(authToken)) {
                            userApi.getUserInfo(response.body()?.data?.auth_token ?: throw NullPointerException()).enqueue(userInfoCallback)
                        } else {
                            progressDialog.dismiss()
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }

                    // Code 1998 shows BlackListDialog with the server's title, text and button
                    // label; its button opens the page at android_url in WebViewActivity.
                    1998 -> {
                        progressDialog.dismiss()
                        val data = response.body()?.data ?: throw NullPointerException()
                        val dialog = BlackListDialog(this@LoginPwdActivity) {
                            val intent = Intent(this@LoginPwdActivity, WebViewActivity::class.java)
                            intent.putExtra("web_title", data.title)
                            intent.putExtra("show_more", false)
                            intent.putExtra("is_blacklist_action", true)
                            intent.putExtra("url_data", data.android_url)
                            startActivity(intent)
                        }
                        dialog.setTitle(data.title).setDesc(data.desc).setButtonText(data.btn_text).show()
                    }

                    // These codes show the server message inline under the inputs instead of a
                    // toast; the text watchers hide it on the next edit.
                    1097, 1098, 1008, 1002 -> {
                        tv_error.text = response.body()?.result ?: ""
                        tv_error.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(tv_error, View.VISIBLE)
                        progressDialog.dismiss()
                    }

                    else -> {
                        progressDialog.dismiss()
                        // Uses the server message when present, else the generic no-response text.
                        toast.show(response.body()?.result ?: resources.getString(R.string.label_api_no_response))
                    }
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Second step: saves the user profile, registers the push alias and then requests user tags,
     * leaving the progress dialog up for that last call.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response.isSuccessful) {
                if (response.body() != null && response.body()?.result_code == 0) {
                    response.body()?.data?.let {
                        var user = it
                        // Fills in the token from the login reply when the profile comes back
                        // without one.
                        if (authToken != null && authToken != "" && it.auth_token.isEmpty()) {
                            it.auth_token = authToken ?: throw NullPointerException()
                        }
                        if (it.auth_token.isNotEmpty()) {
                            // Merged with the stored user rather than replacing it, and saved only
                            // when a token is present.
                            user = Utils.mergeUserInfo(dataManager.getUser(), it, 0)
                            dataManager.saveUser(user)
                        }
                        val signalData = PushAgent.getInstance(this@LoginPwdActivity)
                        // The push alias is set on a background thread with the stored user's code
                        // and alias type homeinns; errors are only printed.
                        Thread(Runnable {
                            try {
                                val userInfo = dataManager.getUser()
                                if (userInfo != null) {
                                    signalData.addAlias(userInfo.code, "homeinns", NoopAliasCallback)

                                }
                            } catch (e: Exception) {

                                e.printStackTrace()
                            }
                        }).start()
                        Analytics.EventLogger.setUser(user)
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            // The phone is saved only once the login has gone through.
                            dataManager.savePhone(phone_input.text.toString().trim())
                            userApi.getUserTag(authToken ?: throw NullPointerException()).enqueue(userTagCallback)
                        }
                    } ?: let {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result ?: throw NullPointerException())
                    val signalData = PushAgent.getInstance(this@LoginPwdActivity)
                    // The stored user is read before clearUser runs, so the background thread
                    // still has its code to remove the alias.
                    val userInfo = dataManager.getUser()
                    Thread(Runnable {
                        try {
                            if (userInfo != null) {
                                signalData.deleteAlias(userInfo.code, "homeinns", NoopDeleteAliasCallback)

                            }
                        } catch (e: Exception) {

                            e.printStackTrace()
                        }
                    }).start()
                    dataManager.clearUser(this@LoginPwdActivity)
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result ?: throw NullPointerException())
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
    /**
     * Last step: the user is already saved, so any outcome, including a network failure, ends the
     * screen as a successful login.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onFailure(call: Call<ApiResponse<LoginData>>, t: Throwable) {
            Utils.log(t.toString())
            progressDialog.dismiss()
            // With back_type the caller gets RESULT_OK and is_show_dialog; otherwise MainActivity
            // is opened with fresh_from_login before this screen closes.
            if (intent.getBooleanExtra("back_type", false)) {
                setResult(Activity.RESULT_OK, Intent().putExtra("is_show_dialog", true))
                onBackPressed()
            } else {
                val intent = Intent(this@LoginPwdActivity, MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                onBackPressed()
            }
        }

        override fun onResponse(call: Call<ApiResponse<LoginData>>, response: Response<ApiResponse<LoginData>>) {
            // The dialog is dismissed first because the paths below finish the screen.
            progressDialog.dismiss()
            if (response.isSuccessful) {
                when (response.body()?.result_code) {
                    0 -> {
                        response.body()?.data?.let {
                            // Same token fallback as in the user-info step; the login data is
                            // saved only when it has a token.
                            if (authToken != null && authToken != "" && (it.auth_token == null || it.auth_token == "")) {
                                it.auth_token = authToken
                            }
                            if (it.auth_token != null) {
                                dataManager.saveLoginData(it)
                            }
                            // A non-empty login message is shown first, and the screen closes from
                            // the toast's callback rather than right away.
                            if (it.login_msg != null && it.login_msg != "") {
                                toast.show(it.login_msg
                                        ?: throw NullPointerException()) {
                                    if (intent.getBooleanExtra("back_type", false)) {
                                        setResult(Activity.RESULT_OK, Intent().putExtra("is_show_dialog", true))
                                        onBackPressed()
                                    } else {
                                        setResult(Activity.RESULT_OK)
                                        onBackPressed()
                                    }
                                }
                            } else {
                                if (intent.getBooleanExtra("back_type", false)) {
                                    setResult(Activity.RESULT_OK, Intent().putExtra("is_show_dialog", true))
                                    onBackPressed()
                                } else {
                                    setResult(Activity.RESULT_OK)
                                    onBackPressed()
                                }
                            }
                        } ?: let {
                            if (intent.getBooleanExtra("back_type", false)) {
                                setResult(Activity.RESULT_OK, Intent().putExtra("is_show_dialog", true))
                                onBackPressed()
                            } else {
                                setResult(Activity.RESULT_OK)
                                onBackPressed()
                            }
                        }

                    }

                    else -> {
                        // A non-zero code still counts as signed in, since the previous step
                        // already saved the user.
                        if (intent.getBooleanExtra("back_type", false)) {
                            setResult(Activity.RESULT_OK, Intent().putExtra("is_show_dialog", true))
                            onBackPressed()
                        } else {
                            setResult(Activity.RESULT_OK)
                            onBackPressed()
                        }
                    }
                }
            }
        }

    }

    /**
     * Hides the soft keyboard before the screen leaves, so it does not stay over the next screen.
     */
    override fun onBackPressed() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Dismisses both dialogs so no window stays attached to the destroyed activity.
        toast.dismiss()
        progressDialog.dismiss()
        super.onDestroy()
    }

    private fun updateNextButton() {
        next_btn?.isEnabled = phoneSet && passwordSet
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Recomputed on resume so the button matches the current field state.
        updateNextButton()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Hides the panel with the slide-down animation while a child screen is on top; slideInPanel
     * reverses it, and both report the visibility change to VdsAgent.
     */
    private fun slideOutPanel() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        ll_root.startAnimation(animation)
        ll_root.visibility = View.GONE
        VdsAgent.onSetViewVisibility(ll_root, View.GONE)
    }

    private fun slideInPanel() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        ll_root.startAnimation(animation)
        ll_root.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(ll_root, View.VISIBLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK with data from request 2000 or 2020 closes this screen, passing isFirst
        // and is_show_dialog on to its caller; anything else, such as a cancel or request 2021,
        // brings the panel back.
        if ((requestCode == 2000 || requestCode == 2020) && resultCode == Activity.RESULT_OK && data != null) {

            val intent = Intent()
            intent.putExtra("isFirst", data.getBooleanExtra("isFirst", false))
            intent.putExtra("is_show_dialog", data.getBooleanExtra("is_show_dialog", false))
            setResult(Activity.RESULT_OK, intent)

            onBackPressed()
        } else {
            slideInPanel()
        }
        // Every result is also passed to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Accepts only digits, at least ten of them: 1380013800 passes, while 138-0013-8000 and
     * 123456789 fail.
     */
    private fun isValidPhone(phone: String): Boolean {
        val pattern = Pattern.compile("[0-9]*")
        return phone.length >= 10 && pattern.matcher(phone).matches()
    }

    /**
     * These overrides report each event to the tracing instrumentation and otherwise keep the
     * default behavior.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
