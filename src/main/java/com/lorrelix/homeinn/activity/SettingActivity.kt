/*
 * Builds the settings screen and wires its buttons: a push toggle, links to the about and privacy
 * web pages, feedback and privacy screens, and the system notification settings. The push choice
 * is stored through PreferenceManager and copied to the toggle image and to PushAgent in one click
 * handler. onResume reads the system notification permission again, so the status label changes
 * after the user comes back from the system settings page this screen opens. The lateinit fields
 * are set at the top of onCreate, before any listener can fire.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.res.ResourcesCompat

import com.umeng.message.PushAgent
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import kotlinx.android.synthetic.main.activity_setting.*

import java.util.HashMap

/**
 * 系统设置
 *
 */
class SettingActivity : BaseActivity() {

    /**
     * All four are assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var localDataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        preferenceManager = PreferenceManager(this)
        localDataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)

        push_checker.setOnClickListener {
            // The new state is the inverse of the stored flag, so each tap flips it: stored false
            // gives open = true, which is saved, shows check_btn_open and enables the push agent.
            val open = !preferenceManager.isPushEnabled()
            val obj = HashMap<String, String>()
            obj.put("push_status", if (open) "开启" else "关闭")
            preferenceManager.setPushEnabled(open)
            push_checker.setImageResource(if (open) R.drawable.check_btn_open else R.drawable.check_btn_close)
            /*
             * 打开或关闭消息推送
             */
            if (open) {
                PushAgent.getInstance(this@SettingActivity).enable(null)
            } else {
                PushAgent.getInstance(this@SettingActivity).disable(null)
            }

        }

        about_btn.setOnClickListener {
            val obj = HashMap<String, String>()
            obj.put("redirect_type", "user_about")
            // The analytics event records which option was tapped under the key option_name.
            Analytics.onEvent("user_option", mapOf("option_name" to "了解如家"))
            val intent = Intent(this@SettingActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_about_homeinn))
            // The about page address is the API base URL plus a fixed path, with a fixed version
            // and the Android client tag as query parameters.
            intent.putExtra("url_data", "${ApiFactory.baseUrl()}api/v4/static_pages/about_homeinns?version=8.2.3&client_info=Android")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }

        user_feedback_btn.setOnClickListener {
            val obj = HashMap<String, String>()
            obj.put("redirect_type", "user_setting")
            Analytics.onEvent("user_option", mapOf("option_name" to "反馈意见"))
            startActivity(Intent(this@SettingActivity, FeedbackTypeActivity::class.java))
        }
        new_message_btn.setOnClickListener {
            val intent = Intent()
            // Asks the system for this app's notification settings page; which extras go with it
            // depends on the API level.
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            try {
                // API 26 and later use the public Settings extra keys.
                if(Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, applicationInfo.uid)
                } else {
                    // API 21 to 25 use the plain app_package and app_uid keys; below 21 the intent
                    // carries no extras at all.
                    if(Build.VERSION.SDK_INT in 21..25) {
                        intent.putExtra("app_package", packageName)
                        intent.putExtra("app_uid", applicationInfo.uid)
                    }
                }
                // If no activity handles the action, startActivity throws and control moves to the
                // catch block.
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                // The fallback reuses the same intent, changing only the action, so any extras
                // added above stay attached; a second failure here is not caught.
                intent.action = "android.settings.MANAGE_APPLICATIONS_SETTINGS"
                intent.putExtra("package", packageName)
                startActivity(intent)
            }
        }
        privacy_btn.setOnClickListener {
            startActivity(Intent(this@SettingActivity, PrivacyActivity::class.java))
        }
        privacy_url.setOnClickListener {
            val intent = Intent(this@SettingActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_privacy_url))
            intent.putExtra("url_data", "${ApiFactory.baseUrl()}api/v4/static_pages/privacy_policy")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }
        version_text.text = "v8.2.3"
        loadFestivalProgress()
    }

    override fun onResume() {
        super.onResume()
        // Running the check on every resume, not only in onCreate, keeps the label current after a
        // trip to the system notification settings.
        setupToolbar()
    }

    private fun setupToolbar() {
        val notification = NotificationManagerCompat.from(this)
        // This is the system-level notification permission, separate from the push flag kept in
        // preferences.
        val isNoticeOpen = notification.areNotificationsEnabled()
        if (isNoticeOpen) {
            text_open.text = resources.getString(R.string.label_opened)
            text_open.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            text_open.text = resources.getString(R.string.label_go_open)
            text_open.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        }
    }

    private fun loadFestivalProgress() {
    }

}
