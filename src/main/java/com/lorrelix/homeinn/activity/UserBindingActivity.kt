/*
 * Binds a third-party account, identified by the "uid" and "type" extras, to a phone number and
 * password, then signs the user in through the user API. The Next button is enabled only while a
 * phone is present and the password has at least six characters. A successful signByThird stores
 * the returned token in authToken and chains getUserInfo. UserInfoCallback saves the merged user
 * to UserSession, registers a push alias on a background thread and, when a token exists, requests
 * user tags. UserTagCallback closes the activity with RESULT_OK, and back press closes it with
 * RESULT_CANCELED.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as LoadingDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginResult
import com.lorrelix.homeinn.model.UserInfo2
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.UserSession
import kotlinx.android.synthetic.main.activity_user_binding.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBindingActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: LoadingDialog
    private lateinit var toast: ToastHelper

    /**
     * phoneSet and pwdSet are the two flags that showProgressAnimation combines to enable the Next
     * button.
     */
    private var phoneSet = false

    private var pwdSet = false

    private var passwordVisible = false

    /**
     * Set from the signByThird response and read by both later callbacks to fill in an auth_token
     * their payloads lack; it becomes null if that response carries no token.
     */
    private var authToken: String? = ""

    private var uid: String = ""

    private var type: String = ""

    private val userInfoCallback = UserInfoCallback()

    private val userTagCallback = UserTagCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_binding)
        userApi = ApiFactory.create(UserAPIService::class.java)
        progressDialog = LoadingDialog(this)

        toast = ToastHelper(this)
        // Both extras are passed unchanged to signByThird when Next is pressed.
        uid = intent.getStringExtra("uid")
        type = intent.getStringExtra("type")

        // passwordVisible starts false, so the field first shows the invisible icon and masked
        // text.
        show_pwd_btn.setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        show_pwd_btn.setOnClickListener {
            passwordVisible = !passwordVisible
            val input = bind_pwd_input
            if (passwordVisible) {
                input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the caret after the last character once the transformation is swapped, e.g. at
            // 8 for an 8-character password.
            val pos = input.text.toString().length
            input.setSelection(pos)
            show_pwd_btn.setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            input.postInvalidate()
        }

        // A phone already stored in the session is prefilled and locked so it cannot be edited.
        val user = UserSession.getUser()
        if (user != null) {
            if (!user.phone.isNullOrEmpty()) {
                val phoneInput = bind_phone_input
                phoneInput.setText(user.phone)
                phoneInput.isEnabled = false
                // The text watcher is attached only further down, so this setText does not reach
                // onTextChanged and phoneSet must be set here directly.
                phoneSet = phoneInput.text.isNotEmpty()
            }

        }


        bind_phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Any non-empty text counts as a phone; no format check is made before enabling Next.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                phone_del_btn.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                phoneSet = s.isNotEmpty()
                showProgressAnimation()
            }
        })

        phone_del_btn.setOnClickListener {
            // Clearing the text fires onTextChanged, which hides this button and disables Next.
            bind_phone_input.setText("")
        }

        bind_pwd_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                pwd_del_btn.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                // A password counts only from six characters: "abc12" keeps Next disabled,
                // "abc123" enables it once a phone is set.
                pwdSet = s.length >= 6
                showProgressAnimation()
            }

        })

        pwd_del_btn.setOnClickListener {
            bind_pwd_input.setText("")
        }

        bind_next_btn.setOnClickListener {
            val phone = bind_phone_input.text.toString()
            // The password goes through Utils.getPubPar before sending, while the phone is sent as
            // typed.
            val pwd = Utils.getPubPar(bind_pwd_input.text.toString())
            signInThird(uid, type, phone, pwd)
        }

    }

    /**
     * Shows the progress dialog and calls signByThird. A non-zero result_code shows the server's
     * result text. Code 0 with a token starts getUserInfo and leaves the dialog open for the
     * chained requests. extra is never passed here, so it stays empty.
     */
    private fun signInThird(uid: String, type: String, phone: String = "", pwd: String = "", extra: String = "") {
        progressDialog.show()
        userApi.signByThird(uid, type, phone, pwd, extra).enqueue(object : Callback<ApiResponse<UserInfo2>> {
            override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, t: Throwable?) {
                Log.e("upsilon", "onFailure data > $call ", t)
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }

            override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
                if (response!!.isSuccessful) {
                    // A missing body yields code 0 and so takes the success branch, where the
                    // missing token leads to the generate-failed warning.
                    val code = response.body()?.result_code ?: 0
                    if (code != 0) {
                        progressDialog.dismiss()
                        val result = response.body()?.result ?: throw NullPointerException()
                        toast.show(result)
                    } else {
                        authToken = response.body()?.data?.auth_token
                        if (!TextUtils.isEmpty(authToken)) {
                            progressDialog.show()
                            // Reads the token again from the body; it was already checked
                            // non-empty just above.
                            val token = response.body()?.data?.auth_token ?: throw NullPointerException()
                            userApi.getUserInfo(token).enqueue(userInfoCallback)
                        } else {

                            progressDialog.dismiss()
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }
                } else {
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }
            }


        })
    }

    /**
     * Handles getUserInfo: stores the user, sets up the push alias and chains the tag request, or
     * on errors dismisses the dialog and shows a message.
     */
    inner class UserInfoCallback : retrofit2.Callback<ApiResponse<UserInfo2>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    var userInfo = response.body()?.data
                    if (userInfo != null) {
                        // Copies the sign-in token into the user info when the server omitted it,
                        // so the session keeps a usable token.
                        if (authToken != null && authToken != "" && userInfo.auth_token.isNullOrEmpty()) {
                            userInfo.auth_token = authToken!!
                        }
                        if (!userInfo.auth_token.isNullOrEmpty()) {
                            // The stored session user is merged with the fresh info before saving.
                            userInfo = Utils.merge(UserSession.getUser(), userInfo, 0)
                            UserSession.save(userInfo)
                            //添加Alias &&  更新用户tag信息
                        }
                        // The alias thread reads UserSession only when it runs, so it sees the
                        // user saved above.
                        val mPushAgent = PushAgent.getInstance(this@UserBindingActivity)
                        AddAliasThread(mPushAgent).start()
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            // This branch does not dismiss the dialog; UserTagCallback dismisses
                            // it and finishes the activity.
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                        }
                        // userInfo is saved again here, also when it holds no token.
                        UserSession.save(userInfo)
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result ?: throw NullPointerException())
                    val mPushAgent = PushAgent.getInstance(this@UserBindingActivity)
                    DeleteAliasThread(mPushAgent).start()
                    UserSession.clear(this@UserBindingActivity)
                } else {
                    progressDialog.dismiss()
                    toast.show(response.body()?.result ?: throw NullPointerException())
                }
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        //add UMeng Alias
        inner class AddAliasThread(private val mPushAgent: PushAgent) : Thread() {
            /**
             * Registers the stored user's code as an alias of type "homeinns" off the main thread;
             * errors are only printed.
             */
            override fun run() {
                try {
                    val user = UserSession.getUser()
                    if (user != null) {
                        mPushAgent.addAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        //del UMeng Alias
        inner class DeleteAliasThread(private val mPushAgent: PushAgent) : Thread() {
            /**
             * The user is captured when the thread is constructed, before UserSession.clear runs,
             * so the alias removal still uses the old user's code.
             */
            private val user = UserSession.getUser()
            override fun run() {
                try {
                    if (user != null) {
                        mPushAgent.deleteAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Handles getUserTag; every path, failure included, ends with RESULT_OK and finish, so the
     * binding counts as done even when the tags cannot be fetched.
     */
    inner class UserTagCallback : retrofit2.Callback<ApiResponse<LoginResult>> {
        override fun onFailure(call: Call<ApiResponse<LoginResult>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        override fun onResponse(call: Call<ApiResponse<LoginResult>>?, response: Response<ApiResponse<LoginResult>>?) {
            progressDialog.dismiss()
            if (response!!.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null) {
                        // Same token fill-in as in UserInfoCallback, applied to the LoginResult
                        // payload before it is saved.
                        if (authToken != null && authToken != "" && (data.auth_token == null || data.auth_token == "")) {
                            data.auth_token = authToken
                        }
                        if (data.auth_token != null) {
                            UserSession.save(data)
                        }
                        // With a login message, finishing waits until the toast's callback runs;
                        // the return skips the immediate finish below.
                        if (data.login_msg != null && data.login_msg != "") {
                            toast.show(data.login_msg ?: throw NullPointerException()) {
                                val intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                            return
                        }
                    }
                }
            }
            // Reached when there is no message, no data or a non-zero code.
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Leaving by back press reports RESULT_CANCELED, unlike every completion path, which reports
     * RESULT_OK.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Only toggles whether Next can be pressed; it is called from both text watchers after each
     * flag update.
     */
    private fun showProgressAnimation() {
        bind_next_btn.isEnabled = pwdSet && phoneSet
    }
}
