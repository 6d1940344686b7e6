/*
 * Runs the login screen. It checks the id and password fields as they change, then sends a login
 * request whose form depends on the id: an id with "@" after its first character goes as an email,
 * an id of only digits goes as a phone number. Retrofit callbacks are chained so that a successful
 * login fetches user info, then a user tag, and finally switches MainActivity to its user tab.
 * Third-party sign-in goes through a UMShareAPI auth listener whose platform id feeds
 * signByThirdParty, which either joins the same chain or opens a binding screen. authToken and the
 * validity flags are shared mutable state that earlier steps write and later steps read.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Statistics
import com.lorrelix.homeinn.activity.EmailLoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.RetrieveActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.UserBindingActivity
import com.lorrelix.homeinn.activity.VerifyActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.fragment.BaseFragment
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as LoadingDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.LoginResult
import com.lorrelix.homeinn.model.UserInfo2
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserSession

import java.util.HashMap
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * loginShow and loginText are assigned only in setupViews, while onResume and onPause use them
 * directly, so setupViews must have run before either of those.
 */
class LoginFragment : BaseFragment() {
    private lateinit var toast : ToastHelper
    private lateinit var progressDialog : LoadingDialog
    private lateinit var idInput : EditText
    private lateinit var pwdInput : EditText
    private lateinit var popUp : Animation
    private lateinit var popOut : Animation
    private lateinit var loginShow : View
    private lateinit var loginText : View
    private lateinit var userApi : UserAPIService
    /**
     * This field outlives the view, so setupViews uses it to pick the eye icon when the view is
     * rebuilt.
     */
    private var pwdVisible : Boolean = false
    /**
     * Set true just before the header animations start and false in onPause; the end listeners
     * change visibility only while it is true, so an animation ending after a pause leaves the
     * visibility onPause chose.
     */
    private var animationDone : Boolean = false
    /**
     * Written by LoginCallback or signByThirdParty, then read by UserInfoCallback and
     * UserTagCallback to fill in a token their responses lack.
     */
    private var authToken : String? = null
    /**
     * Both flags start false and are updated only by the text watchers; the confirm button is
     * enabled only when both are true.
     */
    private var pwdValid : Boolean = false
    private var idValid : Boolean = false
    /**
     * Kept from the last auth completion, so if a platform returns no "uid" key the previous
     * value, or the empty start value, is what gets sent.
     */
    private var thirdPartyUid : String = ""
    private var thirdPartyType : String = ""
    /**
     * Taken from activity in onCreate; the callbacks later cast it to MainActivity or Activity, so
     * this fragment depends on being hosted by MainActivity.
     */
    private var context : Context? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the message and the animations it starts run on that thread.
     */
    private val handler : Handler = AnimationHandler()
    inner class AnimationHandler : Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // delayed message posted from onResume that starts the header animation
            if (msg.what == 8496){
                // Set before the animations start so their end listeners apply the final
                // visibility.
                animationDone = true
                loginShow.startAnimation(popOut)
                loginText.startAnimation(popUp)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = activity
        // The activity!! calls below require the fragment to be attached by the time onCreate
        // runs, or they throw.
        userApi = ApiFactory.create(UserAPIService::class.java)
        toast = ToastHelper(activity!!)
        progressDialog = LoadingDialog(activity!!)
        popUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
        // fillAfter keeps the slid-in position once the animation ends instead of snapping back.
        popUp.fillAfter = true
        popUp.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Reveals the end view only for a run started by the handler, not for one cut
                // short by onPause.
                if (animationDone){
                    loginText.visibility = View.VISIBLE
                }
                popUp.cancel()
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
        popOut = AnimationUtils.loadAnimation(activity, R.anim.slide_up_out)
        popOut.fillAfter = true
        popOut.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {

            }

            // Hides the intro view once it has slid out, but only during a handler-started run.
            override fun onAnimationEnd(animation: Animation) {
                if (animationDone){
                    loginShow.visibility = View.INVISIBLE
                }
                popOut.cancel()
            }

            override fun onAnimationStart(animation: Animation) {
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun setupViews() {
        view!!.findViewById<ImageButton>(R.id.message_btn).setOnClickListener {
            startActivity(Intent(activity, MessageActivity::class.java))
        }

        // Logs an analytics event with a redirect_type attribute before opening settings.
        view!!.findViewById<ImageButton>(R.id.setting_btn).setOnClickListener {
            val map = HashMap<String,String>()
            map["redirect_type"] = "user_message"
            MobclickAgent.onEvent(activity,"user_option",map)
            startActivity(Intent(activity, SettingActivity::class.java))
        }

        // Both flags are still false here, so this disables the confirm button until the watchers
        // report valid input.
        updateLoginButton()

        loginShow = view!!.findViewById(R.id.login_show)
        loginText = view!!.findViewById(R.id.login_end)

        idInput = view!!.findViewById(R.id.login_id_input)
        pwdInput = view!!.findViewById(R.id.login_pwd_input)

        pwdInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Shows the clear button whenever there is text and refreshes the button state on
            // every edit.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()){
                    view!!.findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.GONE
                }else{
                    view!!.findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.VISIBLE
                }
                // A valid password needs at least six characters: "abc12" (5) gives false,
                // "abc123" (6) gives true.
                pwdValid = !(s.isEmpty() || s.length < 6)
                updateLoginButton()
            }

        })

        view?.findViewById<ImageButton>(R.id.pwd_del_btn)?.setOnClickListener { pwdInput.setText("") }

        idInput.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()){
                    view!!.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.GONE
                }else{
                    view!!.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.VISIBLE
                }
                // Any non-empty id counts as valid here; its email or phone form is checked only
                // on submit.
                idValid = !s.isEmpty()
                updateLoginButton()
            }

        })

        view!!.findViewById<ImageButton>(R.id.id_del_btn).setOnClickListener { idInput.setText("") }

        // Restores the icon that matches pwdVisible, which may already be true if the view was
        // recreated.
        view!!.findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)

        view!!.findViewById<ImageButton>(R.id.show_pwd_btn).setOnClickListener {
            pwdVisible = !pwdVisible
            if (pwdVisible){
                // HideReturnsTransformationMethod shows the password text plainly;
                // PasswordTransformationMethod masks it again.
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor back to the end of the text after the transformation is swapped.
            pwdInput.setSelection(pwdInput.text.toString().length)
            view!!.findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (pwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            pwdInput.postInvalidate()
        }

        view!!.findViewById<View>(R.id.login_confirm_btn).setOnClickListener {
            // The id and password are trimmed before any check, so an id of only spaces counts as
            // empty.
            val id = idInput.text.toString().trim()
            val pwd = pwdInput.text.toString().trim()
            if (TextUtils.isEmpty(id)){
                toast.show(R.string.label_login_need_id)
                return@setOnClickListener
            }else if (id.indexOf("@") > 0 && id.indexOf("@") < id.length){
                // The password and an os_info JSON with device id, app version and OS name both go
                // through AppUtils.encoded before sending.
                val info = mapOf("email" to id,
                        "password" to AppUtils.encoded(pwd),
                        "os_info" to AppUtils.encoded(Gson().toJson(mapOf("uniq_id" to AppUtils.deviceId(activity),
                                                        "version" to AppUtils.appVersion(activity),
                                                        "os" to AppUtils.osName())))
                )
                // The dialog stays up through the info and tag requests; each failure branch, or
                // UserTagCallback, dismisses it.
                progressDialog.show()
                userApi.getLogin(info).enqueue(loginCallback)
            }else if (isPhoneNumber(id)){
                val info = mapOf("phone" to id,
                        "password" to AppUtils.encoded(pwd),
                        "os_info" to AppUtils.encoded(Gson().toJson(mapOf("uniq_id" to AppUtils.deviceId(activity),
                                "version" to AppUtils.appVersion(activity),
                                "os" to AppUtils.osName())))
                )
                progressDialog.show()
                userApi.getLogin(info).enqueue(loginCallback)
            }else{
                toast.show(R.string.label_login_id_error)
                return@setOnClickListener
            }

            // Reached only after a request was enqueued; because the button is enabled only while
            // pwdValid holds, these toasts add no new gate.
            if (TextUtils.isEmpty(pwd)){
                toast.show(R.string.label_login_need_pwd)
            }else if (pwd.length < 6){
                toast.show(R.string.label_login_pwd_length)
            }
        }

        view!!.findViewById<TextView>(R.id.register_btn).setOnClickListener {
            MobclickAgent.onEvent(activity,"register_open_click")
            Statistics.recordEvent("user_login_register")
            // Request code 2020 is shared with the binding screen, so onActivityResult handles
            // both results the same way.
            startActivityForResult(Intent(activity, VerifyActivity::class.java)
                    .putExtra("from","user")
                    .putExtra("back_type",true),
                    2020)
        }

        val shareApi = UMShareAPI.get(activity)

        val authListener = object : UMAuthListener{
            override fun onStart(platform: SHARE_MEDIA?) {
                Log.d("upsilon","onStart > $platform")
            }

            // Chooses an id for the platform: "uid" when it is non-blank, otherwise the platform's
            // fallback key; if "uid" is missing, thirdPartyUid stays unchanged. signByThirdParty
            // is called in every case.
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>) {
                Log.d("upsilon","onComplete > $platform")
                data.forEach { entry: MutableMap.MutableEntry<String, String> -> Log.d("upsilon","onComplete data > ${entry.key}") }
                // For any platform other than these three, the type and uid from an earlier
                // completion are reused.
                when(platform){
                    SHARE_MEDIA.QQ -> {
                        thirdPartyType = "QQ"
                        val uidQQ = data["uid"]
                        uidQQ?.let {
                            if (uidQQ.isBlank()){
                                // Example: uid "" with openid "X" sends AppUtils.encoded("X"); uid
                                // absent leaves the old thirdPartyUid.
                                data["openid"]?.let { openId -> thirdPartyUid = AppUtils.encoded(openId) }
                            }else{
                                thirdPartyUid = AppUtils.encoded(uidQQ)
                            }
                        }
                    }
                    SHARE_MEDIA.WEIXIN -> {
                        thirdPartyType = "WX"
                        val uidWX = data["uid"]
                        uidWX?.let {
                            if (uidWX.isBlank()) {
                                data["unionid"]?.let { unionId -> thirdPartyUid = AppUtils.encoded(unionId) }
                            } else {
                                thirdPartyUid = AppUtils.encoded(uidWX)
                            }
                        }
                    }
                    SHARE_MEDIA.SINA -> {
                        thirdPartyType = "WB"
                        val uidWB = data["uid"]
                        uidWB?.let {
                            if (uidWB.isBlank()){
                                data["id"]?.let { weiboId -> thirdPartyUid = AppUtils.encoded(weiboId) }
                            }else{
                                thirdPartyUid = AppUtils.encoded(uidWB)
                            }
                        }
                    }
                }
                signByThirdParty(thirdPartyUid,thirdPartyType)
            }

            // Dismisses the dialog in case a previous step left it showing.
            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                progressDialog.dismiss()
                Log.d("upsilon","onCancel > $platform")
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                progressDialog.dismiss()
                Log.e("upsilon","onError > $platform",t)
            }
        }

        view!!.findViewById<LinearLayout>(R.id.email_login_btn).setOnClickListener {
            // Uses request code 998 from getRequestCode, which onActivityResult treats as a
            // finished email login.
            startActivityForResult(Intent(activity, EmailLoginActivity::class.java)
                    .putExtra("back_type",true)
                    , getRequestCode())
        }

        view!!.findViewById<LinearLayout>(R.id.qq_login_btn).setOnClickListener {
            if (shareApi.isInstall(activity,SHARE_MEDIA.QQ)){
                shareApi.getPlatformInfo(activity,SHARE_MEDIA.QQ,authListener)
            }else{
                toast.show("请检查是否安装了QQ客户端")
            }
        }

        view!!.findViewById<LinearLayout>(R.id.wx_login_btn).setOnClickListener {
            if (shareApi.isInstall(activity,SHARE_MEDIA.WEIXIN)){
                shareApi.getPlatformInfo(activity,SHARE_MEDIA.WEIXIN,authListener)
            }else{
                toast.show("请检查是否安装了微信客户端")
            }
        }

        view!!.findViewById<LinearLayout>(R.id.weibo_login_btn).setOnClickListener {
            if (shareApi.isInstall(activity,SHARE_MEDIA.SINA)){
                shareApi.getPlatformInfo(activity,SHARE_MEDIA.SINA,authListener)
            }else{
                toast.show("请检查是否安装了微博客户端")
            }
        }

        view!!.findViewById<LinearLayout>(R.id.alipay_login_btn).setOnClickListener {
            // Hands the sign-in to MainActivity, so this cast fails if another activity hosts the
            // fragment.
            if (AppUtils.isAlipayInstalled(activity)){
                (activity as MainActivity).signByAlipay()
            }else{
                toast.show("请检查是否安装了支付宝客户端")
            }
        }

        view!!.findViewById<TextView>(R.id.find_pwd_btn).setOnClickListener {
            Statistics.recordEvent("user_login_forget")
            startActivity(Intent(activity, RetrieveActivity::class.java).putExtra("from","user"))
        }

        val initialId = UserSession.savedLoginId
        // setText fires the id watcher, so idValid and the clear button follow the restored id.
        view!!.findViewById<EditText>(R.id.login_id_input).setText(initialId)
        view!!.findViewById<EditText>(R.id.login_id_input).setSelection(initialId.length)
        updateLoginButton()
    }

    private val loginCallback = LoginCallback()
    /**
     * First step of the password-login chain. A success with a token starts the user-info request;
     * other outcomes dismiss the dialog and show a message.
     */
    inner class LoginCallback : Callback<ApiResponse<UserInfo2>>{
        override fun onResponse(
            call: Call<ApiResponse<UserInfo2>>?,
            response: Response<ApiResponse<UserInfo2>>?
        ) {
            if (response != null && response.isSuccessful){
                val reCode = response.body()?.result_code
                if (reCode == 0){
                    // A success code with a null data body throws here.
                    val data = response.body()?.data!!
                    Statistics.saveAccount(data.name, data.card_code)
                    authToken = data.auth_token
                    if (!TextUtils.isEmpty(authToken)) {
                        Log.d("upsilon", "loginCallBack > ${Thread.currentThread()}")
                        // Second step; the dialog is left showing for it.
                        userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                    } else {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                    }
                }else{
                    progressDialog.dismiss()
                    // Shows the server's own result text, which must be non-null, or this throws.
                    toast.show(response.body()?.result!!)
                }
            }else{
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, e: Throwable?) {
            AppUtils.logError(e.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

    }

    private val userInfoCallback = UserInfoCallback()
    /**
     * Shared by the password and third-party flows. On success it stores the user, registers the
     * push alias and starts the tag request.
     */
    inner class UserInfoCallback : Callback<ApiResponse<UserInfo2>>{
        override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
            if (response != null && response.isSuccessful){
                val reCode = response.body()?.result_code
                if (reCode == 0){
                    var newUser : UserInfo2? = response.body()?.data
                    // A null data body ends the chain with the generation warning.
                    newUser ?: let {
                        progressDialog.dismiss()
                        toast.show(R.string.warning_user_generate_failed)
                        return
                    }
                    // A response without a token takes the one saved from the previous step, so
                    // the merge below can run.
                    if (authToken != null && authToken != "" && newUser.auth_token.isEmpty()){
                        newUser.auth_token = authToken!!
                    }

                    if (newUser.auth_token.isNotEmpty()){
                        // Merges the stored current user with the fresh one and tells MainActivity
                        // about the result and the tab switch.
                        val mergedUser = AppUtils.mergeUser(UserSession.currentUser(),newUser,0)
                        newUser = mergedUser
                        UserSession.saveUser(mergedUser)
                        (context as MainActivity?)?.also { it.setUser(mergedUser) }
                        (context as MainActivity?)?.also { it.switchFragment(R.id.main_tab_user,true) }
                    }

                    val pushAgent = PushAgent.getInstance(activity)
                    // The thread reads UserSession.currentUser only when it runs, off the main
                    // thread.
                    AddAliasThread(pushAgent).start()
                    if (!TextUtils.isEmpty(authToken)){
                        // Saves the trimmed id that setupViews restores on the next visit; for a
                        // third-party login this is whatever the field holds.
                        val id : String = idInput.text.toString()
                        UserSession.saveLoginId(id.trim())
                        // Third step; UserTagCallback dismisses the dialog.
                        userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                    }
                    // Runs last, so the stored user is the merged one when a token existed,
                    // otherwise the unmerged response.
                    UserSession.saveUser(newUser)
                }else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403){
                    // these result codes end the session: unregister the push alias and clear the stored user
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                    // The push agent is taken from the stored context here, not from activity.
                    val pushAgent = PushAgent.getInstance(context)
                    RemoveAliasThread(pushAgent).start()
                    UserSession.clearUser(context)
                    (activity as MainActivity?)?.setUser(null)
                }else{
                    progressDialog.dismiss()
                    toast.show(response.body()?.result!!)
                }
            }else{
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, e: Throwable?) {
            AppUtils.logError(e.toString())
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        // Adds the current user's code as an alias of type "homeinns"; exceptions are only printed
        // and the result callback is ignored.
        inner class AddAliasThread(private val agent : PushAgent) : Thread(){
            override fun run() {
                try {
                    UserSession.currentUser()?.run {
                        agent.addAlias(code,"homeinns") { _, _ -> }
                    }
                }catch (e : Exception){
                    e.printStackTrace()
                }
            }
        }

        inner class RemoveAliasThread(private val agent : PushAgent) : Thread(){
            /**
             * Captures the user when the thread is constructed, which happens before clearUser
             * runs, so the alias to delete still belongs to the user being cleared.
             */
            private val user = UserSession.currentUser()
            override fun run() {
                try {
                    user?.run {
                        agent.deleteAlias(code,"homeinns") { _, _ -> }
                    }
                }catch (e : Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows the dialog and posts the uid and type; phone, pwd and code default to empty strings.
     */
    fun signByThirdParty (thirdPartyUid: String, thirdPartyType: String, phone: String = "", pwd: String = "", code: String = ""){
        progressDialog.show()
        userApi.signByThird(thirdPartyUid, thirdPartyType, phone, pwd, code).enqueue(object : Callback<ApiResponse<UserInfo2>> {
            override fun onFailure(call: Call<ApiResponse<UserInfo2>>?, t: Throwable?) {
                progressDialog.dismiss()
                Log.e("upsilon", "onFailure data > $call ", t)
            }

            override fun onResponse(call: Call<ApiResponse<UserInfo2>>?, response: Response<ApiResponse<UserInfo2>>?) {
                // A null response throws here; onFailure only dismisses and logs, with no toast.
                if (response!!.isSuccessful) {
                    // A missing result_code counts as 0 and takes the success branch.
                    val resultCode = response.body()?.result_code ?: 0
                    when (resultCode){
                        0 -> {
                            authToken = response.body()?.data?.auth_token
                            if (!TextUtils.isEmpty(authToken)){
                                progressDialog.show()
                                // Joins the shared chain at UserInfoCallback with the token just
                                // received.
                                userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                            }else{
                                progressDialog.dismiss()
                                toast.show(R.string.warning_user_generate_failed)
                            }
                        }
                        // the third-party account still has to be bound to a phone number
                        2020 -> {
                            Log.d("upsilon","mContext > $context")
                            // Started from the activity, so the result goes to the activity's
                            // onActivityResult; uid and type let the binding screen repeat the
                            // sign-in.
                            val intent = Intent(context, UserBindingActivity::class.java)
                            intent.putExtra("uid", thirdPartyUid)
                            intent.putExtra("type", thirdPartyType)
                            (context as Activity).startActivityForResult(intent, 2020)
                        }
                        else -> {
                            progressDialog.dismiss()
                            toast.show(response.body()?.result!!)
                        }
                    }
                } else {
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }
            }

        })
    }

    private val userTagCallback = UserTagCallback()
    /**
     * Last step of the chain. Whatever the outcome, it dismisses the dialog and then switches
     * MainActivity to the user tab.
     */
    inner class UserTagCallback : Callback<ApiResponse<LoginResult>>{
        override fun onResponse(call: Call<ApiResponse<LoginResult>>?, response: Response<ApiResponse<LoginResult>>?) {
            progressDialog.dismiss()
            if (response!!.isSuccessful){
                val reCode = response.body()?.result_code
                if (reCode == 0){
                    val data = response.body()?.data
                    if (data != null) {
                        // Falls back to the login token when the tag result carries none, then
                        // saves the tag result as the user.
                        if (authToken != null && authToken != "" && (data.auth_token == null || data.auth_token == "")) {
                            data.auth_token = authToken
                        }

                        if (data.auth_token != null){
                            UserSession.saveUser(data)
                        }

                        // With a non-empty login_msg, the tab switch waits for the toast's
                        // callback; otherwise it happens immediately.
                        if(data.login_msg == null || data.login_msg!!.isEmpty()){
                            (context as MainActivity?)!!.switchFragment(R.id.main_tab_user, true)
                        }else{
                            toast.show(data.login_msg!!){
                                (context as MainActivity?)?.also { it.switchFragment(R.id.main_tab_user, true) }
                            }
                        }
                    }else{
                        (context as MainActivity?)!!.switchFragment(R.id.main_tab_user, true)
                    }
                }else{
                    (context as MainActivity?)!!.switchFragment(R.id.main_tab_user, true)
                }
            }else{
                (context as MainActivity?)!!.switchFragment(R.id.main_tab_user, true)
            }
        }

        override fun onFailure(call: Call<ApiResponse<LoginResult>>?, e: Throwable?) {
            AppUtils.logError(e.toString())
            progressDialog.dismiss()
            (context as MainActivity?)?.also { it.switchFragment(R.id.main_tab_user, true) }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the toast helper so it is not left attached to a finishing activity.
        toast.dismiss()
    }

    companion object {
        private const val TAG = "LoginFragment"
        /**
         * The email-login request code, 998, exposed through getRequestCode and compared in
         * onActivityResult.
         */
        private var loginRequestCode = 998
        fun getRequestCode() : Int {
            return loginRequestCode
        }
    }

    override fun onResume() {
        super.onResume()
        Statistics.recordScreen(javaClass.simpleName)
        MobclickAgent.onResume(activity)
        // Resets the header to its start state and schedules the animation after 2000 ms.
        loginShow.visibility = View.VISIBLE
        loginText.visibility = View.INVISIBLE
        handler.sendEmptyMessageDelayed(8496,2000)
    }

    override fun onPause() {
        super.onPause()
        // Clears the flag first so end callbacks fired by the cancels below leave visibility
        // alone.
        animationDone = false
        popUp.cancel()
        popOut.cancel()
        loginShow.clearAnimation()
        loginText.clearAnimation()
        // Drops a pending start so the animation cannot begin while the fragment is paused.
        handler.removeMessages(8496)
        loginShow.visibility = View.INVISIBLE
        // Dismisses any dialog still showing, so one is not left up while paused.
        progressDialog.dismiss()
    }

    // at least ten characters, digits only
    private fun isPhoneNumber(phone : String) : Boolean{
        val pattern = Pattern.compile("[0-9]*")
        // matches() needs the whole string to be digits: "0123456789" passes, "012345678" is too
        // short, and "012-3456789" fails the pattern.
        return phone.length >= 10 && pattern.matcher(phone).matches()
    }

    private fun updateLoginButton(){
        // Returns early before the view exists, as in the watchers' first calls.
        val view = view ?: return
        val confirmBtn = view.findViewById<View>(R.id.login_confirm_btn)
        confirmBtn?.also {
            it.isEnabled = pwdValid && idValid
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clears any dialog left open by the third-party or email flows.
        if (progressDialog.isShowing){
            progressDialog.dismiss()
        }
        // An OK email login re-reads the stored user into MainActivity before switching tabs.
        if (requestCode == loginRequestCode && resultCode == Activity.RESULT_OK){
            (context as MainActivity?)?.also { it.setUser(UserSession.currentUser()) }
            (context as MainActivity?)?.also { it.switchFragment(R.id.main_tab_user,true) }
        }
        // Code 2020 covers both the register screen and the binding screen when their result
        // reaches this fragment.
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK){
            (context as MainActivity?)?.also { it.switchFragment(R.id.main_tab_user,true) }
        }
    }
}
