/*
 * Lets a signed-in user replace their phone number by requesting a verification code and then
 * submitting it with the new number. The code button checks the typed number and enqueues
 * getChangeCode with codeCallback; a successful reply starts the timerHandler countdown, which
 * locks the button and relabels it once a second. Two text watchers share the phoneValid and
 * codeValid flags and enable next_btn only while both are true. The next button enqueues
 * changePhone with changeCallback; on success the toast's block sets done, calls dataManager.clear
 * and goes back, so onBackPressed returns RESULT_OK to the caller.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneChangeActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var preferences: SharedPreferences
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    /**
     * Set by the phone watcher, read together with codeValid to enable next_btn; neither click
     * handler reads these flags and each checks the text again.
     */
    private var phoneValid = false
    private var codeValid = false
    /**
     * Becomes true only inside the success block of changeCallback; onBackPressed turns it into
     * RESULT_OK.
     */
    private var done = false

    /**
     * Seconds left before code_btn is enabled again; -1 until the first countdown, after which
     * loadFestivalProgress sets it to 60.
     */
    private var countdown: Int = -1

    /**
     * Each what == 1 message either ends the countdown or shows the remaining seconds and posts
     * the next message one second later. Starting at 60, the label shows 60, 59 and so on down to
     * 1, and the message that finds 0 enables the button about 60 seconds after the start.
     */
    private var timerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    if (countdown == 0) {
                        findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
                        findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_new_code))
                    } else {
                        findViewById<TextView?>(R.id.code_btn)?.setEnabled(false)
                        findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.valid_wait_format, countdown))
                        val msg1 = Message()
                        msg1.what = 1
                        // The decrement comes after the label is set, so the seconds shown are the
                        // value before this tick.
                        countdown--
                        sendMessageDelayed(msg1, 1000)
                    }
                }
            }
        }
    }

    /**
     * Every path dismisses the progress dialog first; only a successful HTTP reply with
     * result_code 0 starts the countdown, and every other outcome restores code_btn to its enabled
     * "get code" state.
     */
    private val codeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
            findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val body = response.body()
                // A reply can succeed at HTTP level and still carry a nonzero result_code, in
                // which case the server's result text is shown instead.
                if (body != null && body.result_code == 0) {
                    toast.show(R.string.warning_get_code_success)
                    loadFestivalProgress()
                } else {
                    toast.show(response.body()?.result)
                    findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
                    findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
                }
            } else {
                toast.show(R.string.label_api_no_response)
                findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
                findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
            }
        }

    }

    /**
     * Follows the same dismiss-then-branch pattern as codeCallback, but on success it ends the
     * screen instead of starting a countdown.
     */
    private val changeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
            findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    // The block given to the toast sets done before it calls onBackPressed, so
                    // setResult sees true.
                    toast.show(response.body()?.result) {
                        done = true
                        dataManager.clear(this@PhoneChangeActivity)
                        onBackPressed()
                    }

                } else {
                    toast.show(response.body()?.result)
                    findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
                    findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
                }
            } else {
                toast.show(R.string.label_api_no_response)
                findViewById<TextView?>(R.id.code_btn)?.setEnabled(true)
                findViewById<TextView?>(R.id.code_btn)?.setText(getString(R.string.label_get_code))
            }
        }

    }

    /* Auto instrumented */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate so the whole creation is measured, and
        // activityCreateEndIns closes it at the end.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        dataManager = DataManager(this)
        // The API service is built with dataManager, and both requests also pass
        // dataManager.token() explicitly.
        userApi = ApiFactory.create<UserAPIService>(UserAPIService::class.java, dataManager)
        preferences = this.getSharedPreferences("phone_change", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_phone_change)

        // Fields are set up before this point because the listeners below use toast,
        // progressDialog, userApi and dataManager.
        findViewById<TextView>(R.id.code_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NBSActionInstrumentation.onClickEventEnter(v, this)
                VdsAgent.onClick(this, v)
                val phone = findViewById<EditText>(R.id.phone_input).text.toString().trim()
                // The trimmed number must be exactly 11 characters and start with "1": "1"
                // followed by ten digits passes, while ten characters or a leading "2" shows
                // label_wrong_tel and sends nothing.
                if (phone != "" && phone.length == 11 && phone.startsWith("1")) {
                    progressDialog.show()

                    userApi.getChangeCode(dataManager.token(), "3", phone).enqueue(codeCallback)
                } else {
                    toast.show(R.string.label_wrong_tel)
                }
                NBSActionInstrumentation.onClickEventExit()
            }

        })

        findViewById<EditText>(R.id.phone_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The delete icon is GONE when the field is empty, so it takes no space, unlike the
            // code field's icon, which is made INVISIBLE.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.VISIBLE
                }
                // The watcher tests the raw text without trimming, so with a leading space an
                // 11-digit number becomes 12 characters and leaves phoneValid false.
                phoneValid = s != "" && s.length == 11 && s.startsWith("1")
                findViewById<Button>(R.id.next_btn).isEnabled = phoneValid && codeValid
            }

        })

        findViewById<ImageView>(R.id.phone_del_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NBSActionInstrumentation.onClickEventEnter(v, this)
                VdsAgent.onClick(this, v)
                // Clearing through setText fires the watcher above, which hides this icon and
                // resets phoneValid.
                findViewById<EditText>(R.id.phone_input).setText("")
                NBSActionInstrumentation.onClickEventExit()
            }

        })

        findViewById<EditText>(R.id.code_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.code_del_btn).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.code_del_btn).isEnabled = false
                } else {
                    findViewById<ImageView>(R.id.code_del_btn).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.code_del_btn).isEnabled = true
                }
                // Six or more characters enable next_btn, but the click handler accepts only a
                // trimmed length of exactly 6, so 7 characters enable the button and then show
                // label_need_verify_code.
                codeValid = s.length >= 6
                findViewById<Button>(R.id.next_btn).isEnabled = phoneValid && codeValid
            }

        })

        findViewById<ImageView>(R.id.code_del_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NBSActionInstrumentation.onClickEventEnter(v, this)
                VdsAgent.onClick(this, v)
                findViewById<EditText>(R.id.code_input).setText("")
                NBSActionInstrumentation.onClickEventExit()
            }

        })

        findViewById<Button>(R.id.next_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NBSActionInstrumentation.onClickEventEnter(v, this)
                VdsAgent.onClick(this, v)
                val phone = findViewById<EditText>(R.id.phone_input).text.toString().trim()
                val code = findViewById<EditText>(R.id.code_input).text.toString().trim()
                // The phone is validated first, so a bad number reports label_wrong_tel even when
                // the code is also wrong.
                if (phone != "" && phone.length == 11 && phone.startsWith("1")) {
                    if (code.length != 6) {
                        toast.show(R.string.label_need_verify_code)
                        // The early return skips the exit call at the end of the method, so it is
                        // repeated here to keep each enter call paired with one exit.
                        NBSActionInstrumentation.onClickEventExit()
                        return
                    }
                    progressDialog.show()
                    userApi.changePhone(dataManager.token(), code, phone).enqueue(changeCallback)
                } else {
                    toast.show(R.string.label_wrong_tel)
                }
                NBSActionInstrumentation.onClickEventExit()
            }

        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Saves the current time under phone_change_time in the "phone_change" preferences and sends
     * the first countdown message at once, so the button locks without a one-second delay.
     */
    private fun loadFestivalProgress() {
        val msg = Message()
        preferences.edit().putLong("phone_change_time", System.currentTimeMillis()).apply()
        msg.what = 1
        countdown = 60
        timerHandler.sendMessage(msg)
    }

    /**
     * Ending through the success block or the back key both pass here; RESULT_OK is set only after
     * a completed change, so the result stays unset otherwise.
     */
    override fun onBackPressed() {
        if (done) {
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast is dismissed after super.onDestroy so that a dialog still showing is closed
        // along with the activity.
        toast.dismiss()
    }

    /**
     * Records the key press with the tracing hooks and leaves the handling itself to the
     * superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This override and the onResume, onStart and onStop overrides below only add tracing calls
     * around the superclass call and change no behaviour.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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

    companion object

}
