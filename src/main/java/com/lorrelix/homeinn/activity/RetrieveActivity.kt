/*
 * Runs the password-recovery screen. The user enters a phone number, asks for a reset code, types
 * the code, and the server checks it before the app opens the new-password screen. onCreate builds
 * the toast, the progress and fix dialogs, the API service and the "finder" preferences before
 * loadFestivalProgress wires the views, because the click handlers use those lateinit fields. Code
 * requests report to resetCodeCallback, which on success saves the request time and starts a
 * Handler-driven 60-second countdown on the get-code button. onResume rebuilds that countdown from
 * the saved time and onPause stops it. Next is enabled only while both inputs hold text.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.CustomerServiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.NameFixDialog
import com.lorrelix.homeinn.view.ProgressLayout

import com.lorrelix.homeinn.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrieveActivity : com.lorrelix.homeinn.activity.BaseActivity() {
    private var from: String = ""
    /**
     * Last phone number sent for a reset code. The fix dialog's callback reuses it when it repeats
     * the request with a key.
     */
    private var phone: String = ""
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var shared: SharedPreferences
    private lateinit var fixDialog:NameFixDialog
    /**
     * True when the launching intent carries "is_back". In that case the phone field is prefilled
     * from the "find_tel" extra.
     */
    private var isBack: Boolean = false
    /**
     * Wires every view, so it must run after toast, progressDialog, fixDialog and userApi are
     * assigned. Tapping the root frame acts like Back.
     */
    private fun loadFestivalProgress() {

        findViewById<FrameLayout>(R.id.fr_root).setOnClickListener {
            onBackPressed()
        }
        val layout = findViewById<Toolbar>(R.id.toolbar)
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_member_price_bg))
        // Both input flags are still false here, so Next starts disabled.
        setupToolbar()
        telInput = findViewById<EditText>(R.id.tel_input)

        telInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear button shows only while there is text. Any edit also hides an earlier
                // server error and updates the Next button.
                if (s.isEmpty())
                    findViewById<ImageView>(R.id.tel_del_btn).visibility = View.GONE
                else
                    findViewById<ImageView>(R.id.tel_del_btn).visibility = View.VISIBLE
                phoneSet = s.length > 0
                setupToolbar()
                findViewById<TextView>(R.id.tv_error).visibility = View.GONE
            }
        })
        findViewById<ImageView>(R.id.tel_del_btn).setOnClickListener {
            telInput.setText("")
        }

        // TouchListener returns false, so focus and editing go on as normal.
        telInput.setOnTouchListener(TouchListener)

        codeInput = findViewById<EditText>(R.id.code_input)
        codeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty())
                    findViewById<ImageView>(R.id.code_del_btn).visibility = View.GONE
                else
                    findViewById<ImageView>(R.id.code_del_btn).visibility = View.VISIBLE
                codeSet = s.length > 0
                setupToolbar()
                findViewById<TextView>(R.id.tv_error).visibility = View.GONE
            }
        })
        findViewById<ImageView>(R.id.code_del_btn).setOnClickListener {
            codeInput.setText("")
        }

        getCodeBtn =findViewById<TextView>(R.id.get_valid_btn).apply {
            setOnClickListener {
                phone = telInput.text.toString().trim()
                // Only 11 characters starting with "1" pass, such as "1" followed by ten digits. A
                // 10-character value or one starting with "2" shows the warning. Digits are not
                // checked. The empty key asks for a code without the fix-dialog key.
                if (phone == "" || phone.length != 11 || !phone.startsWith("1")) {
                    toast.show(R.string.warning_right_input)
                } else {
                    progressDialog.show()
                    userApi.getResetCode(phone, "").enqueue(resetCodeCallback)
                }
            }
        }

        findViewById<Button>(R.id.next_btn).setOnClickListener {
            val code = codeInput.text.toString().trim()
            val tel = telInput.text.toString().trim()
            // Only emptiness is checked here. The server decides whether the code is correct.
            if (tel == "" || code == "") {
                toast.show(R.string.warning_right_input)
            } else {
                progressDialog.show()
                userApi.postValidCode(tel, code).enqueue(validCodeCallback)
            }
        }
        if (isBack) {
            // Setting the text fires the phone watcher, so phoneSet becomes true without any
            // typing.
            telInput.setText(intent.getStringExtra("find_tel"))
        }
    }

    /**
     * Only toggles Next: it is enabled when codeSet and phoneSet are both true. The ?. makes it do
     * nothing if the view is not found.
     */
    private fun setupToolbar() {
        findViewById<Button>(R.id.next_btn)?.apply {
            isEnabled = codeSet && phoneSet
        }
    }

    private lateinit var getCodeBtn: TextView


    private lateinit var telInput: EditText
    private lateinit var codeInput: EditText
    /**
     * Each message with what == 1 draws one tick and, while countdown is above zero, posts the
     * next tick a second later. For example, countdown 3 shows "3s", "2s", "1s" one second apart,
     * then at 0 re-enables the button with the get-new-code label. Other what values are ignored.
     */
    private val timerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_new_code)
                    getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_selected)
                    getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_secondary_red))
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = countdown.toString() + "s"
                    getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_pre)
                    getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_main_black))
                    val message = Message()
                    message.what = 1
                    countdown -= 1
                    this.sendMessageDelayed(message, 1000)
                }
            }
        }
    }



    /**
     * Set after a 1004 reply. When true, the name typed into fixDialog is passed to the next
     * screen.
     */
    private var fixed = false
    /**
     * Kept up to date by the text watchers and read by setupToolbar.
     */
    private var phoneSet = false
    private var codeSet = false
    /**
     * Saves the request time under "find_time" so onResume can continue the countdown after the
     * screen comes back. Then it starts at 60 with an immediate tick.
     */
    private fun startCountdown() {
        val message = Message()
        shared.edit().putLong("find_time", System.currentTimeMillis()).apply()
        message.what = 1
        countdown = 60
        timerHandler.sendMessage(message)

    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        showProgressLayout()
        val now = System.currentTimeMillis()
        val t = shared.getLong("find_time", 0)
        // Whole seconds since the last request. A missing key reads as 0, which gives a very large
        // interval and leads to the else branch.
        val interval = ((now - t) / 1000).toInt()
        // a code was requested less than a minute ago: continue its countdown
        if (1 <= interval && 59 >= interval) {
            // For example, a code requested 20 seconds ago gives interval 20, so the button
            // resumes at 40s.
            countdown = 60 - interval
            timerHandler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            // countdown stays -1 until a countdown has started in this instance, so this label
            // tells a first request apart from a repeat.
            if (countdown == -1) {
                getCodeBtn.text = getString(R.string.label_get_code)
            } else {
                getCodeBtn.text = getString(R.string.label_get_new_code)
            }
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Slides the root layout in on each resume. hideProgressLayout slides it out on pause.
     */
    private fun showProgressLayout() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        findViewById<ProgressLayout>(R.id.ll_root).startAnimation(animation)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.VISIBLE

    }

    /**
     * Seconds left on the get-code button. -1 means no countdown has started in this instance, and
     * 0 means it has finished.
     */
    private var countdown = -1
    private fun hideProgressLayout() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        findViewById<ProgressLayout>(R.id.ll_root).startAnimation(animation)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // push the last request time a minute back so the next visit may request a code at once
        shared.edit().putLong("find_time", System.currentTimeMillis() - 60 * 1000).apply()
        // Closes the toast so it does not outlive the activity window.
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        hideProgressLayout()
        // Drops pending ticks so the handler stops changing the button while paused. onResume
        // rebuilds the countdown from the saved time.
        timerHandler.removeMessages(1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        // Extras are read before super.onCreate. For "is_back" only its presence matters, not its
        // value.
        isBack = intent.hasExtra("is_back")
        from = intent.getStringExtra("from")
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in, 0)
        setContentView(R.layout.activity_retrieve)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // The dialog hands back a key, which is sent with the last phone number to repeat the
        // reset-code request. resetCodeCallback then clears the dialog's loading state and closes
        // it.
        fixDialog = NameFixDialog(this,R.style.AppDialog,{key: String ->
            fixDialog.setLoadStatus(true)
            userApi.getResetCode(phone, key).enqueue(resetCodeCallback)
        })
        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))
        // Private preferences file that holds the find_time timestamp.
        shared = getSharedPreferences("finder", Context.MODE_PRIVATE)
        loadFestivalProgress()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Serves both the get-code button and the fix dialog, so each path first closes the progress
     * and fix dialogs. A network failure or an unsuccessful HTTP status puts the button back to
     * its first-request look.
     */
    private val resetCodeCallback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_code)
            getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_selected)
            getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_secondary_red))
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            if (response.isSuccessful) {
                // 0 starts the countdown. The listed error codes show the server text inline and
                // re-enable the button. 1004 marks fixed and re-enables the button. 2020 opens the
                // customer-service dialog. Any other code only shows a toast.
                when (response.body()?.result_code) {
                    0 -> {
                        // Falls back to a built-in message when result is null.
                        toast.show(response.body()?.result?:"重置账户密码验证码已发送")
                        startCountdown()

                    }
                    1096, 1097, 1098, 1003, 1099, 1005 -> {
                        with(findViewById<TextView>(R.id.tv_error)) {
                            visibility = View.VISIBLE
                            text = response.body()?.result
                        }
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = getString(R.string.label_get_code)
                        getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_selected)
                        getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_secondary_red))
                    }
                    1004 -> {
                        fixed = true
                        // The lambda runs after the toast, opening fixDialog to collect a key for
                        // a repeated request.
                        toast.show(response.body()?.result) {fixDialog.show()}
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = getString(R.string.label_get_code)
                        getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_selected)
                        getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_secondary_red))
                    }
                    2020 -> {
                        CustomerServiceDialog(this@RetrieveActivity).apply {
                            // Uses a built-in message when the server text is null or blank.
                            if (response.body()?.result.isNullOrBlank()) {
                                setContent("当前账号异常(手机号不唯一)，无法登录，请联系客服12345678解决","12345678")
                            } else {
                                setContent(response.body()?.result,"12345678")
                            }
                            show()
                        }
                    }
                    else -> toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_code)
                getCodeBtn.background = getDrawable(R.drawable.shape_ver_code_selected)
                getCodeBtn.setTextColor(ContextCompat.getColor(this@RetrieveActivity, R.color.v8_secondary_red))
            }
        }
    }

    /**
     * On result_code 0, opens ChangeNewPwdActivity with the trimmed phone and code and closes this
     * screen. Any other code shows the server text in tv_error, which the next edit hides again.
     */
    private val validCodeCallback: Callback<ApiResponse<Any>> = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                // A null body is handled like a rejected code.
                if (response.body() != null && 0 == response.body()!!.result_code) {
                    val intent = Intent(this@RetrieveActivity, ChangeNewPwdActivity::class.java)
                    if(fixed){
                        intent.putExtra("find_name",fixDialog.getName())
                    }
                    intent.putExtra("find_tel", telInput.text.toString().trim())
                    intent.putExtra("find_code", codeInput.text.toString().trim())
                    startActivity(intent)
                    // Leaves through onBackPressed, so the keyboard is hidden and the fade-out
                    // runs.
                    onBackPressed()
                } else {
                    with(findViewById<TextView>(R.id.tv_error)) {
                        visibility = View.VISIBLE
                        text = response.body()?.result
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

    }

    override fun onBackPressed() {
        // Hides the soft keyboard before leaving. The nullable cast means nothing happens if the
        // service is missing.
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputManager?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.fade_out)
    }

    /**
     * This and the lifecycle overrides below wrap the usual super calls with instrumentation
     * hooks.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

    companion object
}
