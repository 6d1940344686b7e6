/*
 * Runs the startup screen: it gates entry on a first-run screen and a privacy-policy check, sends
 * a batch of Retrofit requests that refresh stored user, city, brand, home, festival, popup and
 * service data, and then leaves for a guide, a timed landing image or the main screen. Control
 * enters through onCreate or onActivityResult into init and loadData, and the callback fields
 * write their results into PreferenceManager, DataManager and CityRepository. Navigation runs
 * through messageHandler: message 256 re-checks state and picks the next step, and message 272
 * counts down the landing image in 200 ms ticks. The flags autoStart, hasAgreed, isFirstLaunch and
 * needInit are shared by lifecycle methods, dialogs, callbacks and the background InitialTask, and
 * decide when 256 is sent and what it finds. Landing and festival image downloads run on plain
 * threads and copy into files under filesDir.
 */
package com.lorrelix.homeinn.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.ConfigAPIService
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.AgainDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.dialog.PrivacyPolicyDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandList
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.CountryList
import com.lorrelix.homeinn.model.LandingInfo
import com.lorrelix.homeinn.model.LandingPage
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : Activity() {
    private lateinit var toast: HomeInnToastDialog
    /**
     * Its cancel listener, set in onCreate, starts loadData and sends message 256; onDestroy
     * dismisses it if it is still showing.
     */
    private lateinit var dialog: PermissionDialog
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    /**
     * The three services are lateinit and first assigned at the top of loadData;
     * checkPrivacyUpdate and InitialTask.onPostExecute dereference them, so both must only run
     * after loadData has begun, or the access throws UninitializedPropertyAccessException.
     */
    private lateinit var userApi: UserAPIService
    private lateinit var initApi: InitAPIService
    private lateinit var configApi: ConfigAPIService
    /**
     * Landing stored by an earlier launch, read in loadData before the landing request goes out;
     * landingCallback only writes storage, so a newly fetched landing shows on a later launch.
     * Non-null selects the landing branch of message 256.
     */
    private var cuLanding: LandingInfo? = null
    private val logTag = "SplashActivity"

    /**
     * Refreshes the stored user. On result_code 0 the returned user is merged into storage and
     * registered as a push alias; on 1043 or 1403 the alias is removed and the account logged out;
     * any other code shows the server's result text.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            // A null or non-2xx response only shows a toast; no stored data changes.
            if (response == null || !response.isSuccessful) {
                toast.show(R.string.label_api_no_response)
                return
            }
            if (response.body()?.result_code == 0) {
                val user = response.body()?.data
                if (user != null) {
                    // When the server omits auth_token, the token this request was sent with
                    // (copied in loadData) is filled in, so the merged user keeps a usable token.
                    if (!token.isNullOrEmpty() && user.auth_token.isNullOrEmpty()) {
                        user.auth_token = token
                    }
                    // The user is persisted only when it ends up with a token, merged with the
                    // stored user through Utils.mergeUserInfo with account level 0.
                    if (!user.auth_token.isNullOrEmpty()) {
                        val accountLevel = 0
                        val mergedInfo = Utils.mergeUserInfo(dataManager.user, user, accountLevel)
                        dataManager.saveUser(mergedInfo)
                    }
                }
                // Alias registration runs whenever user is non-null, even if it was not saved
                // above; null data shows the generate-failed warning instead.
                if (user != null) {
                    val mPushAgent = PushAgent.getInstance(this@SplashActivity)
                    Thread(Runnable {
                        try {
                            // Reads the stored user on the worker thread, so it sees the merged
                            // user when saveUser ran above and the earlier stored user otherwise;
                            // exceptions are only printed.
                            val user = dataManager.user
                            user?.let {
                                mPushAgent.addAlias(it.code, "homeinns", AddAliasCallback)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                } else {
                    toast.show(R.string.warning_user_generate_failed)
                }
            } else {
                if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    val mPushAgent = PushAgent.getInstance(this@SplashActivity)
                    // The user is read on the main thread before logout runs, so the worker thread
                    // removes the alias of the account as it was before logging out.
                    val user = dataManager.user
                    Thread(Runnable {
                        try {
                            user?.let {
                                mPushAgent.deleteAlias(it.code, "homeinns", DeleteAliasCallback)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                    dataManager.logout(this@SplashActivity)
                } else {
                    toast.show(response.body()?.result)
                }
            }
        }

        // Network failures are only logged; the splash flow does not wait on this request.
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Saves login data on HTTP success with result_code 0 after the same token fill-in as
     * userInfoCallback; here the check is only for non-null, so an empty auth_token is still
     * saved.
     */
    private val userTagCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onResponse(call: Call<ApiResponse<LoginData>>?, response: Response<ApiResponse<LoginData>>?) {
            if (response!!.isSuccessful && response.body()?.result_code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    if (!token.isNullOrEmpty() && data.auth_token.isNullOrEmpty()) {
                        data.auth_token = token
                    }
                    if (data.auth_token != null) {
                        dataManager.saveLoginData(data)
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<LoginData>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Stores account figures only on HTTP success with result_code 0 and non-null data; anything
     * else leaves the stored value as it was.
     */
    private val userAccountCallback = object : Callback<ApiResponse<AccountInfo>> {
        override fun onResponse(call: Call<ApiResponse<AccountInfo>>?, response: Response<ApiResponse<AccountInfo>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    dataManager.saveAccountInfo(data)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<AccountInfo>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Copy of dataManager.token made in loadData before the user requests are sent; empty until
     * then, and read by the user callbacks when a response lacks auth_token.
     */
    private var token = ""

    private val launchCallback = LaunchCallback()
    /**
     * Shared by the two device reports in loadData; a successful reply with result_code 0 from
     * either one calls markUpdated, and failures are dropped.
     */
    private val infoCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                preferenceManager.markUpdated()
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
        }
    }

    /**
     * Replaces the stored city list on result_code 0; requested with the current city version from
     * loadData, or from InitialTask once bundled data is loaded.
     */
    private val citiesCallback = object : Callback<ApiResponse<CityList>> {
        override fun onResponse(call: Call<ApiResponse<CityList>>?, response: Response<ApiResponse<CityList>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val cityList = response.body()?.data
                if (cityList != null) {
                    CityRepository.saveCityList(this@SplashActivity, cityList)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<CityList>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    private val brandsCallback = object : Callback<ApiResponse<BrandList>> {
        override fun onResponse(call: Call<ApiResponse<BrandList>>?, response: Response<ApiResponse<BrandList>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val brandList = response.body()?.data
                if (brandList != null) {
                    CityRepository.saveBrands(this@SplashActivity, brandList)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<BrandList>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Caches festival names keyed by date. The reply is used only when is_latest is a primitive
     * that reads as true and festivals is a non-empty array; otherwise the cached festivals stay
     * as they are.
     */
    private val festivalsCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse?.result_code == 0) {
                    val data = apiResponse.data
                    if (data != null) {
                        if (data.has("is_latest")) {
                            val isLatest = data.get("is_latest")
                            if (isLatest.isJsonPrimitive && isLatest.asBoolean) {
                                val data2 = response.body()?.data
                                if (data2 != null) {
                                    if (data2.has("festivals")) {
                                        val festivals = data2.get("festivals")
                                        if (festivals.isJsonArray) {
                                            val count = festivals.asJsonArray.size()
                                            if (count > 0) {
                                                // Flattens the array into one object: version "v2"
                                                // with festivals [{date "A", name "X"}, {date "B",
                                                // name "Y"}] saves {"version":"v2","A":"X","B":"Y"},
                                                // and a repeated date keeps the last name. loadData
                                                // reads this version for the next request.
                                                val newObject = JsonObject()
                                                newObject.addProperty("version", data2.get("version").asString)
                                                festivals.asJsonArray.forEach {
                                                    val date = it.asJsonObject.get("date")
                                                    newObject.add(date.asString, it.asJsonObject.get("name"))
                                                }
                                                preferenceManager.saveFestivals(newObject.toString())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Caches the raw home data and prepares the festival loading GIF from festival_loading_theme;
     * within a successful reply the theme is saved as start_date, end_date and file_path when the
     * download works, and as an empty object "{}" in every other case.
     */
    private val homeDataCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    preferenceManager.saveHomeData(data.toString())
                    // A missing theme or missing field becomes an empty string, which the check
                    // below treats as absent.
                    val loadingTheme = if (data.has("festival_loading_theme")) {
                        data.getAsJsonObject("festival_loading_theme")
                    } else {
                        null
                    }
                    val gifIconUrl = if (loadingTheme != null && loadingTheme.has("loading_icon")) {
                        loadingTheme.get("loading_icon").asString
                    } else {
                        ""
                    }
                    val startDate = if (loadingTheme != null && loadingTheme.has("start_date")) {
                        loadingTheme.get("start_date").asString
                    } else {
                        ""
                    }
                    val endDate = if (loadingTheme != null && loadingTheme.has("end_date")) {
                        loadingTheme.get("end_date").asString
                    } else {
                        ""
                    }
                    // All three values are required; if any is blank the saved theme is cleared to
                    // an empty object.
                    if (gifIconUrl.isNotEmpty() && startDate.isNotEmpty() && endDate.isNotEmpty()) {
                        Thread(Runnable {
                            var fs: FileOutputStream? = null
                            var file: File? = null
                            var stream: FileInputStream? = null
                            try {
                                // The GIF always goes to the same file; opening the output stream
                                // truncates it, so each download replaces the previous one.
                                file = File(filesDir, "festival_loading.gif")
                                if (!file.exists()) {
                                    file.createNewFile()
                                }
                                // submit().get() blocks until Glide has the file in its cache,
                                // which is why this runs on a new thread rather than the main
                                // thread.
                                val gifFile = Glide.with(applicationContext)
                                        .downloadOnly().load(gifIconUrl).submit().get()
                                stream = gifFile.inputStream()
                                // Copies Glide's cached file in 1024-byte chunks; read returns -1
                                // at end of file, which ends the loop.
                                val buffer = ByteArray(1024)
                                fs = file.outputStream()
                                var count = stream.read(buffer)
                                while (count != -1) {
                                    fs.write(buffer, 0, count)
                                    count = stream.read(buffer)
                                }
                                fs.flush()
                                // A file of 10000 bytes or fewer is not accepted as a theme and
                                // clears it, the same outcome as a download error.
                                if (gifFile.length() > 10000) {
                                    val theme = JsonObject()
                                    theme.addProperty("start_date", startDate)
                                    theme.addProperty("end_date", endDate)
                                    theme.addProperty("file_path", file.absolutePath)
                                    preferenceManager.saveLoadingTheme(theme.toString())
                                } else {
                                    preferenceManager.saveLoadingTheme(JsonObject().toString())
                                }
                            } catch (e: Exception) {
                                preferenceManager.saveLoadingTheme(JsonObject().toString())
                            } finally {
                                fs?.flush()
                                stream?.close()
                                fs?.close()
                            }
                        }).start()
                    } else {
                        preferenceManager.saveLoadingTheme(JsonObject().toString())
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            Utils.log(t.toString())
        }
    }

    /**
     * Downloads the landing photo into filesDir/landing_img.png and stores the landing with that
     * path; a non-zero code, a missing landing, a network failure or a download error stores a
     * null landing instead.
     */
    private val landingCallback = object : Callback<LandingPage> {
        override fun onResponse(call: Call<LandingPage>?, response: Response<LandingPage>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.landing != null) {
                Thread(Runnable {
                    var fs: FileOutputStream? = null
                    var file: File? = null
                    var stream: FileInputStream? = null
                    try {
                        file = File(filesDir, "landing_img.png")
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        val landing = response.body()?.landing!!
                        val imgFile = Glide.with(applicationContext)
                                .downloadOnly().load(landing.photo).submit().get()
                        stream = imgFile.inputStream()
                        val buffer = ByteArray(1024)
                        fs = file.outputStream()
                        var count = stream.read(buffer)
                        while (count != -1) {
                            fs.write(buffer, 0, count)
                            count = stream.read(buffer)
                        }
                        fs.flush()
                        // As with the festival GIF, an image of 10000 bytes or fewer is discarded;
                        // clearLanding runs before every saveLanding here.
                        if (imgFile.length() > 10000) {
                            dataManager.clearLanding()
                            dataManager.saveLanding(landing, file.absolutePath)
                        } else {
                            dataManager.clearLanding()
                            dataManager.saveLanding(null, null)
                        }
                    } catch (e: Exception) {
                        dataManager.clearLanding()
                        dataManager.saveLanding(null, null)
                    } finally {
                        fs?.flush()
                        stream?.close()
                        fs?.close()
                    }
                }).start()
            } else {
                dataManager.clearLanding()
                dataManager.saveLanding(null, null)
            }
        }

        override fun onFailure(call: Call<LandingPage>?, t: Throwable?) {
            Utils.log(t.toString())
            dataManager.clearLanding()
            dataManager.saveLanding(null, null)
        }
    }

    /**
     * Stores the popup for the user's account level on result_code 0; failures are ignored.
     */
    private val popupCallback = object : Callback<ApiResponse<ApiResponse.Popup>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.Popup>>?, response: Response<ApiResponse<ApiResponse.Popup>>?) {
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    preferenceManager.savePopup(data)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.Popup>>?, t: Throwable?) {
        }
    }

    /**
     * Kept in fields so onPause can dismiss them and onResume can show the privacy dialog again
     * while the policy is not agreed.
     */
    private var privacyPolicyDialog: PrivacyPolicyDialog? = null
    private var againDialog: AgainDialog? = null
    /**
     * True from onCreate until onActivityResult for request 2; while true, onResume does not start
     * FirstActivity again and checkPrivacyUpdate skips the server check.
     */
    private var isFirstLaunch = false

    /**
     * Sends the user to FirstActivity with request code 2 when the first agreement is missing, and
     * startup then continues from onActivityResult; otherwise init runs at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(SplashActivity::class.java.getName())

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        preferenceManager = PreferenceManager(this)
        dataManager = DataManager(this)

        toast = HomeInnToastDialog(this)
        dialog = PermissionDialog(this)
        // Cancelling the permission dialog still loads data and advances the splash flow.
        dialog.setOnCancelListener {
            loadData()
            messageHandler.sendEmptyMessage(256)
        }

        if (!preferenceManager.isFirstAgree) {
            isFirstLaunch = true
            Log.d(logTag, "onCreate isFirstAgree = ${preferenceManager.isFirstAgree}")
            val intent = Intent(this, FirstActivity::class.java)
            startActivityForResult(intent, 2)
        } else {
            init()
        }

        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Starts data loading and the location permission check; a granted permission sends message
     * 256 at once when autoStart is set.
     */
    private fun init() {
        Log.d(logTag, "init")
        if (!cityInitDone) {
            loadData()
        }
        checkLocationPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Milliseconds of landing display left; set from show_time in the landing branch and lowered
     * by 200 on each message 272.
     */
    private var showTimeRemaining: Long = 0

    /**
     * Handler() without a looper binds to the creating thread, the main thread here since the
     * field is set during activity construction, so all navigation runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private val messageHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Branches are tried in order and each arrival of 256 takes at most one: wait for
            // InitialTask, one extra pause, guide, landing image, main screen. With no landing and
            // the policy not agreed, nothing is scheduled and the flow waits for the next sender
            // of 256.
            if (msg.what == 256) {
                // needInit is false while InitialTask loads bundled city data, so the check
                // repeats every 1000 ms until onPostExecute sets it back to true.
                if (!needInit) {
                    sendEmptyMessageDelayed(256, 1000)
                } else if (!firstDelayDone) {
                    firstDelayDone = true
                    sendEmptyMessageDelayed(256, 1500)
                } else if (preferenceManager.shouldShowGuide()) {
                    preferenceManager.setGuideShown()
                    val intent = Intent(this@SplashActivity, StartShowActivity::class.java)
                    if (this@SplashActivity.intent.hasExtra("from_push")) {
                        intent.putExtras(this@SplashActivity.intent)
                    }
                    startActivity(intent)
                    finish()
                } else if (cuLanding != null) {
                    val imgLanding = findViewById<ImageView>(R.id.imgLanding)
                    if (!this@SplashActivity.isFinishing) {
                        Glide.with(this@SplashActivity).load(cuLanding?.photo).into(imgLanding)
                    }
                    imgLanding.setOnClickListener {
                        val uri = cuLanding?.android_url
                        if (!uri.isNullOrEmpty()) {
                            val umengParams = HashMap<String, String>()
                            umengParams["act_name"] = cuLanding?.title ?: ""
                            removeMessages(272)
                            if (cuLanding?.android_url?.isEmpty() == true) {
                                return@setOnClickListener
                            }
                            val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                            intent.putExtra("url_data", cuLanding?.android_url)
                            intent.putExtra("web_title", cuLanding?.title)
                            // Only redirect_type "oauth2" asks WebViewActivity for the token
                            // through need_token.
                            if (cuLanding?.redirect_type == "oauth2") {
                                intent.putExtra("need_token", true)
                            }
                            if (this@SplashActivity.intent.hasExtra("from_push")) {
                                intent.putExtras(this@SplashActivity.intent)
                            }
                            intent.putExtra("from_landing", true)
                            startActivity(intent)
                            finish()
                        }
                    }
                    val jumpBtn = findViewById<TextView>(R.id.jump_btn)
                    jumpBtn.visibility = View.VISIBLE
                    jumpBtn.setOnClickListener {
                        removeMessages(272)
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        if (this@SplashActivity.intent.hasExtra("from_push")) {
                            intent.putExtras(this@SplashActivity.intent)
                        }
                        startActivity(intent)
                        finish()
                    }
                    // show_time is in seconds: 3 gives 3000 ms, which 15 ticks of 200 ms bring to
                    // 0, so the 16th tick, about 3.2 s later, opens MainActivity; show_time 0
                    // leaves on the first tick.
                    showTimeRemaining = cuLanding!!.show_time * 1000L
                    sendEmptyMessageDelayed(272, 200)
                } else if (preferenceManager.isPrivacyAgreed) {
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    if (this@SplashActivity.intent.hasExtra("from_push")) {
                        intent.putExtras(this@SplashActivity.intent)
                    }
                    startActivity(intent)
                    finish()
                }
            }

            if (msg.what == 272) {
                if (showTimeRemaining > 0) {
                    showTimeRemaining -= 200
                    sendEmptyMessageDelayed(272, 200)
                } else {
                    // Only a countdown that runs out records the landing as shown, by show_type
                    // "OLO" or "DOT"; leaving through the photo or skip button records nothing.
                    if (cuLanding?.show_type == "OLO") {
                        dataManager.recordOloShown()
                    } else if (cuLanding?.show_type == "DOT") {
                        dataManager.recordDotShown()
                    }
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    if (this@SplashActivity.intent.hasExtra("from_push")) {
                        intent.putExtras(this@SplashActivity.intent)
                    }
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Shows update text pc and stores version pv on agreement. Marking the policy unagreed first
     * keeps message 256 from reaching MainActivity and makes onResume show the dialog again until
     * the user answers.
     */
    private fun showPrivacyDialog(pc: String?, pv: String?) {
        preferenceManager.isPrivacyAgreed = false
        // Agreeing stores the version, reloads data, re-enables autoStart, advances and then
        // checks location permission. Declining opens AgainDialog: closing it finishes the
        // activity, while the other choice dismisses only AgainDialog and leaves the policy dialog
        // up.
        privacyPolicyDialog = PrivacyPolicyDialog(this, updateNote = pc, agreeClick = {
            preferenceManager.isPrivacyAgreed = true
            privacyPolicyDialog?.dismiss()
            preferenceManager.saveAgreedPrivacyVersion(pv)
            loadData()
            autoStart = true
            messageHandler.sendEmptyMessage(256)
            // 用户完全同意隐私政策后，才检查权限
            checkLocationPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }, noClick = {
            againDialog = AgainDialog(this@SplashActivity, closeClick = {
                privacyPolicyDialog?.dismiss()
                againDialog?.dismiss()
                finish()
            }, thinkingClick = {
                againDialog?.dismiss()
            })
            againDialog?.show()
        })
        privacyPolicyDialog?.show()
    }

    /**
     * Asks the server whether the agreed privacy version is outdated. autoStart stays false while
     * the request is out, so onResume and the permission check do not advance; every outcome
     * except a non-blank update text sets it back to true and sends 256.
     */
    private fun checkPrivacyUpdate() {
        if (isFirstLaunch) {
            return
        } else {
            autoStart = false
            configApi.getPrivacyUpdate(preferenceManager.privacyVersion)
                    .enqueue(object : Callback<ApiResponse<ApiResponse.PrivacyUpdateNotes>> {
                        // A network failure lets startup continue without changing the agreement
                        // flags.
                        override fun onFailure(call: Call<ApiResponse<ApiResponse.PrivacyUpdateNotes>>, t: Throwable) {
                            Log.d(logTag, "checkPrivacyUpdate onFailure ${t.message} ")
                            autoStart = true
                            messageHandler.sendEmptyMessage(256)
                        }

                        override fun onResponse(call: Call<ApiResponse<ApiResponse.PrivacyUpdateNotes>>,
                                                response: Response<ApiResponse<ApiResponse.PrivacyUpdateNotes>>) {
                            Log.d(logTag, "checkPrivacyUpdate onResponse ${response.code()}")

                            // A non-2xx reply counts as agreement; loadData runs again, and
                            // hasAgreed keeps it from sending this check a second time.
                            if (!response.isSuccessful) {
                                preferenceManager.isPrivacyAgreed = true
                                loadData()
                                autoStart = true
                                messageHandler.sendEmptyMessage(256)
                                return
                            }

                            val body = response.body()
                            // Non-blank content means an update the user must accept; autoStart
                            // stays false until the dialog's agree button runs.
                            if (body != null && body.result_code == 0) {
                                val content = body.data?.content
                                if (content != null && content.isNotBlank()) {
                                    showPrivacyDialog(body.data?.content, body.data?.version)
                                    return
                                }
                                // Blank content means the stored version is current and counts as
                                // agreed.
                                preferenceManager.isPrivacyAgreed = true
                                autoStart = true
                                messageHandler.sendEmptyMessage(256)
                            } else {
                                // A non-zero result_code continues without touching
                                // isPrivacyAgreed, so message 256 can still stop short of
                                // MainActivity.
                                loadData()
                                autoStart = true
                                messageHandler.sendEmptyMessage(256)
                            }
                        }
                    })
        }
    }

    /**
     * False while InitialTask runs; message 256 polls until it is true again. It also decides
     * whether loadData sends the city and brand requests or leaves them to InitialTask.
     */
    private var needInit = true
    /**
     * Set by the first ready arrival of 256, so the 1500 ms pause happens once per activity
     * instance.
     */
    private var firstDelayDone = false
    private var cityInitDone = false

    /**
     * Makes checkPrivacyUpdate run at most once per activity; onActivityResult sets it before init
     * so a fresh first agreement skips the server check.
     */
    private var hasAgreed = false

    /**
     * Gates the 256 messages sent from onResume and checkLocationPermission; the handler itself
     * does not read it. False while a privacy check or dialog holds startup.
     */
    private var autoStart = true


    /**
     * Creates the API services and sends every startup request, handled by the callback fields. It
     * can run several times per activity (init, dialog cancel, privacy agree, privacy responses);
     * each run recreates the services and repeats the requests its conditions allow.
     */
    private fun loadData() {

        // Must come first: checkPrivacyUpdate below uses configApi, which would otherwise be
        // uninitialised.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        initApi = ApiFactory.create(InitAPIService::class.java, dataManager)
        configApi = ApiFactory.create(ConfigAPIService::class.java, dataManager)

        // Only the first run triggers the privacy check, which may itself call loadData again.
        if (!hasAgreed) {
            hasAgreed = true
            checkPrivacyUpdate()

        }
        cuLanding = dataManager.landing
        val ready = CityRepository.isCityReady(this)
        // Missing or empty city data starts InitialTask and sets needInit false, which pauses
        // message 256 and skips the city and brand requests below, since onPostExecute sends them
        // once the bundled data is in place.
        if (!ready || CityRepository.getCities(this).isEmpty()) {
            needInit = false
            InitialTask().execute()
        }

        // Device reports go out on each run while isInfoReported is false; the second sends
        // uniq_id, version and os as JSON passed through Utils.encode.
        if (!preferenceManager.isInfoReported) {
            initApi.postLander(Utils.getDeviceId(this),
                    Utils.getMetaData(this, "UMENG_CHANNEL")).enqueue(infoCallback)
            val gson = Gson()
            val json = mapOf(
                    "uniq_id" to Utils.getDeviceId(this),
                    "version" to Utils.getAppVersion(this),
                    "os" to Utils.getOs())
            initApi.postInfo(Utils.encode(gson.toJson(json))).enqueue(infoCallback)
        }
        // The four user requests need a stored token; without one none is sent.
        token = dataManager.token
        if (token.isNotEmpty()) {
            userApi.getUserInfo(token).enqueue(userInfoCallback)
            userApi.getUserTag(token).enqueue(userTagCallback)
            userApi.getUserNum(token).enqueue(userAccountCallback)
            userApi.launch(token).enqueue(launchCallback)
        }
        // Sends "0" when no landing is stored, otherwise the stored landing's version.
        initApi.getLanding(if (cuLanding == null) "0" else cuLanding!!.version.toString()).enqueue(landingCallback)

        Utils.log("city version = ${preferenceManager.cityVersion} need init = $needInit")
        // With an empty cityVersion the city and brand requests are left out.
        if (preferenceManager.cityVersion != "" && needInit) {
            initApi.getCities(preferenceManager.cityVersion).enqueue(citiesCallback)
            initApi.getBrands().enqueue(brandsCallback)
        }
        // Builds the query from what is known and leaves out absent keys: stored home version "7",
        // a user at account_level 2 and no current city give {version=7, account_level=2}.
        val homeJson = preferenceManager.homeData
        val account = dataManager.user
        val city = dataManager.currentCity
        val cityCode = city?.code
        val homeData = HashMap<String, String>()
        if (homeJson.has("version")) {
            val version = homeJson.get("version").asString
            if (version.isNotEmpty()) {
                homeData["version"] = version
            }
        }
        if (account != null) {
            homeData["account_level"] = account.account_level.toString()
        }
        if (!cityCode.isNullOrEmpty()) {
            homeData["city_code"] = cityCode
        }
        initApi.getHomeData(homeData).enqueue(homeDataCallback)

        // Without a cached festival version the fixed fallback "20140000" is sent.
        val festivals = preferenceManager.festivals
        val version = if (festivals.has("version")) festivals.get("version").asString else "20140000"
        initApi.getFestivals(version).enqueue(festivalsCallback)
        val user = dataManager.user
        if (user != null) {
            userApi.getPopup(user.account_level).enqueue(popupCallback)
        }
        // Only a primitive version is used; otherwise the request carries an empty string.
        val serviceCodes = preferenceManager.serviceData
        var servicesVersion = ""
        if (serviceCodes.has("version")) {
            val element = serviceCodes.get("version")
            if (element.isJsonPrimitive) {
                servicesVersion = serviceCodes.get("version").asString
            }
        }
        // Caches hotel service entries keyed by code. A network failure clears the cache with
        // null; a reply is saved only with a non-empty primitive version and a non-empty services
        // array, and any other reply leaves the cache unchanged.
        configApi.getHotelServiceCode(servicesVersion)
                .enqueue(object : Callback<ApiResponse<JsonObject>> {
                    override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
                        preferenceManager.saveServiceData(null)
                    }

                    override fun onResponse(call: Call<ApiResponse<JsonObject>>,
                                            response: Response<ApiResponse<JsonObject>>) {
                        if (response.isSuccessful) {
                            response.body()?.data?.run {
                                if (has("version")) {
                                    val element = get("version")
                                    if (element.isJsonPrimitive) {
                                        val version = get("version").asString
                                        if (version.isNotEmpty() && has("services")) {
                                            val elementService = get("services")
                                            if (elementService.isJsonArray) {
                                                val count = elementService.asJsonArray.size()
                                                if (count > 0) {
                                                    // Version "3" with services [{code "A", ...}, {code
                                                    // "B", ...}] saves {"version":"3","A":{whole A
                                                    // entry},"B":{whole B entry}}; a repeated code keeps
                                                    // the last entry.
                                                    val newObject = JsonObject()
                                                    newObject.addProperty("version", version)
                                                    elementService.asJsonArray.forEach {
                                                        val id = it.asJsonObject.get("code")
                                                        newObject.add(id.asString, it)
                                                    }
                                                    preferenceManager.saveServiceData(newObject.toString())
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Restarts the splash flow each time the activity returns to the front, since onPause removes
     * every pending message.
     */
    override fun onResume() {

        NBSAppInstrumentation.activityResumeBeginIns(SplashActivity::class.java.name)
        super.onResume()
        MobclickAgent.onResume(this)
        // Re-opens FirstActivity while the first agreement is missing, but not during the launch
        // onCreate already handled.
        if (!preferenceManager.isFirstAgree && !isFirstLaunch) {
            val intent = Intent(this, FirstActivity::class.java)
            startActivityForResult(intent, 2)
        }
        if (!preferenceManager.isPrivacyAgreed) {
            privacyPolicyDialog?.show()
        }
        // A landing countdown restarts from its full show_time here, because the landing branch
        // resets showTimeRemaining.
        if (autoStart) {
            messageHandler.sendEmptyMessage(256)
        }

        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Removes both message kinds so nothing navigates while the activity is not in front, and
     * dismisses both privacy dialogs; onResume restores the flow.
     */
    override fun onPause() {
        super.onPause()

        messageHandler.removeMessages(256)
        messageHandler.removeMessages(272)
        MobclickAgent.onPause(this)
        if (privacyPolicyDialog?.isShowing == true) {
            privacyPolicyDialog?.dismiss()
        }
        if (againDialog?.isShowing == true) {
            againDialog?.dismiss()
        }
    }

    /**
     * Dismisses the toast and permission dialog so neither window outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Handles only ACCESS_FINE_LOCATION: when granted it advances the splash if autoStart is set
     * and returns true, otherwise it asks for the permission and returns false; any other
     * permission returns false.
     */
    private fun checkLocationPermission(permission: String): Boolean {
        return when (permission) {
            android.Manifest.permission.ACCESS_FINE_LOCATION -> {
                // Check that premission is allowed
                val hasPermission = ContextCompat.checkSelfPermission(this, permission) ==
                        PackageManager.PERMISSION_GRANTED
                if (hasPermission) {
                    // Permission is allowed, do something
                    if (autoStart) {
                        messageHandler.sendEmptyMessage(256)
                    }
                    true
                } else {
                    // Permission is denied
                    // Request permission
                    ActivityCompat.requestPermissions(this, arrayOf(permission),
                            LOCATION_PERMISSION_REQUEST)
                    false
                }
            }
            else -> {
                false
            }
        }
    }

    /**
     * The location result is not inspected; the splash continues through onResume, which runs
     * again once the permission prompt closes and sends 256 when autoStart is set.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        if (requestCode != LOCATION_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2 -> {
                // Cleared for any result, so later onResume calls may start FirstActivity again
                // while the first agreement is still missing.
                isFirstLaunch = false
                when (resultCode) {
                    // Acceptance also counts as privacy agreement; hasAgreed is set before init so
                    // loadData skips the server privacy check.
                    Activity.RESULT_OK -> {
                        hasAgreed = true
                        preferenceManager.isFirstAgree = true
                        preferenceManager.isPrivacyAgreed = true
                        init()
                    }
                    // Declining FirstActivity closes the splash; other result codes do nothing
                    // further.
                    Activity.RESULT_CANCELED -> finish()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SplashActivity::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SplashActivity::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SplashActivity::class.java.name)
        super.onStop()
    }

    /**
     * Loads bundled city and country lists from assets into CityRepository off the main thread,
     * then restores needInit and sends the requests loadData skipped.
     */
    private inner class InitialTask : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean {
            Utils.log("InitialTask doInBackground")
            try {
                val gson = Gson()
                // The "city_list" asset is parsed with Gson; its version becomes cityVersion,
                // which onPostExecute sends to getCities.
                val stringReader = InputStreamReader(assets.open("city_list"))
                val cityList = gson.fromJson(stringReader, CityList::class.java)
                if (cityList != null) {
                    preferenceManager.cityVersion = cityList.version
                    // Each list is written only when CityRepository does not report it ready, so
                    // existing data is kept.
                    if (!CityRepository.isCityReady(this@SplashActivity)) {
                        CityRepository.saveCities(this@SplashActivity, cityList.cities!!)
                    }
                }
                val countryReader = InputStreamReader(assets.open("country"))
                val countryList = gson.fromJson(countryReader, CountryList::class.java)
                if (!CityRepository.isCountryReady(this@SplashActivity)) {
                    CityRepository.saveCountries(this@SplashActivity, countryList)
                }
                // Marks the data loaded even when neither list needed writing; an exception skips
                // this and is only printed.
                CityRepository.markLoaded(this@SplashActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returns true in every case, so onPostExecute cannot tell success from failure.
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            Utils.log("InitialTask onPostExecute")
            super.onPostExecute(result)
            // Runs on the main thread; setting needInit first lets the polling in message 256 move
            // on, and the requests below use the version just read from the asset.
            needInit = true
            initApi.getCities(preferenceManager.cityVersion).enqueue(citiesCallback)
            initApi.getBrands().enqueue(brandsCallback)

            val homeJson = preferenceManager.homeData
            val account = dataManager.user
            val city = dataManager.currentCity
            val cityCode = city?.code ?: ""
            val homeData = HashMap<String, String>()
            if (homeJson.has("version")) {
                val version = homeJson.get("version").asString
                if (version.isNotEmpty()) {
                    homeData["version"] = version
                }
            }
            if (account != null) {
                homeData["account_level"] = account.account_level.toString()
            }
            if (cityCode.isNotEmpty()) {
                homeData["city_code"] = cityCode
            }
            initApi.getHomeData(homeData).enqueue(homeDataCallback)
        }
    }

    companion object {
        /**
         * Request code for the location prompt; results with it are not passed to super.
         */
        private const val LOCATION_PERMISSION_REQUEST = 691
    }
}
