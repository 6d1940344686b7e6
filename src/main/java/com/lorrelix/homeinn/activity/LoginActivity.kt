/*
 * Runs the phone-number login screen, which asks the server for a verification code and then opens
 * the verify screen. Tapping the next button first checks login info saved by `DataManager`; a
 * matching entry under a minute old skips the network. Otherwise `loginCallback` acts on the
 * server's result code: it opens the verify page, asks for a sign-up code through
 * `signUpCallback`, or shows `NameFixDialog`, whose retry goes back through `loginCallback`.
 * `verifyType` and `phone` carry state between the click handler, the callbacks and
 * `openVerifyPage`. `onActivityResult` passes successful child results back to this screen's
 * caller and closes it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.CustomerServiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.NameFixDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.view.ProgressLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var fixDialog: NameFixDialog
    /**
     * Request code checked in onActivityResult; a RESULT_OK reply carrying it is forwarded to the
     * caller the same way as the verify results.
     */
    private val loginRequestCode = 998

    /**
     * Chooses the verify flow: 272 opens the code-login verify page for request 1001, and 273
     * opens the sign-up verify page for request 2000. The callbacks rewrite it, and signUpCallback
     * reads it when it opens the page.
     */
    private var verifyType = 272
    /**
     * Trimmed number captured on each next-button tap; the sign-up code request and the name-fix
     * retry both send this value, not the live text field.
     */
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in,0)
        // Created before userApi because ApiFactory.create takes the DataManager.
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // The layout must be set before loadFestivalProgress, because it looks up every view by
        // id.
        setContentView(R.layout.activity_login1)
        loadFestivalProgress()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // A relaunch carrying register_success closes this screen straight away.
            if (it.getBooleanExtra("register_success", false)) {
                onBackPressed()
            }
        }
    }


    private fun loadFestivalProgress() {
        // The lambda receives the name typed into the dialog. It shows the dialog's loading state
        // and resends the login-code request with that name, so loginCallback handles the reply
        // again.
        fixDialog = NameFixDialog(this, R.style.AppDialog, { fixName ->
            fixDialog.setLoadStatus(true)
            userApi.getLoginCode(phone, fixName!!).enqueue(loginCallback)
        })

        findViewById<ImageView>(R.id.ll_close).setOnClickListener { onBackPressed() }

        val phoneEt = findViewById<EditText>(R.id.et_phone)


        val submitBtn = findViewById<TextView>(R.id.btn_next)
        // Stays disabled until the watcher below sees exactly 11 characters.
        submitBtn.isEnabled = false
        phoneEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val phone = findViewById<EditText>(R.id.et_phone).text.toString()
                val btn = findViewById<TextView>(R.id.btn_next)
                // Length 11 already implies non-empty. The check counts untrimmed text, so "138
                // 0000000" also enables the button.
                if (phone.isNotEmpty() && phone.length == 11) {
                    btn.isEnabled = true
                } else {
                    btn.isEnabled = false
                }
            }

        })
        findViewById<TextView>(R.id.btn_next).setOnClickListener {
            var name = ""
            // Trimmed here, unlike in the watcher; openVerifyPage still sends the untrimmed field
            // text.
            val phone = findViewById<EditText>(R.id.et_phone)?.text.toString().trim()
            this.phone = phone
            val local = dataManager.getLoginInfo()
            // Reuses a code sent less than 60 000 ms ago to the same number. For example, saved at
            // T and tapped at T+30 s, it passes; at T+61 s it falls through to a new request. Type
            // 1001 marks a login code saved by loginCallback.
            if(local.has("phone") && local.get("phone").isJsonPrimitive &&
                    local.get("phone").asString == phone &&  local.has("time") &&
                    local.get("time").isJsonPrimitive && (System.currentTimeMillis()-local.get("time").asLong< 60*1000)
                    && local.has("type") && local.get("type").isJsonPrimitive
                    && local.get("type").asInt == 1001){
                verifyType = 272
                if(local.has("name") && local.get("name").isJsonPrimitive){
                    name = local.get("name").asString ?: ""
                }
                // The saved send time is passed on so the verify page can continue from it; it is
                // only added when greater than 100.
                openVerifyPage(verifyType, name,local.get("time").asLong)
                return@setOnClickListener
            }
            // Same freshness test, but for any other saved type, such as 1002 written by
            // signUpCallback, which leads to the sign-up verify page without a name or time.
            if(local.has("phone") && local.get("phone").isJsonPrimitive &&
                    local.get("phone").asString == phone &&  local.has("time") &&
                    local.get("time").isJsonPrimitive && (System.currentTimeMillis()-local.get("time").asLong< 60*1000)
                    && local.has("type") && local.get("type").isJsonPrimitive
                    && local.get("type").asInt != 1001){
                verifyType = 273
                openVerifyPage(verifyType, "",0)
                return@setOnClickListener
            }

            // Stricter than the watcher: the number must also start with "1".
            if (phone != "" && phone.length == 11 && phone.startsWith("1")) {
                progressDialog.show()
                // An empty name means a first attempt; the name-fix dialog sends a non-empty one.
                userApi.getLoginCode(phone, "").enqueue(loginCallback)
            } else {
                toast.show(R.string.label_login_need_phone)
            }
        }
        findViewById<TextView>(R.id.btn_pwd_login).setOnClickListener {
            // Shares request code 2000 with the sign-up verify page, so both results go through
            // the same branch in onActivityResult.
            startActivityForResult(Intent(this, LoginPwdActivity::class.java)
                    .putExtra("phone", findViewById<EditText>(R.id.et_phone).text.toString())
                    .putExtra("from", "login").putExtra("back_type", true), 2000)
        }

        findViewById<TextView>(R.id.btn_other_login).setOnClickListener {
            val intent = Intent(this, OtherLoginActivity::class.java)
            intent.putExtra("back_type", true)
            startActivityForResult(intent, 2020)
        }

        // A tap on the root area outside the panel closes the screen.
        findViewById<FrameLayout>(R.id.fr_root).setOnClickListener {
            onBackPressed()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onBackPressed() {
        // Hides the keyboard before finishing, so it does not stay open over the previous screen.
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)

        super.onBackPressed()
        // Pairs with the fade_in in onCreate to give a fade out on exit.
        overridePendingTransition(0,R.anim.fade_out)
    }

    /**
     * Despite its name, this slides the login panel down and hides it; onPause calls it.
     */
    private fun setupToolbar() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        val toolbar = findViewById<ProgressLayout>(R.id.ll_root)
        toolbar.startAnimation(animation)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.GONE
    }

    /**
     * Reverses setupToolbar each time the screen resumes.
     */
    private fun showLoginPanel() {
        val smallAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        findViewById<ProgressLayout>(R.id.ll_root).startAnimation(smallAnimation)
        findViewById<ProgressLayout>(R.id.ll_root).visibility = View.VISIBLE
    }


    private fun openVerifyPage(type: Int, name: String, time:Long) {
        if (272 == type) {
            startActivityForResult(Intent(this, VerifyNewActivity::class.java)
                    .putExtra("type", type).putExtra("name", name)
                    .putExtra("back_type", true).apply {
                        // Callers pass 0 when they have no saved time, so no time extra is sent in
                        // that case.
                        if(time>100){
                            this.putExtra("time",time)
                        }
                    }
                    .putExtra("phone", findViewById<EditText>(R.id.et_phone).text.toString()), 1001)
        } else if (273 == type) {
            // Any type other than 272 or 273 opens nothing.
            startActivityForResult(Intent(this, VerifyNewActivity::class.java)
                    .putExtra("back_type", true).putExtra("type", type)
                    .putExtra("phone", findViewById<EditText>(R.id.et_phone).text.toString()), 2000)
        }
    }

    /**
     * Uses the phone field saved at tap time; the reply goes to signUpCallback.
     */
    private fun requestSignUpCode() {
        userApi.getSignUpCode(phone).enqueue(signUpCallback)
    }


    private val signUpCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            // Both outcomes clear the progress dialog and the fix dialog first, since either may
            // be showing.
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val local = JsonObject()
                    local.addProperty("time",System.currentTimeMillis())
                    val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
                    local.addProperty("phone", phone)
                    // Type 1002 marks a sign-up code, so a repeat tap within a minute takes the
                    // 273 path.
                    local.addProperty("type",1002)
                    dataManager.saveLoginInfo(local.toString())

                    // verifyType was set to 273 by loginCallback before this request, so the
                    // sign-up verify page opens.
                    openVerifyPage(verifyType, "",0)
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }


    }

    private val loginCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            // Resets to the default flow so a later sign-up reply cannot pick up a stale 273.
            verifyType = 272
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            fixDialog.setLoadStatus(false)
            fixDialog.dismiss()
            // the "name" value the request was sent with
            val name = call?.request()?.e()?.a("name") ?: ""

            if (response != null && response.isSuccessful) {


                // A null body gives a null code, which falls to the else branch.
                when (response.body()?.result_code) {
                    0 -> {
                        val local = JsonObject()
                        local.addProperty("time",System.currentTimeMillis())
                        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
                        local.addProperty("phone",phone)
                        // The name the request was sent with is saved, so a quick repeat tap can
                        // pass it again without the network.
                        local.addProperty("name",name)
                        local.addProperty("type",1001)
                        dataManager.saveLoginInfo(local.toString())
                        verifyType = 272
                        openVerifyPage(verifyType, name,0)
                    }
                    // The server reports the number as unregistered, so the flow switches to
                    // sign-up and asks for a sign-up code.
                    1003 -> {
                        verifyType = 273
                        requestSignUpCode()
                    }
                    1004 -> {
                        verifyType = 272
                        // The dialog's retry sends the typed name through loginCallback again.
                        fixDialog.show()
                    }
                    2020 -> {
                        val cusDialog = CustomerServiceDialog(this@LoginActivity)
                        // A blank server message is replaced by a fixed fallback text; the dialog
                        // always gets the same support number.
                        if (response.body()?.result.isNullOrBlank()) {
                            cusDialog.setContent("当前账号异常(手机号不唯一)，无法登录，请联系客服12345678解决", "12345678")
                        } else {
                            cusDialog.setContent(response.body()?.result.toString(), "12345678")
                        }
                        cusDialog.show()
                    }
                    else -> {
                        verifyType = 272
                        toast.show(response.body()?.result)
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
                verifyType = 272
            }
        }


    }

    override fun onResume() {
        super.onResume()
        showLoginPanel()

    }

    /**
     * Paired with onResume: the panel animates out on pause and back in on resume.
     */
    override fun onPause() {
        super.onPause()
        setupToolbar()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each successful branch copies isFirst and is_show_dialog from the child's result; a
        // missing extra becomes false. It then closes this screen.
        if (requestCode == loginRequestCode && resultCode == Activity.RESULT_OK) {
            val intent = Intent()
            intent.putExtra("isFirst", data?.getBooleanExtra("isFirst", false))
            intent.putExtra("is_show_dialog", data?.getBooleanExtra("is_show_dialog", false))
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
        // Other-login success always reports is_show_dialog as true. Every other result clears a
        // leftover progress dialog.
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            val intent = Intent()
            intent.putExtra("is_show_dialog", true)
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()

        } else {
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
        if (requestCode == 2000) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val intent = Intent()
                    intent.putExtra("isFirst", data?.getBooleanExtra("isFirst", false))
                    intent.putExtra("is_show_dialog", data?.getBooleanExtra("is_show_dialog", false))
                    setResult(Activity.RESULT_OK, intent)
                    onBackPressed()
                }
                // A cancelled child may return the number it ended with; that number is put back
                // in the field.
                Activity.RESULT_CANCELED -> {
                    data?.apply {
                        if(this.hasExtra("phone")){
                            findViewById<EditText>(R.id.et_phone).setText(this.getStringExtra("phone")?:"")
                        }
                    }
                }
            }
        }
        // Result of the code-login verify page opened for type 272; a cancel leaves the screen as
        // it is.
        if (requestCode == 1001) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val intent = Intent()
                    intent.putExtra("isFirst", data?.getBooleanExtra("isFirst", false))
                    intent.putExtra("is_show_dialog", data?.getBooleanExtra("is_show_dialog", false))
                    setResult(Activity.RESULT_OK, intent)
                    onBackPressed()
                }
                Activity.RESULT_CANCELED -> {
                }
            }
        }
        // Every result is also handed to the UMShare SDK, whatever branch ran above.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }


}
