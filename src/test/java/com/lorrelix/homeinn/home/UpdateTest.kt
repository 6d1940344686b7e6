/*
 * Makes the installed package report version 1.2 and repeats the client report and home-data
 * caching that SplashActivity performs. It then builds MainActivity and checks its update dialog
 * and download button. The app reports its own version first, stores the home data, and only then
 * reports 2.0, the version the dialog title names. The dialog's first button must start
 * WebViewActivity on a URL ending in the apk path.
 */
package com.lorrelix.homeinn.home

import com.google.gson.Gson
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J45: an app older than the server's release is offered the update on the main screen. */
@RunWith(AppTestRunner::class)
class UpdateTest {
    @Test
    fun olderAppIsOfferedTheReleaseAndDownloadOpensIt() {
        val app = RuntimeEnvironment.getApplication()
        freshUser(app)
        // Only the version name is changed, on Robolectric's mutable package info, so the running
        // app looks older than the 2.0 release.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2"
        // What SplashActivity sends and stores: the client info with the app version, then the home data.
        val api = ApiFactory.create(InitAPIService::class.java, DataManager(app))
        // A local helper so both reports share uniq_id and os and differ only in version; the JSON
        // map goes through Utils.encode before posting.
        fun report(version: String) = api.postInfo(Utils.encode(Gson().toJson(mapOf("uniq_id" to "u1", "version" to version, "os" to Utils.getOs())))).execute()
        report(Utils.getAppVersion(app))
        // Stored before MainActivity is built, since building it is where the dialog is expected
        // to appear.
        PreferenceManager(app).saveHomeData(api.getHomeData(mapOf()).execute().body()!!.data!!.toString())
        report("2.0") // the server keeps the last version reported: later tests' clients are up to date again

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! fails the test unless setting up MainActivity showed a dialog.
        val dialog = ShadowDialog.getLatestDialog()!!
        assert(dialog.isShowing)
        assertEquals("发现新版本 2.0", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        dialog.findViewById<TextView>(R.id.dialog_first_btn).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assert(web.getStringExtra("url_data")!!.endsWith("download/app.apk"))
    }
}
