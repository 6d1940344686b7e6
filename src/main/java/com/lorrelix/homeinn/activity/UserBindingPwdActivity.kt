/*
 * Lets a user who signed in through a third-party account bind a phone number and password, then
 * completes the sign-in. The uid and type intent extras, the phone field and the password (passed
 * through Utils.getPubPar) go to signByThird. A non-empty auth_token in that reply starts
 * getUserInfo; on success it saves the merged user, registers a push alias on a worker thread and
 * requests getUserTag. The tag reply saves login data and finishes with RESULT_OK and
 * is_show_dialog set. The authToken field carries the token from the first call into both later
 * callbacks, which use it to fill payloads that lack their own.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_user_binding_pwd.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserBindingPwdActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    /**
     * Starts false, so the password is masked and the eye button unselected until the first tap.
     */
    private var passwordVisible = false
    /**
     * phoneSet and pwdSet are the two conditions that updateNextButton combines with AND; phoneSet
     * is also set directly in onCreate when a stored phone is prefilled.
     */
    private var phoneSet: Boolean = false
    private var pwdSet: Boolean = false
    /**
     * Token from signByThird. userInfoCallback and userTagCallback copy it into payloads whose own
     * auth_token is null or empty. Both checks treat the initial empty string like null.
     */
    private var authToken: String? = ""
    /**
     * uid and type come from the intent extras in onCreate and are passed unchanged to
     * signByThird.
     */
    private var uid: String = ""
    private var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fade-in enter transition, paired with the fade-out set in onBackPressed.
        overridePendingTransition(R.anim.fade_in, 0)
        setContentView(R.layout.activity_user_binding_pwd)
        val context: Context = this
        dataManager = DataManager(context)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        progressDialog = HomeInnProgressDialog(context)
        toast = HomeInnToastDialog(context)
        // Both extras are required: a missing extra is null, and assigning it to these non-null
        // properties throws here.
        uid = intent.getStringExtra("uid")
        type = intent.getStringExtra("type")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.background = ContextCompat.getDrawable(context, R.drawable.layout_member_price_bg)
        // Tapping the root frame acts like back, hiding the keyboard and fading out.
        findViewById<FrameLayout>(R.id.fr_root).setOnClickListener {
            onBackPressed()
        }
        // Syncs the eye icon with the initial masked state before any toggle.
        findViewById<ImageView>(R.id.show_pwd_btn).isSelected = passwordVisible
        findViewById<ImageView>(R.id.show_pwd_btn).setOnClickListener {
            passwordVisible = !passwordVisible
            // HideReturnsTransformationMethod shows the password as plain text, and
            // PasswordTransformationMethod masks it.
            if (passwordVisible) {
                bind_pwd_input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                bind_pwd_input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // After the transformation is swapped, the cursor is placed back at the end of the
            // current text.
            val text = bind_pwd_input.text.toString()
            bind_pwd_input.setSelection(text.length)
            show_pwd_btn.isSelected = passwordVisible
        }

        // A stored user with a non-empty phone prefills and locks the phone field. setText runs
        // before the watcher below is attached, so phoneSet is set by hand here.
        if (dataManager.currentUser() != null && !dataManager.currentUser()?.phone.isNullOrEmpty()) {
            bind_phone_input.setText(dataManager.currentUser()?.phone
                    ?: "")
            bind_phone_input.isEnabled = false
            phoneSet = bind_phone_input.text.isNotEmpty()
        }

        bind_phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Shows the clear button only for non-empty text and re-checks the next button after
            // every edit.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.phone_del_btn).visibility = View.VISIBLE
                }
                phoneSet = s.isNotEmpty()
                updateNextButton()
            }
        })
        // Clearing through setText fires the watcher, which hides this button and disables the
        // next button.
        findViewById<ImageView>(R.id.phone_del_btn).setOnClickListener {
            bind_phone_input.setText("")
        }

        bind_pwd_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageView>(R.id.pwd_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.pwd_del_btn).visibility = View.VISIBLE
                }
                // Needs at least 6 characters: for example, 5 characters leaves the next button
                // disabled and 6 enables it if a phone is present.
                pwdSet = s.length >= 6
                updateNextButton()
            }
        })
        findViewById<ImageView>(R.id.pwd_del_btn).setOnClickListener {
            bind_pwd_input.setText("")
        }
        // The code argument is omitted, so it defaults to an empty string.
        bind_next_btn.setOnClickListener {
            loginByThird(uid, type, bind_phone_input.text.toString(), Utils.getPubPar(bind_pwd_input.text.toString()))
        }
        // The login-by-code link only returns to the previous screen.
        findViewById<TextView>(R.id.txt_jump_to_login_by_code).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Enabled only while the phone is non-empty and the password has 6 or more characters.
     */
    private fun updateNextButton() {
        bind_next_btn.isEnabled = pwdSet && phoneSet
    }

    /**
     * Slides ll_root up into view. It runs from onResume, so the panel animates in each time the
     * activity comes to the foreground.
     */
    private fun setupToolbar() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        ll_root.startAnimation(animation)
        ll_root.visibility = View.VISIBLE
    }

    /**
     * The reverse of setupToolbar: it slides ll_root down and hides it when the activity pauses.
     */
    private fun loadFestivalProgress() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        ll_root.startAnimation(animation)
        ll_root.visibility = View.GONE

    }

    /**
     * Hides the soft keyboard, then replaces the exit transition with a fade-out after
     * super.onBackPressed has started finishing the activity.
     */
    override fun onBackPressed() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        setupToolbar()
    }

    override fun onPause() {
        super.onPause()
        loadFestivalProgress()
    }

    /**
     * First step of the chain. The progress dialog stays up when a token arrives, because
     * getUserInfo continues the same flow. Every other branch dismisses it and shows a toast: an
     * empty token gives the user-generation warning, a nonzero result_code gives the server's
     * result text, and an HTTP error or network failure gives the no-response message.
     */
    private fun loginByThird(uid: String, type: String, phone: String = "", pwd: String = "", code: String = "") {
        progressDialog.show()
        userApi.signByThird(uid, type, phone, pwd, code).enqueue(object : Callback<ApiResponse<UserInfo>> {
            override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
                if (response!!.isSuccessful) {
                    if (response.body()?.result_code == 0) {
                        // Kept in the field so the user-info and tag callbacks can fall back to
                        // it.
                        authToken = response.body()?.data?.auth_token
                        if (!TextUtils.isEmpty(authToken)) {
                            progressDialog.show()
                            userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                        } else {
                            progressDialog.dismiss()
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    } else {
                        progressDialog.dismiss()
                        toast.show(response.body()?.result!!)
                    }
                } else {
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }
            }

            override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
                Log.e("upsilon", "onFailure data > $call ", t)
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        })
    }

    /**
     * Last step of the chain. It dismisses the progress dialog on every outcome, and every path
     * ends with RESULT_OK and is_show_dialog=true. The caller gets the same result whether the tag
     * call succeeded or failed.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {

        override fun onResponse(call: Call<ApiResponse<LoginData>>?, response: Response<ApiResponse<LoginData>>?) {
            progressDialog.dismiss()
            if (response!!.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data != null) {
                        // A payload without its own token gets the one from signByThird, so
                        // saveLoginData can still run. For example, data.auth_token "" with
                        // authToken "abc" is saved with "abc".
                        if (authToken != null && authToken != "" && (data.auth_token == null || data.auth_token == "")) {
                            data.auth_token = authToken
                        }
                        if (data.auth_token != null) {
                            dataManager.saveLoginData(data)
                        }
                        val msg = data.login_msg
                        // With a login message, finishing moves into the block passed to
                        // toast.show, and the early return skips the immediate finish below.
                        if (msg != null && msg != "") {
                            toast.show(msg) {
                                val intent = Intent()
                                intent.putExtra("is_show_dialog", true)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                            return
                        }
                    }
                }
            }
            // Reached on an HTTP error, a nonzero result_code, null data, or a null or empty
            // login_msg.
            val intent = Intent()
            intent.putExtra("is_show_dialog", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        override fun onFailure(call: Call<ApiResponse<LoginData>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            val intent = Intent()
            intent.putExtra("is_show_dialog", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Second step of the chain. On success it saves the user, registers the push alias and hands
     * off to getUserTag, whose callback dismisses the dialog. Null data, error codes and failures
     * dismiss the dialog here instead.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val userInfo = response.body()?.data
                    if (userInfo != null) {
                        var newUser: UserInfo = userInfo

                        // Same token fallback as in userTagCallback: an empty auth_token is
                        // replaced by the one from signByThird.
                        if (authToken != null && authToken != "" && newUser.auth_token.isNullOrEmpty()) {
                            newUser.auth_token = authToken!!
                        }
                        if (newUser.auth_token?.isNotEmpty() == true) {
                            // merge with the stored user before saving
                            newUser = Utils.mergeUser(dataManager.currentUser(), newUser, 0)
                            dataManager.saveUser(newUser)
                        }
                        // Registers the stored user's code as a push alias of type homeinns on a
                        // new thread. The user is read inside the thread, and any exception is
                        // only printed.
                        val pushAgent = PushAgent.getInstance(this@UserBindingPwdActivity)
                        object : Thread() {
                            override fun run() {
                                try {
                                    val user = dataManager.currentUser()
                                    if (user != null) {
                                        pushAgent.addAlias(user.code, "homeinns", PushAliasCallback)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }.start()
                        // Copied to a local so the check and the call see the same value. The tag
                        // request, which dismisses the dialog and finishes the activity, is sent
                        // only when the token is non-empty.
                        val token = authToken
                        if (!token.isNullOrEmpty()) {
                            userApi.getUserTag(token!!).enqueue(userTagCallback)
                        }
                        // Saved whether or not it carries a token, unlike the guarded save above.
                        dataManager.saveUser(newUser)

                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else {
                    // these result codes also sign the user out locally
                    if (response.body()?.result_code == 1043 ||
                            response.body()?.result_code == 1403) {
                        progressDialog.dismiss()
                        toast.show(response.body()?.result!!)
                        // The alias is deleted using the stored user's code. That read happens
                        // here, before the thread starts and clearUser runs.
                        val pushAgent = PushAgent.getInstance(this@UserBindingPwdActivity)
                        val user = dataManager.currentUser()
                        object : Thread() {
                            override fun run() {
                                try {
                                    if (user != null) {
                                        pushAgent.deleteAlias(user.code, "homeinns", PushDeleteAliasCallback)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }.start()
                        // Clears the local user right after the delete thread starts, using this
                        // activity as the context.
                        dataManager.clearUser(this@UserBindingPwdActivity)
                    } else {
                        // Any other nonzero result_code shows the server's result text and keeps
                        // the activity open.
                        progressDialog.dismiss()
                        toast.show(response.body()?.result!!)

                    }
                }
            } else {
                // A null or unsuccessful HTTP response.
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        // Network or conversion failure: the error is logged, the dialog dismissed and the
        // no-response message shown, leaving the form open for another try.
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
}
