/*
 * Provides the password step of two flows, registration and password reset, with the mode taken
 * from the "change_type" extra. The next button checks that the trimmed password has at least 6
 * characters. It then hides the form in a loading state and enqueues either a register or a reset
 * request. The matching callback later restores the form and decides what follows. `from`,
 * `authToken` and `toast` are internal so those callbacks can read or write them.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper

class SettingPwdActivity : BaseActivity() {

    /**
     * Both callbacks hold this activity from construction, before onCreate, but they touch views
     * and toast only when a reply arrives, after setup has run.
     */
    private val registerCallback = RegisterCallback(this)
    private val resetPwdCallback = ResetPwdCallback(this)


    private lateinit var pwdInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var userApi: UserAPIService

    /**
     * Read by RegisterCallback to pick the screen opened after a successful registration.
     */
    internal var from = ""

    /**
     * Written by RegisterCallback from the registration reply.
     */
    internal var authToken = ""
    private var userName = ""
    internal lateinit var toast: ToastHelper

    /**
     * Replaced in onCreate by the "change_type" extra, with registration as the default.
     */
    private var changeType = typeRegister

    private var pwdVisible = false

    companion object {
        /**
         * These two values identify the mode passed in the "change_type" extra.
         */
        var typeRegister = 2174977
        var typeResetPwd = 2174978
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeType = intent.getIntExtra("change_type", typeRegister)
        from = intent.getStringExtra("from")

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_regist_confirm)

        toast = ToastHelper(this)

        userApi = ApiFactory.create(UserAPIService::class.java)

        pwdInput = findViewById<View>(R.id.pwd_input) as EditText
        nameInput = findViewById<View>(R.id.name_input) as EditText
        val nextBtn = findViewById<View>(R.id.next_btn) as Button
        // Whitespace is trimmed before the length check, so "  abc12 " becomes "abc12", has length
        // 5, and is rejected.
        nextBtn.setOnClickListener {
            val pwd = pwdInput.text.toString().trim()
            if (pwd.length < 6) {
                toast.show(R.string.warning_need_pwd)
                return@setOnClickListener
            }
            setState(stateLoading())
            findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE

            when (changeType) {
                typeRegister -> {
                    // When the name field is empty, the registration phone number is sent as the
                    // name.
                    userName = findViewById<EditText>(R.id.name_input).text.toString().trim()
                    val regTel = intent.getStringExtra("reg_tel")
                    if (userName == "") {
                        userName = regTel
                    }

                    // The password goes through Utils.getPubPar and the channel comes from
                    // Utils.getMetaData with key UMENG_CHANNEL; registerCallback handles the
                    // reply.
                    userApi.postRegister(
                            name = userName,
                            tel = regTel,
                            code = intent.getStringExtra("reg_code"),
                            password = Utils.getPubPar(pwd),
                            device = "android",
                            channel = Utils.getMetaData(this@SettingPwdActivity, "UMENG_CHANNEL")
                    ).enqueue(registerCallback)
                }

                typeResetPwd -> {
                    // This local shadows the field; a missing "find_name" extra is sent as an
                    // empty string.
                    val userName = intent.getStringExtra("find_name")

                    userApi.postRestPwd(
                            tel = intent.getStringExtra("find_tel"),
                            code = intent.getStringExtra("find_code"),
                            name = userName ?: "",
                            password = Utils.getPubPar(pwd)
                    ).enqueue(resetPwdCallback)
                }
            }
        }
        // The watcher counts untrimmed length, so six spaces enable the button, while the click
        // handler trims them to empty and shows warning_need_pwd.
        val initPwd = pwdInput.text.toString().trim()
        nextBtn.isEnabled = !initPwd.isNullOrEmpty() && initPwd.length >= 6
        pwdInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                nextBtn.isEnabled = !s.isEmpty() && s.length >= 6
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // The icon shows the "show" image while the password is masked and the "hide" image while
        // it is visible.
        findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.pwd_hide_icon else R.drawable.pwd_show_icon)
        findViewById<ImageButton>(R.id.show_pwd_btn).setOnClickListener {
            pwdVisible = !pwdVisible
            if (pwdVisible) {
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val strPassword = pwdInput.text.toString()
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text.
            pwdInput.setSelection(strPassword.length)
            findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.pwd_hide_icon else R.drawable.pwd_show_icon)
            pwdInput.postInvalidate()
        }

        findViewById<TextView>(R.id.register_info_btn).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.title_register_info))
            // The sign-up terms page is loaded from the API base URL in WebViewActivity.
            intent.putExtra("url_data", "${ApiFactory.baseUrl()}api/v4/static_pages/sign_up")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }

        // The agreement starts checked; each tap on check_btn flips it and sets the next button's
        // enabled state to match, until the next text change recomputes it from length.
        findViewById<ImageView>(R.id.register_info_check).isSelected = true
        findViewById<LinearLayout>(R.id.check_btn).setOnClickListener {
            findViewById<ImageView>(R.id.register_info_check).isSelected = !findViewById<ImageView>(R.id.register_info_check).isSelected
            findViewById<Button>(R.id.next_btn).isEnabled = findViewById<ImageView>(R.id.register_info_check).isSelected
        }
        // Registration shows the name field and agreement row; reset uses INVISIBLE, so those rows
        // keep their space in the layout.
        if (changeType == typeRegister) {
            findViewById<Button>(R.id.next_btn).text = this.getString(R.string.label_register_done)
            setTitleRes(R.string.title_register)
            findViewById<LinearLayout>(R.id.check_layout).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.name_input_layout).visibility = View.VISIBLE

        } else if (changeType == typeResetPwd) {
            setTitleRes(R.string.title_reset_pwd)
            findViewById<Button>(R.id.next_btn).text = this.getString(R.string.label_yes)
            findViewById<LinearLayout>(R.id.check_layout).visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.name_input_layout).visibility = View.INVISIBLE
        }
        // Leaves the loading state and shows the form once setup is done.
        setState(stateNone)
        findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE

    }

    /**
     * Back only finishes this screen, without calling super.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause below so the analytics library can time the screen.
        MobclickAgent.onResume(this)

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
