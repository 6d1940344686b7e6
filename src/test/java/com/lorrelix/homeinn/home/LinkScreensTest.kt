package com.lorrelix.homeinn.home

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.travel.login
import com.lorrelix.homeinn.travel.shown
import com.lorrelix.homeinn.travel.until
import com.lorrelix.homeinn.user.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J48: the screens that only a homeinns:// link reaches, opened as WebViewActivity's router opens them. */
@RunWith(AppTestRunner::class)
class LinkScreensTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen [link] names; like Android, the host runs no more of a screen that finished in onCreate. */
    private fun routed(link: String): Activity {
        // The link is given to WebViewActivity as its url_data, and the intent its router starts
        // is taken off the queue.
        val intent = shadowOf(open(WebViewActivity::class.java, Intent().putExtra("url_data", link))).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        return (if (c.get().isFinishing) c else c.start().postCreate(null).resume().visible()).get()
    }

    /** The seed member (a silver card) signed in, with the record login keeps. */
    private fun member() = DataManager(app).let { dm ->
        val token = login()
        dm.saveUser(ApiFactory.create(UserAPIService::class.java, dm).getUserInfo(token).execute().body()!!.data!!.apply { auth_token = token })
    }

    @Test
    fun brandSearchWithoutABrandCloses() = assertTrue(routed("homeinns://ControlActivity?city_code=0210").isFinishing)

    @Test
    fun quickWifiAsksForLoginElseLoadsThePageSignedWithThePhone() {
        routed("homeinns://QuickWifiActivity")
        // With no member signed in, the screen shows a dialog asking to log in.
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing && prompt.findViewById<TextView>(R.id.alert_content).text.contains("请先登录"))
        member()
        val wifi = routed("homeinns://QuickWifiActivity")
        val url = shadowOf(wifi.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
        // Once a member is signed in, the page URL carries the member's phone and a sign
        // parameter.
        assertTrue(url, url.contains("phoneNum=13800000000") && url.contains("sign="))
    }

    @Test
    fun membersInfoShowsTheMembersCard() {
        member()
        val info = routed("homeinns://MembersInfoActivity")
        until(info, "card") { info.findViewById<TextView>(R.id.level_des_1).text.endsWith("升级为金卡会员") }
        assertEquals("银卡会员", info.findViewById<TextView>(R.id.info_lv_text).text.toString())
    }

    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets the same two rows in the projection's columns. Each row has five
         * values, so the projection must name five columns or addRow throws.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            addRow(arrayOf(1, "Amy", "+86 138 0000 0001", "Amy", "A"))
            addRow(arrayOf(2, "", "139 0000 0002", "", ""))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun phoneContactsListsThePhoneBook() {
        // Registered under the contacts authority, so the screen's contact queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        val contacts = routed("homeinns://SysContactActivity")
        until(contacts, "contacts") { shown(contacts).contains("13800000001") }
        // The number +86 138 0000 0001 is listed as 13800000001, and the second contact, with an
        // empty name, falls under #.
        assertTrue(shown(contacts), shown(contacts).contains("Amy|A|13800000001||#|13900000002")) // name, section letter, number
    }

    @Test
    fun breakfastCouponsShowTheirEmptyState() {
        // A fresh user, for whom the coupon screen shows its empty state.
        freshUser(app)
        val breakfast = routed("homeinns://UserBreakfastActivity")
        until(breakfast, "empty state") { shown(breakfast).contains("暂无早餐券") }
    }
}
