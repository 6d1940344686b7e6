/*
 * Checks three content screens against the seeded backend. The strategy test counts the user's
 * trips with strategy id 1 before and after adding, so it holds even if earlier runs added the
 * same strategy. It confirms the add dialog and follows on to AddTravelSuccessActivity before
 * counting again. The scenic test opens a spot and follows its hotel link. The event test loads
 * one known event and one unknown code whose server message must appear.
 */
package com.lorrelix.homeinn.travel

import android.content.Intent
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.AddTravelSuccessActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.ScenicDetailActivity
import com.lorrelix.homeinn.activity.StrategyDetailActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J32 a strategy's places and hotels, add it to the trip; J33 a scenic spot and its hotels, J41 an event's detail. */
@RunWith(AppTestRunner::class)
class GuideScenicEventTest {
    @Test
    fun addAStrategyToTheTrip() {
        val token = login()
        // The count is taken instead of assumed to be zero, since the backend may keep trips from
        // other runs for the same user.
        val before = schedules(token).count { it["strategy_id"].asString == "1" }
        val a = Robolectric.buildActivity(StrategyDetailActivity::class.java, Intent().putExtra("id", "1")).setup().get()
        waitFor("strategy") { a.findViewById<TextView>(R.id.date_text).text == "2天" }
        // its places, each with the day's hotels
        until(a, "places") { shown(a).contains("外滩|沿江万国建筑群") && shown(a).contains("栖居酒店(上海人民广场店)") }
        assertEquals("2个", a.findViewById<TextView>(R.id.poi_text).text.toString())
        a.findViewById<android.view.View>(R.id.add_travel_btn).performClick()
        // Clicks OK on the confirmation the add button raised.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ok_button).performClick()
        // The success screen is started only once the add has gone through, so its intent is what
        // the wait looks for.
        waitFor("added") { shadowOf(a).peekNextStartedActivity() != null }
        val done = shadowOf(a).nextStartedActivity
        assertEquals(AddTravelSuccessActivity::class.java.name, done.component!!.className)
        // The success screen is built from the started intent so its launch runs before the
        // backend count is checked. That count must now be exactly one higher.
        Robolectric.buildActivity(AddTravelSuccessActivity::class.java, done).setup()
        assertEquals(before + 1, schedules(token).count { it["strategy_id"].asString == "1" })
    }

    @Test
    fun aScenicSpotListsHotelsNearby() {
        val a = Robolectric.buildActivity(ScenicDetailActivity::class.java, Intent().putExtra("id", "S0210A")).setup().get()
        waitFor("scenic") { shown(a).contains("外滩") && shown(a).contains("栖居酒店") }
        // clickText matches by containment, so the short hotel name reaches the first hotel row
        // that contains it and clicks that row's nearest clickable ancestor.
        assertTrue(clickText(a.window.decorView, "栖居酒店"))
        assertEquals(HotelRoomActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEventShowsItsDetailAndAnUnknownOneTheServersWord() {
        val a = Robolectric.buildActivity(ActDetailActivity::class.java, Intent().putExtra("event_code", "E1")).setup().get()
        until(a, "event") { a.findViewById<TextView>(R.id.event_title).text == "周末住两晚" }
        assertEquals("指定门店周末连住两晚享优惠", a.findViewById<TextView>(R.id.event_detail).text.toString())
        val b = Robolectric.buildActivity(ActDetailActivity::class.java, Intent().putExtra("event_code", "NOPE")).setup().get()
        // An unknown event code must show the server's message rather than an empty screen.
        until(b, "no event") { shown(b).contains("活动不存在") }
    }
}
