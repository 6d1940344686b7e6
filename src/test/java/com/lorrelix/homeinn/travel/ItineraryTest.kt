package com.lorrelix.homeinn.travel

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AddTrainActivity
import com.lorrelix.homeinn.activity.TrafficCityActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J31 add a train to the itinerary, J30 see it in the trip detail and delete it. */
@RunWith(AppTestRunner::class)
class ItineraryTest {
    private fun pickStation(add: AddTrainActivity, button: Int, station: String) {
        add.findViewById<TextView>(button).performClick()
        val start = shadowOf(add).nextStartedActivity
        assertEquals(TrafficCityActivity::class.java.name, start.component!!.className)
        val cities = Robolectric.buildActivity(TrafficCityActivity::class.java, start).setup().get()
        until(cities, "stations") { shown(cities).contains(station) }
        assertTrue(clickText(cities.window.decorView, station))
        shadowOf(add).receiveResult(start, Activity.RESULT_OK, shadowOf(cities).resultIntent)
    }

    @Test
    fun addTrainThenSeeAndDeleteItInTheItinerary() {
        val token = login()
        val add = Robolectric.buildActivity(AddTrainActivity::class.java).setup().get()
        pickStation(add, R.id.train_start_city, "上海虹桥")
        pickStation(add, R.id.train_end_city, "杭州东")
        add.findViewById<android.view.View>(R.id.train_date_layout).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        until(add, "trains") { shown(add).contains("G7311") }
        assertTrue(clickText(add.window.decorView, "G7311"))
        add.findViewById<TextView>(R.id.add_train_btn).performClick()
        until(add, "added") { toastText() == "已添加到行程" }

        val mine = schedules(token).last { it["title"].asString == "G7311" && it["kind"].asString == "2" }
        assertEquals("0571", mine["city_code"].asString)
        val id = mine["id"].asString
        val detail = Robolectric.buildActivity(TravelDetailActivity::class.java,
            Intent().putExtra("id", id).putExtra("kind", "train")).setup().get()
        until(detail, "trip detail") { shown(detail).contains("G7311") }

        detail.findViewById<android.view.View>(R.id.del_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_right).performClick()
        waitFor("deleted") { detail.isFinishing }
        assertTrue(schedules(token).none { it["id"].asString == id })
    }
}
