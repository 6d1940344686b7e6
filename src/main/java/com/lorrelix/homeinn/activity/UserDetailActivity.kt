/*
 * Shows the signed-in member's profile, tier card and masked personal fields, and offers logout
 * and links to edit screens. On create it either sends the user to login, when the intent has a
 * true from_router flag, or fills the views from the locally stored UserInfo. Every onResume asks
 * the user API for fresh info. UserInfoCallback then either clears the local session on a non-zero
 * result code, or merges and saves the new data and calls loadFestivalProgress again to redraw.
 * Shared state is the userInfo field, which loadFestivalProgress reads, so it must be set before
 * that method runs.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserDetailActivity : BaseActivity() {
    /**
     * Last profile drawn; loadFestivalProgress dereferences it with !!, so it must be assigned
     * first.
     */
    private var userInfo: UserInfo? = null
    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    private lateinit var display: DisplayMetrics
    private lateinit var layoutParams: LinearLayout.LayoutParams
    /**
     * A single reused instance, so each onResume request reports to the same handler.
     */
    private val userInfoCallback: UserInfoCallback = UserInfoCallback()

    private inner class UserInfoCallback : Callback<ApiResponse<UserInfo>> {
        // A null or unsuccessful HTTP response is silently ignored and leaves the current views as
        // they are.
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                // Any non-zero result code logs the user out locally
                if (response.body()?.result_code != 0) {
                    toast.show(response.body()?.result)
                    // This mirrors the confirmed-logout path in loadFestivalProgress, and
                    // RESULT_OK tells the caller that the session ended.
                    dataManager.clear(this@UserDetailActivity)
                    PreferenceManager(this@UserDetailActivity).loginType=-1
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                    return
                }

                // An empty auth_token in the response is swapped for the stored token. For
                // example, "" becomes the saved token and the merge goes ahead; a null token
                // matches neither check, so nothing is saved.
                val newInfo = response.body()?.data
                val token = dataManager.token()
                if (newInfo?.auth_token?.isEmpty() ?: false) {
                    newInfo?.auth_token = token
                }
                if (newInfo?.auth_token?.isNotEmpty() ?: false) {
                    // The stored info and the new info are merged with mode 0, and the merged
                    // result is both persisted and redrawn.
                    val info = Utils.mergeUserInfo(dataManager.userInfo(), newInfo, 0)
                    dataManager.saveUserInfo(info)
                    userInfo = info
                    loadFestivalProgress()
                }
            }
        }

        // Network or parse failure only shows a toast; the stored profile stays on screen.
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * These fields are initialised in order because loadFestivalProgress relies on display,
     * dataManager and toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        display = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(display)
        // Height is screen width × 38 / 75 in integer math. For example, 1080 px wide gives 41040
        // / 75 = 547 px.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, display.widthPixels * 38 / 75)
        // Both checks are needed: the key must exist and be true, otherwise the stored profile is
        // drawn.
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            ActivityHelper.redirectToLogin(this)
        } else {
            userInfo = dataManager.userInfo()
            loadFestivalProgress()
        }
        NBSAppInstrumentation.activityCreateEndIns();

    }

    /**
     * This runs after onCreate and on every return to the screen, so edits made in child
     * activities are fetched again.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name);
        super.onResume()
        userApi.getUserInfo(dataManager.token()).enqueue(userInfoCallback)
        NBSAppInstrumentation.activityResumeEndIns();

    }

    /**
     * Fills every profile view from userInfo and rebinds all click listeners. It is safe to call
     * more than once, since each call replaces the text and the listeners.
     */
    private fun loadFestivalProgress() {
        findViewById<TextView>(R.id.user_level_text)?.text = userInfo?.account_desc

        // The 10 dp size is converted with the screen's metrics, and bounds must be set because
        // setCompoundDrawables does not size the drawable itself.
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_right_white, theme)
        drawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, display).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, display).toInt())
        findViewById<TextView>(R.id.txt_level_desc)?.setCompoundDrawables(null, null, drawable, null)
        findViewById<TextView>(R.id.txt_level_desc)?.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_member_info))
            intent.putExtra("show_more", false)
            intent.putExtra("url_data", ApiFactory.baseUrl() + "users/v6_member_regulations")
            startActivity(intent)
        }

        // An empty expiry date clears the text rather than leaving an older value in place.
        if (userInfo!!.down_expire_date.isNotEmpty()) {
            findViewById<TextView>(R.id.level_time_text)?.text = getString(R.string.level_time_format, userInfo?.down_expire_date)
        } else {
            findViewById<TextView>(R.id.level_time_text)?.text = ""
        }

        // A null growth value counts as 0 and hides the level-up line. Only a positive value shows
        // it, formatted with the next level's nights and description.
        if (userInfo?.level_up_growth_value ?: 0 > 0) {
            findViewById<TextView>(R.id.level_up_text)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.level_up_text)?.text = getString(R.string.level_up_format, userInfo?.next_level_nights, userInfo?.next_account_desc)
        } else {
            findViewById<TextView>(R.id.level_up_text)?.visibility = View.GONE
        }

        // Level codes 10, 5, 4, 3, 2 and 8 each choose a background and icon. Any other code, or
        // null, leaves whatever the layout or an earlier call set.
        val levelCode = userInfo?.account_level
        if (levelCode == 10) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_diamond)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_diamond)
        } else if (levelCode == 5) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_e)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_e)
        } else if (levelCode == 4) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_silver)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_silver)
        } else if (levelCode == 3) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_gold)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_gold)
        } else if (levelCode == 2) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_whitegold)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_whitegold)
        } else if (levelCode == 8) {
            findViewById<FrameLayout>(R.id.property_header_card_layout)?.setBackgroundResource(R.drawable.member_bg_young)
            findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_young)
        }

        findViewById<TextView>(R.id.user_detail_name_text)?.text = userInfo?.name

        // A null or empty phone shows a fixed prompt, and tapping the row then opens
        // PhoneChangeActivity.
        if (userInfo?.phone?.isEmpty() ?: true) {
            findViewById<TextView>(R.id.user_tel_text).text = "去设置"
        } else {
            // Positions 3 and 8 are passed to shadeString with the phone string.
            findViewById<TextView>(R.id.user_tel_text).text = Utils.shadeString(3, 8, userInfo?.phone)
        }
        if (userInfo?.email?.isEmpty() ?: true) {
            findViewById<TextView>(R.id.user_email_text).text = getString(R.string.label_no_content)
        } else {
            // Only values containing '@' go through shadeString with 2 and 5; other non-empty
            // values are shown as is.
            if (userInfo?.email?.contains("@") ?: false) {
                findViewById<TextView>(R.id.user_email_text).text = Utils.shadeString(2, 5, userInfo?.email)
            } else {
                findViewById<TextView>(R.id.user_email_text).text = userInfo?.email
            }
        }

        val ctfCode = userInfo?.ctf_code
        // A null or empty ctf_code falls back to the no-content label, otherwise it is shaded with
        // positions 3 and 15.
        val ctfCodeStr = if (ctfCode?.isEmpty() ?: true) {
            getString(R.string.label_no_content)
        } else {
            Utils.shadeString(3, 15, userInfo?.ctf_code)
        }

        findViewById<TextView>(R.id.user_card_text).text = ctfCodeStr

        // Logout runs only after the alert's second button. It clears the analytics user id, the
        // stored data and the login type, then returns RESULT_OK.
        findViewById<Button>(R.id.cancel_user_btn).setOnClickListener {
            Analytics.track("user_info_logout")
            HomeInnAlertDialog(this)
                    .setContent(R.string.warning_user_cancel)
                    .setFirstButton(R.string.label_cancel, null)
                    .setSecondButton(R.string.label_yes, View.OnClickListener {
                        GrowingIO.getInstance().clearUserId()
                        dataManager.clear(this@UserDetailActivity)
                        PreferenceManager(this@UserDetailActivity).loginType=-1
                        setResult(Activity.RESULT_OK)
                        onBackPressed()
                    })
                    .show()
        }

        findViewById<LinearLayout>(R.id.user_name_layout).setOnClickListener {
            Analytics.track("user_info_name")
            val intent = Intent(this, UserNameModifyActivity::class.java)
            // The old name is read from the shown TextView, so it matches what was last drawn.
            val origName = findViewById<TextView>(R.id.user_detail_name_text)
            intent.putExtra("old_name", origName.text.toString())
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.user_card_layout).setOnClickListener {
            Analytics.track("user_info_license")
            // With no ctf_code the user enters one in UpdateCtfActivity; otherwise a web page for
            // changing it is opened.
            if (userInfo?.ctf_code.isNullOrEmpty()) {
                startActivity(Intent(this, UpdateCtfActivity::class.java))
            } else {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.label_user_change_ctf))
                intent.putExtra("show_more", false)
                // The %1$s placeholder is left unformatted here, and need_token is sent with the
                // URL.
                intent.putExtra("url_data", ApiFactory.baseUrl() + "static/redirect/identify_change?auth_code=%1\$s")
                intent.putExtra("need_token", true)
                startActivity(intent)
            }
        }
        // 229 and 230 are the request codes that onActivityResult checks.
        findViewById<LinearLayout>(R.id.user_tel_layout).setOnClickListener {
            if (userInfo?.phone.isNullOrEmpty()) {
                Analytics.track("user_info_phone_change")
                startActivityForResult(Intent(this, PhoneChangeActivity::class.java), 229)
            } else {
                Analytics.track("user_info_phone")
                startActivityForResult(Intent(this, PhoneDetailActivity::class.java), 230)
            }
        }

        findViewById<LinearLayout>(R.id.change_pwd_btn).setOnClickListener {
            Analytics.track("user_info_changepass")
            startActivity(Intent(this, ChangePwdActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.change_binding_btn).setOnClickListener {
            startActivity(Intent(this, UserBindingStatusActivity::class.java))
        }

        // Opens the account-closure web page with need_token set, the same way the ID-change page
        // does.
        findViewById<LinearLayout>(R.id.account_logoff_btn).setOnClickListener{
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", "注销账户")
            intent.putExtra("show_more", false)
            intent.putExtra("need_token", true)
            intent.putExtra("url_data", ApiFactory.baseUrl() + "users/close_account")
            startActivity(intent)
        }
    }

    /**
     * A successful result from either phone screen closes this activity instead of refreshing it.
     * Other request codes and non-OK results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == 230 || requestCode == 229) && Activity.RESULT_OK == resultCode) {
            finish()
        }
    }

    /**
     * Dismissing the toast on destroy keeps a shown dialog from outliving the activity window.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    /**
     * The NBS instrumentation calls here and in the lifecycle methods below wrap the super calls.
     * Each begin call comes before super and each end call after it, so the measured span covers
     * the framework work.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name);
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * Only the stop event is reported here, before super; there is no matching end call.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name);
        super.onStop()
    }
}
