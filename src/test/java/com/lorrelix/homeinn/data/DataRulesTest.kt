/*
 * Four independent checks on rules that other screens rely on. The first checks that a login's
 * token and phone reach the preferences file on disk. The others check that Utils.daysBetween
 * gives signed counts, that CityRepository lookups work once the splash screen has loaded the
 * bundled cities, and that UrlRouter maps URLs to the activities it starts.
 */
package com.lorrelix.homeinn.data

import android.app.QueuedWork
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.activity.SplashActivity
import com.lorrelix.homeinn.user.passwordLogin
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The data rules the jobs rest on: the session outlives the process, day counts go backwards too, cities are found by name and by code, URLs open screens. */
@RunWith(AppTestRunner::class)
class DataRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signedInUserAndTokenAreWrittenForTheNextStart() {
        backend.SharedBackend.get()
        // Any earlier session is cleared first, so the token read below can only come from this
        // login.
        DataManager(app).logout(null)
        val login = passwordLogin("13800000000", "123456")
        waitFor("password login") { login.isFinishing }
        val token = DataManager(app).token()
        assertTrue(token.isNotEmpty())
        // SharedPreferences apply() writes the file later on a background queue; waiting on
        // QueuedWork makes sure the file on disk already holds the values.
        QueuedWork.waitToFinish()
        // What the next process reads: the preferences file on disk.
        val saved = File(app.dataDir, "shared_prefs/homeinn.xml").readText()
        assertTrue(saved.contains(token))
        assertTrue(saved.contains("13800000000"))
    }

    @Test
    fun daysBetweenCountsBackwardsToo() {
        // 1 March to 3 March counts 2, and the reversed pair, 3 March then 2 March, gives -1, not
        // 1.
        assertEquals(2, com.lorrelix.homeinn.util.Utils.daysBetween("2026-03-01", "2026-03-03"))
        assertEquals(-1, com.lorrelix.homeinn.util.Utils.daysBetween("2026-03-03", "2026-03-02"))
    }

    @Test
    fun cityIsFoundByLocatedNameAndByCode() {
        PreferenceManager(app).isFirstAgree = true // consent given on an earlier run
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor("bundled cities loaded") { CityRepository.isCityReady(app) }
        // The name lookup takes the located form with its 市 suffix, while findByCode gives back
        // the short name. Both lookups answer null for an unknown code or an empty name.
        assertEquals("0210", CityRepository.findByName(app, "上海市")!!.code)
        assertEquals("杭州", CityRepository.findByCode(app, "0571")!!.name)
        assertNull(CityRepository.findByCode(app, "9999"))
        assertNull(CityRepository.findByName(app, ""))
    }

    @Test
    fun routerOpensTheScreenAUrlNames() {
        // nextStartedActivity takes the intent off the queue, so each call sees only the screen
        // its own URL opened.
        fun opened(url: String): android.content.Intent {
            UrlRouter.openUrl(app, url, "push")
            return shadowOf(app).nextStartedActivity
        }
        val list = opened("homeinns://HotelListActivity?City_Code=0571")
        assertEquals(HotelListActivity::class.java.name, list.component!!.className)
        assertEquals("0571", list.getStringExtra("city_code"))
        assertEquals("push", list.getStringExtra("source"))
        // A homeinns link naming no known screen falls back to MainActivity, and an https URL
        // opens the web screen with itself as url_data.
        assertEquals(MainActivity::class.java.name, opened("homeinns://NoSuchActivity").component!!.className)
        val web = opened("https://example.com/page")
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.com/page", web.getStringExtra("url_data"))
    }
}
