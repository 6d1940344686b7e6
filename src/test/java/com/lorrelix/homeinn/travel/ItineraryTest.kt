/*
 * Covers the itinerary. The first test adds a train through AddTrainActivity, using pickStation to
 * go through TrafficCityActivity for each end. It then finds the new trip in the backend's
 * schedules, opens its TravelDetailActivity and deletes it. The second test builds a fresh user
 * with one stay order and one train posted straight to the APIs. It then opens MainActivity's
 * Travel tab, passes the welcome page, checks both trips and the stay city's weather dialog, and
 * opens the stay's detail. Backend data is queried directly to check what each screen did.
 */
package com.lorrelix.homeinn.travel

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.AddTrainActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.TrafficCityActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.order.clickText as clickExactly
import com.lorrelix.homeinn.order.createOrder
import com.lorrelix.homeinn.order.layout
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** J31 add a train to the itinerary, J30 see it in the trip detail and delete it; the Travel tab's trips, their detail and weather. */
@RunWith(AppTestRunner::class)
class ItineraryTest {
    /**
     * A round trip for one station. The button starts TrafficCityActivity, the station is tapped
     * there, and that screen's result intent is handed back to AddTrainActivity with
     * receiveResult.
     */
    private fun pickStation(add: AddTrainActivity, button: Int, station: String) {
        add.findViewById<TextView>(button).performClick()
        val start = shadowOf(add).nextStartedActivity
        assertEquals(TrafficCityActivity::class.java.name, start.component!!.className)
        val cities = Robolectric.buildActivity(TrafficCityActivity::class.java, start).setup().get()
        until(cities, "stations") { shown(cities).contains(station) }
        assertTrue(clickText(cities.window.decorView, station))
        // The result is delivered by hand because the two activities are built separately; without
        // it the add screen never learns the station.
        shadowOf(add).receiveResult(start, Activity.RESULT_OK, shadowOf(cities).resultIntent)
    }

    @Test
    fun addTrainThenSeeAndDeleteItInTheItinerary() {
        val token = login()
        val add = Robolectric.buildActivity(AddTrainActivity::class.java).setup().get()
        pickStation(add, R.id.train_start_city, "上海虹桥")
        pickStation(add, R.id.train_end_city, "杭州东")
        add.findViewById<android.view.View>(R.id.train_date_layout).performClick()
        // The date dialog is dismissed unchanged, so the train search below runs on whatever date
        // the screen already holds.
        ShadowDialog.getLatestDialog().dismiss()
        until(add, "trains") { shown(add).contains("G7311") }
        assertTrue(clickText(add.window.decorView, "G7311"))
        add.findViewById<TextView>(R.id.add_train_btn).performClick()
        until(add, "added") { toastText() == "已添加到行程" }

        // Filtering on kind and an empty order_code narrows the search to a hand-added train. last
        // takes the newest when earlier runs left matching trips.
        val mine = schedules(token).last { it["title"].asString == "G7311" && it["kind"].asString == "2" && it["order_code"].asString.isEmpty() }
        // The same city code the second test posts for this route.
        assertEquals("0571", mine["city_code"].asString)
        val id = mine["id"].asString
        val detail = Robolectric.buildActivity(TravelDetailActivity::class.java,
            Intent().putExtra("id", id).putExtra("kind", "train")).setup().get()
        until(detail, "trip detail") { shown(detail).contains("G7311") }

        detail.findViewById<android.view.View>(R.id.del_btn).performClick()
        // btn_right confirms the delete dialog, and the wait below relies on the activity
        // finishing afterwards.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_right).performClick()
        waitFor("deleted") { detail.isFinishing }
        // Checked across every page of schedules, so the id must be gone from the server.
        assertTrue(schedules(token).none { it["id"].asString == id })
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun travelTabShowsAStayAndATrainAndOpensTheStay() {
        val app = RuntimeEnvironment.getApplication()
        freshUser(app)
        val dm = DataManager(app)
        // Called with only the context and token, so createOrder's other parameters take their
        // defaults; the stay checked later comes from those.
        val order = createOrder(app, dm.getToken())
        ApiFactory.create(OrderAPIService::class.java, dm).addOrders(dm.getToken(), order).execute()
        // Posts the train straight to the travel API with kind 2, dated three days ahead. This
        // gives the tab one trip of each sort without going through AddTrainActivity.
        ApiFactory.create(TravelAPIService::class.java, dm).postTraffic(dm.getToken(), 2, LocalDate.now().plusDays(3).toString(), hashMapOf("title" to "G7311",
            "start_time" to "08:05", "end_time" to "09:02", "departure_station" to "上海虹桥", "destination_station" to "杭州东", "city_code" to "0571")).execute()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_travel).performClick()
        until(main, "welcome") { shown(main).contains("开启全新旅程") }
        main.findViewById<View>(R.id.travel_next_btn).performClick()
        // shown joins texts with '|', so the train's title and its route must be adjacent visible
        // texts.
        until(main, "trips") { shown(main).contains("栖居酒店(北京王府井店)") && shown(main).contains("G7311|上海虹桥 - 杭州东") }
        clickExactly(main.window.decorView, "北京") // the stay's city: its weather
        until(main, "weather") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_weather_desp)?.text == "晴" }
        // The dialog's RecyclerView is laid out by force so its day rows exist before texts reads
        // them.
        val days = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.weather_rv).also { layout(it) }
        // Each day row gives three texts, day label first. Dropping the indices divisible by 3
        // keeps status and range; for three days that is indices 1, 2, 4, 5, 7 and 8.
        assertEquals(listOf("晴", "3~14℃", "多云", "1~11℃", "大风", "-2~9℃"), texts(days).filterIndexed { i, _ -> i % 3 != 0 })
        // Only the start of the skipped first label is fixed; the rest of it is not asserted.
        assertTrue(texts(days)[0].startsWith("今天 "))
        assertTrue(clickText(main.window.decorView, "栖居酒店(北京王府井店)"))
        val detail = Robolectric.buildActivity(TravelDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Both the hotel name and the room count must appear, which shows the detail loaded this
        // stay's order.
        until(detail, "stay") { shown(detail).contains("栖居酒店(北京王府井店)") && shown(detail).contains("1间") }
    }
}
