/*
 * Lets the user create, reset or change a six-digit wallet password, with the mode chosen by the
 * extras of the launching intent. onCreate reads those extras, sets up the layout for the chosen
 * mode and adds watchers that enable the commit button only while each required field holds
 * exactly six characters. Commit sends one of three API calls, and all of them report back through
 * resultCallback. When the result code is 0, setSuccessful is set and leaving the screen returns
 * RESULT_OK; an OK result from the forgot-password screen also closes this one with RESULT_OK.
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

import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_wallet_pwd_setting.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPwdSettingActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog

    // 1 初始设置或重置钱包密码，其他 修改钱包密码
    private var type: Int = 0

    /**
     * Both default to empty strings, so if either extra is missing, mode 1 takes the
     * initial-setting path instead of the reset path.
     */
    private var changeCode = ""
    private var ctfId = ""

    /**
     * Toggled by the show-password buttons; false means the field is masked.
     */
    private var oldPwdVisible: Boolean = false
    private var newPwdVisible: Boolean = false

    /**
     * The two text watchers recompute oldPwdValid and newPwdValid, and commitEnabled is true only
     * when both are. In mode 1 the old field is hidden, so oldPwdValid is preset to true and only
     * the new field controls the button.
     */
    private var commitEnabled = false
    private var oldPwdValid = false
    private var newPwdValid = false

    /**
     * Set only when the API returns result code 0, and read by onBackPressed.
     */
    private var setSuccessful = false

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
            super.onCreate(savedInstanceState)

        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        dataManager = DataManager(this)
        // Built after dataManager because the factory takes it as an argument.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        // A missing extra gives 0, which goes to the change-password branch.
        type = intent.getIntExtra("type", 0)
        val x = intent.getStringExtra("change_code")
        val y = intent.getStringExtra("ctf_id")
        if (x != null) {
            changeCode = x
        }
        if (y != null) {
            ctfId = y
        }
        // Must come before the synthetic view references below, which look up views in this
        // layout.
        setContentView(R.layout.activity_wallet_pwd_setting)


        // Example: type 1 with both extras gives reset, type 1 missing either extra gives initial
        // setting, and type 0 or 2 gives change.
        when (type) {
            1 -> {
                if (changeCode.isEmpty() || ctfId.isEmpty()) {
                    changeTitle(R.string.title_wallet_pwd_init)
                    // Preset to true because the hidden old field never fires its watcher.
                    oldPwdValid = true

                    old_pwd_layout.visibility = View.GONE
                    find_pwd_btn.visibility = View.GONE
                    tip_text.visibility = View.VISIBLE

                    new_pwd_input.hint = getString(R.string.label_wallet_pwd_input)
                    tip_text.text = getString(R.string.label_wallet_pwd_init_tip)
                } else {
                    changeTitle(R.string.title_wallet_pwd_reset)
                    oldPwdValid = true

                    old_pwd_layout.visibility = View.GONE
                    find_pwd_btn.visibility = View.GONE
                    // INVISIBLE, unlike GONE, keeps the tip's space in the layout.
                    tip_text.visibility = View.INVISIBLE

                    new_pwd_input.hint = getString(R.string.label_wallet_pwd_input)
                    tip_text.text = getString(R.string.label_wallet_pwd_change_tip)
                }
            }
            else -> {
                changeTitle(R.string.title_wallet_pwd_set)
                // Change mode needs the old password typed before commit can be enabled.
                oldPwdValid = false

                old_pwd_layout.visibility = View.VISIBLE
                find_pwd_btn.visibility = View.VISIBLE
                tip_text.visibility = View.VISIBLE

                new_pwd_input.hint = getString(R.string.label_wallet_pwd_input_new)
                tip_text.text = getString(R.string.label_wallet_pwd_set_tip)
            }
        }

        old_pwd_input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if (s.isEmpty()) {
                    old_pwd_del_btn.visibility = View.GONE
                } else {
                    old_pwd_del_btn.visibility = View.VISIBLE
                }
                // Valid only at exactly six characters, so five or seven characters disable
                // commit.
                oldPwdValid = s.length == 6
                commitEnabled = oldPwdValid && newPwdValid
                commit_btn.isEnabled = commitEnabled

            }
        })

        old_pwd_del_btn.setOnClickListener {
            // Clearing the text fires the watcher, which hides this button and disables commit.
            old_pwd_input.setText("")
        }

        new_pwd_input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if (s.isEmpty()) {
                    new_pwd_del_btn.visibility = View.GONE
                } else {
                    new_pwd_del_btn.visibility = View.VISIBLE
                }
                newPwdValid = s.length == 6
                commitEnabled = oldPwdValid && newPwdValid
                commit_btn.isEnabled = commitEnabled
            }
        })

        new_pwd_del_btn.setOnClickListener {
            new_pwd_input.setText("")
        }

        old_show_pwd_btn.isSelected = oldPwdVisible
        old_show_pwd_btn.setOnClickListener {
            oldPwdVisible = !oldPwdVisible
            // HideReturnsTransformationMethod shows plain text and PasswordTransformationMethod
            // masks it.
            old_pwd_input.transformationMethod = if (oldPwdVisible) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor to the end of the text after the display mode changes.
            old_pwd_input.setSelection(old_pwd_input.text.toString().length)
            old_show_pwd_btn.isSelected = oldPwdVisible
        }

        new_show_pwd_btn.isSelected = newPwdVisible
        new_show_pwd_btn.setOnClickListener {
            newPwdVisible = !newPwdVisible
            new_pwd_input.transformationMethod = if (newPwdVisible) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            new_pwd_input.setSelection(new_pwd_input.text.toString().length)
            new_show_pwd_btn.isSelected = newPwdVisible
        }

        // Starts disabled in every mode until the watchers see valid input.
        commit_btn.isEnabled = commitEnabled
        commit_btn.setOnClickListener {
            // The values are trimmed before sending, so input that enabled the button can come out
            // shorter than six characters; the length checks below catch this.
            val newPwd = new_pwd_input.text.toString().trim()
            val oldPwd = old_pwd_input.text.toString().trim()
            when (type) {
                1 -> {
                    if (changeCode.isEmpty() || ctfId.isEmpty()) {

                        if (newPwd.length < 6) {
                            toast.show(R.string.warning_pwd_short)
                            return@setOnClickListener
                        }

                        progressDialog.show()
                        // The initial setting sends only the token and the new password.
                        userApi.setWalletPwd(dataManager.getToken(), Utils.getPubPar(newPwd)).enqueue(resultCallback)
                    } else {

                        if (newPwd.length < 6) {
                            toast.show(R.string.warning_pwd_short)
                            return@setOnClickListener
                        }

                        progressDialog.show()
                        // The reset sends ctfId and changeCode from the intent together with the
                        // new password.
                        userApi.resetWalletPwd(dataManager.getToken(), ctfId, changeCode, Utils.getPubPar(newPwd)).enqueue(resultCallback)
                    }
                }
                else -> {

                    if (newPwd.length < 6) {
                        toast.show(R.string.warning_pwd_short)
                        return@setOnClickListener
                    }

                    // Checked after the new password; both failures show the same warning.
                    if (oldPwd.length < 6) {
                        toast.show(R.string.warning_pwd_short)
                        return@setOnClickListener
                    }

                    progressDialog.show()
                    userApi.changeWalletPwd(dataManager.getToken(), Utils.getPubPar(oldPwd), Utils.getPubPar(newPwd)).enqueue(resultCallback)
                }
            }
        }

        find_pwd_btn.setOnClickListener {
            // This request code must match the one checked in onActivityResult.
            startActivityForResult(Intent(this, WalletPwdForgetActivity::class.java), 515)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves this screen open.
        if (requestCode == 515 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {

        // RESULT_OK is set only after a successful API call; otherwise the default result is
        // returned.
        if (setSuccessful) {
            setResult(Activity.RESULT_OK)
        }

        super.onBackPressed()
    }

    /**
     * All three API calls share this callback. Each click path shows the progress dialog before
     * enqueueing, and both callback methods dismiss it.
     */
    private val resultCallback = object: Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                val br = response.body()
                // A null body gives a null result_code, which falls to the else branch.
                when (br?.result_code) {
                    0 -> {
                        // The lambda given to toast.show sets the success flag and then calls
                        // onBackPressed, so the caller receives RESULT_OK.
                        toast.show(br?.result) {
                            setSuccessful = true
                            onBackPressed()
                        }
                    }
                    // Opens UpdateCtfActivity and does not finish this screen.
                    1999 -> {
                        toast.show(br?.result) {
                            startActivity(Intent(this@WalletPwdSettingActivity, UpdateCtfActivity::class.java))
                        }
                    }
                    else -> toast.show(br?.result)
                }
            } else {
                // An HTTP error response shows the same message as a network failure.
                toast.show(R.string.label_api_no_response)
            }
        }
    }

}
