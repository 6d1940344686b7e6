/*
 * Lets the user type a six-character wallet payment password and submit it, either as a reset or
 * as a first-time set. onCreate reads the change code and certificate id extras, then wires the
 * input watcher, the show/hide toggle and the commit button. The commit handler calls
 * resetWalletPwd when both extras are non-empty and setWalletPwd otherwise, passing the password
 * through Utils.getPubPar. Both calls share one ResetResponseCallback. That callback dismisses the
 * progress dialog and shows either a result dialog, a plain toast, or a toast carrying a block
 * that opens UpdateCtfActivity. Clicking the success dialog sets setSuccessful, which makes
 * onBackPressed return RESULT_OK to the caller.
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
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.WalletPasswordResultDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_wallet_pay_password_set.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPasswordResetActivity : BaseActivity() {

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    private var showPassword = false
    /**
     * Becomes true only from the success dialog's click, and onBackPressed reads it to decide the
     * activity result.
     */
    private var setSuccessful = false
    private var commitEnabled = false
    private var newPwdValid = false
    /**
     * Both stay empty when the extras are absent, and an empty value sends the commit handler down
     * the set path instead of the reset path.
     */
    private var changeCode = ""
    private var ctfId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        val code = intent.getStringExtra("change_code")
        val ctf = intent.getStringExtra("ctf_id")
        if (code != null) {
            changeCode = code
        }
        if (ctf != null) {
            ctfId = ctf
        }
        // The layout must be set before the synthetic view properties below are used, since they
        // are looked up in this content view.
        setContentView(R.layout.activity_wallet_pay_password_set)

        new_pwd_input.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                new_pwd_del_btn.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                // The button is enabled only at exactly six characters, so five or seven
                // characters disable it.
                newPwdValid = s.length == 6
                commitEnabled = newPwdValid
                commit_btn.isEnabled = commitEnabled
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        new_pwd_del_btn.setOnClickListener {
            new_pwd_input.setText("")
        }


        // Starts unselected, matching the masked input, because showPassword begins false.
        new_show_pwd_btn.isSelected = showPassword
        new_show_pwd_btn.setOnClickListener {
            showPassword = !showPassword
            val inputView = new_pwd_input
            if (showPassword) {
                inputView.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                inputView.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val text: String = inputView.text.toString()
            // Places the cursor after the last character once the transformation method has been
            // swapped.
            inputView.setSelection(text.length)
            new_show_pwd_btn.isSelected = showPassword
        }

        btn_back.setOnClickListener { finish() }

        // Starts disabled, since commitEnabled stays false until the text watcher first runs.
        commit_btn.isEnabled = commitEnabled
        commit_btn.setOnClickListener {
            // The text is trimmed, so six typed characters such as " 12345" become five and fail
            // the length check below despite the enabled button.
            val newPwdStr = (new_pwd_input.text.toString()).trim()

            // With a change code and certificate id the password is reset, otherwise it is set
            if (changeCode.isNotEmpty() && ctfId.isNotEmpty()) {
                if (newPwdStr.length < 6) {
                    toast.show(R.string.warning_pwd_short)
                    return@setOnClickListener
                }

                // The progress dialog is shown before the call is enqueued, and both callback
                // methods dismiss it.
                progressDialog.show()
                userApi.resetWalletPwd(dataManager.getToken(), ctfId, changeCode, Utils.getPubPar(newPwdStr)).enqueue(resultCallback)

            } else {
                if (newPwdStr.length < 6) {
                    toast.show(R.string.warning_pwd_short)
                    return@setOnClickListener
                }

                progressDialog.show()
                userApi.setWalletPwd(dataManager.getToken(), Utils.getPubPar(newPwdStr)).enqueue(resultCallback)
            }

        }

    }


    /**
     * Shared by the reset and set calls, so it cannot tell which request produced the response.
     */
    inner class ResetResponseCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val code = response.body()?.result_code
                // A result_code of 0 counts as success; a null body gives a null code and falls
                // through to the final else branch.
                if (code != null && code == 0) {
                    val dialog = WalletPasswordResultDialog(this@WalletPasswordResetActivity, click = {
                        setSuccessful = true
                        onBackPressed()
                    })
                    // Falls back to a fixed message when the body carries no result text.
                    val msg = response.body()?.result ?: "支付密码修改成功"
                    dialog.title(msg)
                    dialog.show()
                } else if (code != null && code == 1999) {
                    toast.show(response.body()?.result) {
                        startActivity(Intent(this@WalletPasswordResetActivity, UpdateCtfActivity::class.java))
                    }

                } else {
                    toast.show(response.body()?.result)

                }

            } else {
                // Reached for a null response or a non-2xx HTTP status, while transport errors go
                // to onFailure.
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Initialized during construction, before onCreate runs, so the commit handler always finds it
     * set.
     */
    private val resultCallback = ResetResponseCallback()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 515 with RESULT_OK is passed back to the caller, after which the screen
        // closes; all other results are ignored.
        if (requestCode == 515) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Without a clicked success dialog, the activity result is left at its default.
        if (setSuccessful) {
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }


}
