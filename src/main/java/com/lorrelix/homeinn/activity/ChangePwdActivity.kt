/*
 * Lets the user change the account password. onCreate builds the toast, progress dialog,
 * DataManager and user API service, inflates the layout, then calls loadFestivalProgress to wire
 * the inputs and buttons. Two text watchers each set a flag once their field holds at least 6
 * characters, and the commit button is enabled only while both flags are true. A commit click
 * checks the trimmed values, sends them as encoded JSON with the user token, and ChangePwdCallback
 * reports the reply, logging the user out on result_code 0.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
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

class ChangePwdActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog:HomeInnProgressDialog
    private lateinit var dataManager:DataManager
    private lateinit var userApi:UserAPIService

    /**
     * A single callback instance handles the reply to every change request sent from this screen.
     */
    private val callback = ChangePwdCallback()

    /**
     * Set by the text watchers in loadFestivalProgress; both start false, so the commit button
     * stays disabled until each field reaches 6 characters.
     */
    private var oldPwdValid = false
    private var newPwdValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)

        dataManager = DataManager(this)
        // Built after dataManager, because the factory receives it along with the service
        // interface.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)

        // The layout must be inflated before loadFestivalProgress, or every findViewById call
        // there finds no view and fails.
        setContentView(R.layout.activity_change_password)
        loadFestivalProgress()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun loadFestivalProgress() {

        val commitBtn = findViewById<Button>(R.id.edit_commit_btn)
        commitBtn.isEnabled = false

        (findViewById<EditText>(R.id.old_pwd_input)).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }


            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }


            // Shows the clear button only when the field has text, records whether it has at least
            // 6 characters, and recomputes the commit button: with 6 characters here and 5 in the
            // new field, it stays disabled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.old_del_btn).visibility = View.GONE
                }else {
                    findViewById<ImageView>(R.id.old_del_btn).visibility = View.VISIBLE
                }
                oldPwdValid = s.length >= 6
                findViewById<Button>(R.id.edit_commit_btn).isEnabled = oldPwdValid && newPwdValid
            }
        })

        (findViewById<ImageView>(R.id.old_del_btn)).setOnClickListener(DelBtnClkListener(findViewById<EditText>(R.id.old_pwd_input)))


        (findViewById<EditText>(R.id.new_pwd_input)).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }


            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }


            // Same rule as the old field: typing the sixth character here while the old field
            // already holds 6 enables commit.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.new_del_btn).visibility = View.GONE
                }else {
                    findViewById<ImageView>(R.id.new_del_btn).visibility = View.VISIBLE
                }
                newPwdValid = s.length >= 6
                findViewById<Button>(R.id.edit_commit_btn).isEnabled = oldPwdValid && newPwdValid
            }
        })

        (findViewById<ImageView>(R.id.new_del_btn)).setOnClickListener(DelBtnClkListener(findViewById<EditText>(R.id.new_pwd_input)))


        findViewById<Button>(R.id.edit_commit_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.logEvent("user_info_changepass_sure")

                // Values are trimmed, so they can differ from the watcher's raw length: new input
                // "ab    " counts 6 for the watcher but trims to "ab" and gets the too-short
                // warning below.
                val oldPwd = findViewById<EditText>(R.id.old_pwd_input).text.toString().trim()
                val newPwd = findViewById<EditText>(R.id.new_pwd_input).text.toString().trim()
                if (oldPwd == "" && newPwd == "") {
                    toast.show(getString(R.string.warning_right_input))
                }else if (newPwd.length<6) {
                    toast.show(R.string.warning_pwd_short)
                }else {
                    val json = HashMap<String,String>()
                    json.put("old_password",oldPwd)
                    json.put("new_password",newPwd)
                    val gson = Gson()
                    // The map becomes a JSON object with old_password and new_password keys,
                    // serialized through the monitoring wrapper around Gson and passed through
                    // Utils.encode as the request parameter.
                    val par =Utils.encode(NBSGsonInstrumentation.toJson(gson, json))
                    progressDialog.show()
                    userApi.postChangePwd(par, dataManager.userToken()).enqueue(callback)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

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

    /**
     * Clears the given field on click, between the same tracking hooks used by the other click
     * handlers.
     */
    private inner class DelBtnClkListener(val input: EditText) : View.OnClickListener {

        override fun onClick(v: View?) {
            NBSActionInstrumentation.onClickEventEnter(v, this)
            VdsAgent.onClick(this, v)
            input.setText("")
            NBSActionInstrumentation.onClickEventExit()
        }
    }

    /**
     * Every path first dismisses the progress dialog shown by the commit click, then reports the
     * outcome with a toast.
     */
    private inner class ChangePwdCallback : Callback<ApiResponse<Any>> {

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            // A null response or a non-2xx status is treated as no response from the API.
            if (response != null && response.isSuccessful) {
                if (response.body() != null &&
                        response.body()!!.result_code == 0) {

                    // The block passed with the success message logs out and opens MainActivity on
                    // the user tab. CLEAR_TOP removes activities above an existing MainActivity,
                    // and finish closes this screen.
                    toast.show(R.string.warning_change_pwd_success) {
                        dataManager.logout(this@ChangePwdActivity)
                        val intent = Intent(this@ChangePwdActivity, MainActivity::class.java)
                        intent.putExtra("frag_type", R.id.main_tab_user)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    }
                }else {
                    // Any other result code, or an empty body, shows the server's result text,
                    // which is null when the body is missing.
                    toast.show(response.body()?.result)
                }
            }else {
                toast.show(R.string.label_api_no_response)
            }
        }


        /**
         * Covers requests that ended without an HTTP reply, such as network errors; the throwable
         * is logged before the generic message is shown.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
}
