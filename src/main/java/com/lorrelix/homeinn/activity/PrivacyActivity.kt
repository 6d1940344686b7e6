/*
 * Shows whether four runtime permissions (fine location, contacts, camera and external-storage
 * read) are granted, and sends the user to the system's app-details screen to change them.
 * loadFestivalProgress asks hasPermission about each one and sets the matching label to the
 * "opened" string in gray or the "go open" string in the special color. It runs in onCreate and
 * again in onResume, so coming back from system settings refreshes every label. Each of the four
 * rows opens the settings page through setupToolbar, and the text link opens WebViewActivity on
 * the API's static access page. Nothing here requests a permission; onRequestPermissionsResult
 * only logs two request codes.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.KeyEvent

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import kotlinx.android.synthetic.main.activity_privacy_settings.*

import java.util.Arrays

class PrivacyActivity : BaseActivity() {

    private val TAG = "PrivacyActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_settings)
        // The labels are filled only after setContentView, because the synthetic view properties
        // need the inflated layout.
        loadFestivalProgress()

        // All four rows share one action: they open the app's settings page rather than requesting
        // that single permission at runtime.
        camera_layout.setOnClickListener {
            setupToolbar()
        }
        gps_layout.setOnClickListener {
            setupToolbar()
        }
        contact_layout.setOnClickListener {
            setupToolbar()
        }
        photo_layout.setOnClickListener {
            setupToolbar()
        }
        txt_privacy_url.setOnClickListener {
            // The web page gets no token and no "more" menu, and its address is the API base URL
            // with the access-page path appended.
            var intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("need_token", false)
            intent.putExtra("web_title", "权限使用说明")
            intent.putExtra("show_more", false)
            intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/access")
            startActivity(intent)
        }
    }

    /**
     * Each of the four blocks maps one permission to one label, granted to "opened" in gray and
     * denied to "go open" in the highlight color.
     */
    private fun loadFestivalProgress() {
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            gps_text.text = resources.getString(R.string.label_opened)
            gps_text.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            gps_text.text = resources.getString(R.string.label_go_open)
            gps_text.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        }

        if (hasPermission(Manifest.permission.READ_CONTACTS)) {
            contact_text.text = resources.getString(R.string.label_opened)
            contact_text.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            contact_text.text = resources.getString(R.string.label_go_open)
            contact_text.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        }

        if (hasPermission(Manifest.permission.CAMERA)) {
            camera_text.text = resources.getString(R.string.label_opened)
            camera_text.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            camera_text.text = resources.getString(R.string.label_go_open)
            camera_text.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        }

        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            photo_text.text = resources.getString(R.string.label_opened)
            photo_text.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            photo_text.text = resources.getString(R.string.label_go_open)
            photo_text.setTextColor(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        }

    }

    /**
     * Only these four permission strings reach checkSelfPermission; any other string falls through
     * and returns false without asking the system.
     */
    private fun hasPermission(permission: String): Boolean {
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            }
            Manifest.permission.READ_EXTERNAL_STORAGE -> {
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            }
            Manifest.permission.CAMERA -> {
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            }
            Manifest.permission.READ_CONTACTS -> {
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    /**
     * Permissions can change while the user is in system settings, so they are read again each
     * time the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        loadFestivalProgress()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Both request codes only log the permission names and grant results; every other code is
        // passed to the superclass.
        when (requestCode) {
            689 -> {
                Log.d(TAG, "permissions > ${Arrays.toString(permissions)} , grantResults > ${Arrays.toString(grantResults)}")
            }
            691 -> {
                Log.d(TAG, "permissions > ${Arrays.toString(permissions)} , grantResults > ${Arrays.toString(grantResults)}")
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Opens the system settings page of this app so the user can change its permissions
    private fun setupToolbar() {
        val intent = Intent()
        val sdkVersion = Build.VERSION.SDK_INT

        // Taken together, the two branches cover every SDK level, so the intent always has an
        // action before startActivity. From API 9 the details screen is addressed by a "package:"
        // URI built from packageName.
        if (sdkVersion >= 9) {
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.fromParts("package", packageName, null)
        } else if (sdkVersion <= 8) {
            // API 8 and below name the settings component explicitly and pass the package name as
            // an extra.
            intent.action = Intent.ACTION_VIEW
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName)
        }
        startActivity(intent)
    }

    /**
     * Delegates unchanged, so key handling is whatever BaseActivity does.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
