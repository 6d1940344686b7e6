/*
 * Collects a new password and submits it through the user API along with three strings from the
 * launching intent. A text watcher keeps the next button enabled only while the input has six or
 * more characters. A click re-checks the trimmed text, shows progress and enqueues the request.
 * The shared callback clears progress and then either shows the dialog, an inline server message
 * or a toast. The ll_root panel slides in on resume and out on pause.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.ChangePwdDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_change_new_pwd.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeNewPwdActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var dialog: ChangePwdDialog
    private lateinit var toast: HomeInnToastDialog
    private var passwordVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in, 0)
        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        // The layout must be inflated before initViews, because the synthetic view references
        // there resolve against it.
        setContentView(R.layout.activity_change_new_pwd)
        initViews()
    }

    /**
     * Runs from onPause: plays slide_down on ll_root and hides it.
     */
    private fun loadFestivalProgress() {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        ll_root.startAnimation(slideDown)
        ll_root.visibility = View.GONE
    }

    /**
     * Runs from onResume: plays slide_up on ll_root and makes it visible.
     */
    private fun setupToolbar() {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        ll_root.startAnimation(slideDown)
        ll_root.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        setupToolbar()
    }

    override fun onPause() {
        super.onPause()
        loadFestivalProgress()
    }

    override fun onBackPressed() {
        // The keyboard is hidden before leaving so it does not stay open during the slide_down
        // exit.
        val imm: InputMethodManager? =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.slide_down)
    }

    private fun initViews() {
        fr_root.setOnClickListener { onBackPressed() }
        toolbar_split.visibility = View.GONE
        // The dialog's action closes this screen through the same back path, so the keyboard and
        // exit animation are handled there too.
        dialog = ChangePwdDialog(this) { onBackPressed() }
        toolbar_split.visibility = View.GONE
        pwd_del_btn.visibility = View.GONE
        show_pwd_btn.isSelected = passwordVisible
        show_pwd_btn.setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                pwd_input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwd_input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val ctn = pwd_input.text.toString()
            // Moves the cursor to the end of the text after the transformation changes.
            pwd_input.setSelection(ctn.length)
            show_pwd_btn.isSelected = passwordVisible
            pwd_input.postInvalidate()
        }

        val pwdTxt: String = pwd_input.text.toString().trim()
        // Initial state for any prefilled text; the watcher below takes over once the user types.
        next_btn.isEnabled = pwdTxt.isNotEmpty() && pwdTxt.length >= 6
        pwd_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses the untrimmed length. For example, "  abcd  " has 8 characters and enables
                // the button, but trims to "abcd" (4 characters) on click and is rejected.
                next_btn.isEnabled = s.isNotEmpty() && s.length >= 6
                tv_error.visibility = View.INVISIBLE
                // The clear button is shown only while there is text to delete.
                if (s.isNotEmpty()) {
                    pwd_del_btn.visibility = View.VISIBLE
                } else {
                    pwd_del_btn.visibility = View.GONE
                }

            }

        })
        pwd_del_btn.setOnClickListener {
            // Clearing the text fires onTextChanged, which hides this button again and disables
            // next.
            pwd_input.setText("")
        }
        next_btn.setOnClickListener {
            val pwdTxt: String = pwd_input.text.toString().trim()
            if (pwdTxt.length < 6) {
                tv_error.text = getText(R.string.warning_need_pwd)
            } else {
                showStatus(STATUS_PROGRESS)
                // A missing extra is sent as an empty string, and the password goes through
                // Utils.getPubPar rather than as plain text.
                userApi.postRestPwd(
                    intent.getStringExtra("find_tel") ?: "",
                    intent.getStringExtra("find_code") ?: "",
                    intent.getStringExtra("find_name") ?: "",
                    Utils.getPubPar(pwdTxt)
                ).enqueue(restPwdCallback)
            }
        }
    }

    private val restPwdCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(
            call: Call<ApiResponse<Any>>,
            response: Response<ApiResponse<Any>>?
        ) {
            // Progress is cleared first so that every outcome leaves the screen interactive.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // A null body fails this test and falls through to the error branch, which then
                // shows the toast because result is null too.
                if (response.body()?.result_code == 0) {
                    dataManager.save(this@ChangeNewPwdActivity)
                    dialog.show()
                } else {
                    // A non-empty server message is shown inline in tv_error; otherwise a generic
                    // failure toast appears.
                    if (response.body()?.result.isNullOrEmpty())
                        toast.show(R.string.warning_rest_pwd_failed)
                    else {
                        tv_error?.visibility = View.VISIBLE
                        tv_error?.text = response.body()?.result
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        // Network or parsing failures get the same toast as an unsuccessful HTTP status.
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }

    }

}
