/*
 * Runs the last step of two account flows, registration and password reset; the mode comes from
 * the "change_type" extra. onCreate reads the extras and then calls showProgressAnimation, which
 * wires the inputs, the submit button and the mode-specific layout. Pressing the button hides the
 * main content, shows the loading status and enqueues a Retrofit call whose callback restores the
 * UI. A successful registration saves the user and moves on to login or the main screen. A
 * successful reset logs the session out and closes this screen.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Statistics
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserSession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmActivity : BaseActivity() {
    /**
     * Created in onCreate before any listener or callback can use it.
     */
    private lateinit var toast: ToastHelper

    private lateinit var userApi: UserAPIService

    /**
     * The "from" extra; after registration, "login" routes to LoginActivity and any other value
     * routes to the user tab of MainActivity.
     */
    private var from: String =""

    /**
     * False means the password is masked; the eye button flips it.
     */
    private var pwdVisible: Boolean = false

    /**
     * Holds registerType unless the "change_type" extra says otherwise. Each branch that differs
     * between registration and reset compares it against the two codes below.
     */
    private var changeType = registerType

    private lateinit var pwdInput :EditText
    private lateinit var nameInput :EditText

    /**
     * The user name sent with registration: the typed name, or the "reg_tel" extra when the name
     * field is blank.
     */
    private var regTel : String = ""
    /**
     * Set from the registration response data inside the success block.
     */
    private var authToken : String = ""


    /**
     * The two mode codes matched against changeType; their setters are private, so only this class
     * can change them.
     */
    companion object {
        var registerType = 2174977
            private set
        var resetPwdType = 2174978
            private set
    }

    /**
     * changeType, from, toast and userApi must be set before showProgressAnimation runs, because
     * the listeners and callbacks it wires read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeType = intent.getIntExtra("change_type", registerType)
        from = intent.getStringExtra("from")
        setContentView(R.layout.activity_confirm)
        toast = ToastHelper(this)
        userApi = ApiFactory.create(UserAPIService::class.java)
        showProgressAnimation()
    }


    /**
     * Handles the registration response. Every path first restores the normal status and shows the
     * content that the click handler hid. Success needs an HTTP success, a non-null body,
     * result_code 0 and non-null data. Otherwise the server's result text or the no-response
     * message is shown.
     */
    private inner class RegisterCallback : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            showStatus(BaseActivity.statusNormal)
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    if (body.data != null) {
                        // Falls back to the local success title when the server sends a null or
                        // empty result.
                        val result = if (body.result.isNullOrEmpty()) getString(R.string.title_regist_success) else body.result
                        toast.show(result) {
                            val responseBody = response.body()
                            // The non-null assertion relies on the data check made before the
                            // toast was shown.
                            val data = responseBody?.data!!
                            authToken = data.auth_token
                            DataManager(this@ConfirmActivity).saveUserInfo(data)
                            // Shows loading again and hides the form while the next screen starts.
                            showStatus(BaseActivity.statusLoading)
                            findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                            val intent = Intent()
                            when (from) {
                                "login" -> {
                                    intent.setClass(this@ConfirmActivity, LoginActivity::class.java)
                                    intent.putExtra("register_success", true)
                                }
                                "user" -> {
                                    intent.setClass(this@ConfirmActivity, MainActivity::class.java)
                                    intent.putExtra("frag_type", R.id.main_tab_user)
                                }
                                else -> {
                                    intent.setClass(this@ConfirmActivity, MainActivity::class.java)
                                    intent.putExtra("frag_type", R.id.main_tab_user)
                                }
                            }
                            // CLEAR_TOP closes the activities above the target when the target is
                            // already in the task.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        toast.show(response.body()?.result)
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        /**
         * Network errors and exceptions end here: the form is restored and the no-response message
         * is shown.
         */
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            showStatus(BaseActivity.statusNormal)
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Handles the reset response. A null body makes the result_code comparison false, so it goes
     * to the failure branch.
     */
    private inner class ResetPwdCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(BaseActivity.statusNormal)
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body?.result_code == 0) {
                    // On success, the block given to the toast logs the session out and closes
                    // this screen.
                    toast.show(R.string.warning_rest_pwd_success) {
                        UserSession.logout(this@ConfirmActivity)
                        finish()
                    }
                } else {
                    // Uses the local failure text when the server gives no message.
                    if (response.body()?.result.isNullOrEmpty()) {
                        toast.show(R.string.warning_rest_pwd_failed)
                    } else {
                        toast.show(response.body()?.result)
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(BaseActivity.statusNormal)
            findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Created once with the activity and reused for every enqueue.
     */
    private val registerCallback = RegisterCallback()
    private val resetPwdCallback = ResetPwdCallback()

    /**
     * Wires the password and name inputs, the submit button, the eye toggle and the agreement
     * text. It then shows the layout for the current mode and ends in the normal status.
     */
    private fun showProgressAnimation() {
        pwdInput = findViewById<EditText>(R.id.pwd_input)
        nameInput =  findViewById<EditText>(R.id.name_input)

        findViewById<Button>(R.id.next_btn).setOnClickListener {
            // Trimmed passwords shorter than 6 characters only show a warning, and no request is
            // sent.
            val pwd = pwdInput.text.toString().trim()
            if (pwd.length < 6) {
                toast.show(R.string.warning_need_pwd)
            } else {
                // Loading stays visible until a callback restores the form.
                showStatus(BaseActivity.statusLoading)
                findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE

                if (changeType == registerType) {
                    // Example: a blank name with "reg_tel" set means that number becomes the user
                    // name.
                    var regName = findViewById<EditText>(R.id.name_input).text.toString().trim()
                    if (regName == "") {
                        regName = intent.getStringExtra("reg_tel")!!
                    }
                    regTel = regName
                    // The request sends the password through AppUtils.getPubPar. It also sends a
                    // JSON map of uniq_id, version and os through getPubPar, and the UMENG_CHANNEL
                    // metadata value.
                    Statistics.setUserName(regTel)
                    //注册用户
                    userApi.postRegister(regTel, intent.getStringExtra("reg_tel"),
                            intent.getStringExtra("reg_code"),
                            AppUtils.getPubPar(pwd),
                            AppUtils.getPubPar(Gson().toJson(mapOf("uniq_id" to AppUtils.getUniqId(this@ConfirmActivity),
                                    "version" to AppUtils.getVersion(this@ConfirmActivity), "os" to AppUtils.getOS()))),
                            AppUtils.getMetaData(this@ConfirmActivity, "UMENG_CHANNEL")).enqueue(registerCallback)
                } else if (changeType == resetPwdType) {
                    // A missing "find_name" extra is sent as an empty string, together with the
                    // "find_tel" and "find_code" extras.
                    val findName = intent.getStringExtra("find_name") ?: ""
                    userApi.postRestPwd(intent.getStringExtra("find_tel"),
                            intent.getStringExtra("find_code"), findName,
                            AppUtils.getPubPar(pwd)).enqueue(resetPwdCallback)

                }
            }
        }

        // Sets the starting button state before the watchers exist. Registration needs a name and
        // a password of 6 or more characters. Reset needs only the password length.
        var pwdStr = pwdInput.text.toString().trim()
        var nameStr = nameInput.text.toString().trim()
        if (changeType == registerType) {
            findViewById<Button>(R.id.next_btn).isEnabled = pwdStr.isNotEmpty() && nameStr.isNotEmpty() && pwdStr.length >= 6
        } else if (changeType == resetPwdType) {
            findViewById<Button>(R.id.next_btn).isEnabled = pwdStr.length >= 6
        }

        pwdInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Runs the same rule as the initial check, using the new text and the current value of
            // the other field.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (changeType == registerType) {
                    findViewById<Button>(R.id.next_btn).isEnabled = s.isNotEmpty() && nameInput.text.isNotEmpty() && s.length >= 6
                } else if (changeType == resetPwdType) {
                    findViewById<Button>(R.id.next_btn).isEnabled = s.isNotEmpty() && s.length>=6
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        nameInput.addTextChangedListener (object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // This watcher enables the button whenever both fields are non-empty, with no length
            // test. The click handler's 6-character check still blocks short passwords.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<Button>(R.id.next_btn).isEnabled = s.isNotEmpty() && pwdInput.text.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // The icon follows pwdVisible, so the screen starts with the masked icon.
        findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        findViewById<ImageButton>(R.id.show_pwd_btn).setOnClickListener {
            pwdVisible = !pwdVisible
            if (pwdVisible) {
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation is swapped.
            val pos = pwdInput.text.toString().length
            pwdInput.setSelection(pos)
            findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            pwdInput.postInvalidate()
            // Runs the mode's enable rule again, so the button matches the current field contents
            // after the toggle.
            if (changeType == registerType) {
                findViewById<Button>(R.id.next_btn).isEnabled = pwdInput.text.isNotEmpty() && nameInput.text.isNotEmpty() && pwdInput.text.length >= 6
            } else if (changeType == resetPwdType) {
                findViewById<Button>(R.id.next_btn).isEnabled = pwdInput.text.length >= 6
            }

        }

        // LinkMovementMethod is needed for the ClickableSpans in this text to get taps.
        findViewById<TextView>(R.id.txt_agree).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.txt_agree).text = setupToolbar()

        if (changeType == registerType) {
            findViewById<Button>(R.id.next_btn).text = getString(R.string.label_register_done)
            changeTitle(R.string.title_register)
            // Registration shows the name field. Reset hides the agreement views and makes the
            // name field INVISIBLE, which keeps its layout space.
            findViewById<FrameLayout>(R.id.name_input_layout).visibility=View.VISIBLE
        } else if (changeType == resetPwdType) {
            changeTitle(R.string.title_reset_pwd)
            findViewById<Button>(R.id.next_btn).text = getString(R.string.label_yes)
            findViewById<TextView>(R.id.txt_agree).visibility = View.GONE
            findViewById<TextView>(R.id.txt_reset_pwd).visibility = View.GONE
            findViewById<ImageView>(R.id.img_rest_pwd).visibility = View.GONE
            findViewById<FrameLayout>(R.id.name_input_layout).visibility=View.INVISIBLE
        }

        showStatus(BaseActivity.statusNormal)
        findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
    }


    /**
     * Closes this screen without calling the superclass method.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the analytics library records when this page starts and ends.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Builds the agreement line with two tappable ranges. Each range opens WebViewActivity with a
     * static page under ApiFactory.baseUrl() and "show_more" set to false.
     */
    private fun setupToolbar(): SpannableString {
        val first = getString(R.string.label_agree)
        val second = getString(R.string.label_register_info)
        val privacy=getString(R.string.label_privacy_info)
        // The joined text is first and second run together, then a comma, then the privacy label.
        val text = "$first$second,$privacy"
        val builder = SpannableString(text)

        //注册条款
        builder.setSpan(object : ClickableSpan() {
            // Keeps the link colour set here and removes the default underline. The same is done
            // for the privacy span.
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.parseColor("#EE2540")
                ds?.isUnderlineText = false
            }

            // Bound to the fixed range 7 to 23 (end exclusive); opens the sign_up terms page.
            override fun onClick(view: View?) {
                val intent = Intent(this@ConfirmActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.title_register_info))
                intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/sign_up")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
        }, 7, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //隐私政策
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.parseColor("#EE2540")
                ds?.isUnderlineText = false
            }

            // Bound to the fixed range 24 to 34 (end exclusive); opens the privacy_policy page.
            override fun onClick(view: View?) {
                val intent = Intent(this@ConfirmActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.title_privacy_info))
                intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/privacy_policy")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
        }, 24, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Returned to the agreement TextView, whose movement method makes the spans clickable.
        return builder
    }
}
