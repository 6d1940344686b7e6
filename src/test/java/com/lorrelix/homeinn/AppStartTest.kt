/*
 * Drives the real launch sequence with Robolectric. Each step reads the intent the previous screen
 * started and builds the next activity from it. runUntil advances the paused main looper in 50 ms
 * slices while real threads deliver HTTP answers. texts collects visible, non-blank strings from a
 * view tree for assertions and for printing. After the main screen checks, the launcher intent is
 * fired twice more to see the saved landing ad skipped and then tapped.
 */
package com.lorrelix.homeinn

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.fragment.HomeFragment
import com.lorrelix.homeinn.fragment.PropertyFragment
import com.lorrelix.homeinn.fragment.TravelFragment
import com.lorrelix.homeinn.fragment.UserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, as the README's start command runs it: the launcher activity from the manifest, the first-run
 * consent and guide, then the main screen's four tabs, against the backend replacement. With
 * -Dhomeinn.screenshot=<png> it also saves the Home tab as a picture and prints the texts on screen.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    /** Lets time pass on the main looper (the splash waits on delayed messages) while HTTP answers arrive. */
    private fun runUntil(done: () -> Boolean): Boolean {
        // At most 500 rounds: 25 s of looper time and about 10 s of real sleeping. A timeout
        // returns false instead of failing, so each caller decides whether it matters.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun launch(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Hidden subtrees and blank strings are skipped. EditText content counts, since it is a
     * TextView.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun firstRunReachesTheMainScreenAndItsTabs() {
        // backend.SharedBackend (Java, compiled after kotlinc) starts the backend replacement on api_base_url's port.
        Class.forName("backend.SharedBackend").getMethod("get").invoke(null)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val consent = shadowOf(splash).nextStartedActivityForResult
        // Robolectric records a start made for a result in both lists. Taking it from the plain
        // list here keeps the poll below from returning this consent start instead of the guide.
        shadowOf(splash).nextStartedActivity // the same start, in the plain list
        val first = launch(consent.intent)
        first.findViewById<View>(R.id.agree).performClick()
        // Hands the consent screen's result code back to the splash with the same request intent,
        // as the system would after that screen finishes.
        shadowOf(splash).receiveResult(consent.intent, shadowOf(first).resultCode, null)

        var next: android.content.Intent? = null
        // next is assigned inside the polled lambda, so it holds the intent seen on the round that
        // succeeded.
        assertTrue("the guide", runUntil { next = shadowOf(splash).nextStartedActivity; next != null })
        val guide = launch(next!!)
        guide.findViewById<View>(R.id.start_use_btn).performClick()
        // The cast fails the test if the guide starts anything other than MainActivity.
        val main = launch(shadowOf(guide).nextStartedActivity) as MainActivity

        // The result is ignored. A timeout still goes on, and the tab and label assertions below
        // are what fail.
        runUntil { main.currentCity != null && texts(main.window.decorView).any { it.contains(main.currentCity!!.name) } }
        val home = texts(main.window.decorView)
        System.getProperty("homeinn.screenshot")?.let { path ->
            val root = main.window.decorView.rootView
            // The window size comes from the qualifiers: 360x640 dp at xhdpi, which is 720x1280
            // pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $path\nTexts on screen:\n" + home.joinToString("\n"))
        }

        // mapOf keeps insertion order, so Home is clicked last. That checks it comes back after
        // the other tabs and leaves the main screen on Home.
        mapOf(R.id.main_tab_travel to TravelFragment::class.java, R.id.main_tab_property to PropertyFragment::class.java,
                R.id.main_tab_user to UserFragment::class.java, R.id.main_tab_home to HomeFragment::class.java).forEach { (tab, page) ->
            main.findViewById<View>(tab).performClick()
            assertTrue(page.simpleName, runUntil { main.supportFragmentManager.fragments.any { page.isInstance(it) && it.isVisible } })
        }
        assertEquals(listOf("首页", "出行", "资产", "我的"), listOf(R.id.main_tab_home, R.id.main_tab_travel, R.id.main_tab_property,
                R.id.main_tab_user).map { main.findViewById<TextView>(it).text.toString() })

        // The landing ad that this run fetched shows on the next launches, until skipped or tapped.
        assertTrue("landing saved", runUntil { DataManager(app).landing != null })
        // Each call fires the launcher intent again. It waits until the landing image is clickable
        // and its picture has loaded before handing back the splash.
        fun landing(): Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also { s ->
            assertTrue("landing", runUntil { s.findViewById<View>(R.id.imgLanding).hasOnClickListeners() })
            waitFor("its picture") { s.findViewById<ImageView>(R.id.imgLanding).drawable != null } // the countdown waits meanwhile
        }
        val skipped = landing()
        skipped.findViewById<View>(R.id.jump_btn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
        val tapped = landing()
        tapped.findViewById<View>(R.id.imgLanding).performClick()
        val page = shadowOf(tapped).nextStartedActivity
        // Title and URL ending are compared as one pair, so one assertEquals reports both.
        assertEquals("周末住两晚" to true, page.getStringExtra("web_title") to page.getStringExtra("url_data")!!.endsWith("event/weekend"))
    }
}
