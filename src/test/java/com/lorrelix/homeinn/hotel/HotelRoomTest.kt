/*
 * Opens a hotel the way a user does, from the search list, and checks its room page. The checks
 * cover room prices with member levels, the call and chat dialogs, room detail, the header's hotel
 * detail and photos, browsing history and favourites. The top-level helpers walk the view tree
 * depth-first to find shown texts or clickable views, so rows are matched by what they show, not
 * by their position. List rows exist only after the list is laid out, so the helpers and waits lay
 * lists out before reading them.
 */
package com.lorrelix.homeinn.hotel

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelDetailActivity
import com.lorrelix.homeinn.activity.HotelPhotosActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.RoomDetailActivity
import com.lorrelix.homeinn.activity.UserFavoriteActivity
import com.lorrelix.homeinn.activity.UserHotelHistoryActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.order.layout
import com.lorrelix.homeinn.order.login
import com.lorrelix.homeinn.settle
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Pre-order walk: the view first, then each child's subtree in child order, so a row's own view
 * comes before anything inside it.
 */
fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf()
/**
 * Keeps, in walk order, only TextViews (which include buttons and edit boxes) that isShown reports
 * visible along with all their ancestors.
 */
fun shown(v: View): List<String> = all(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
fun shown(a: Activity) = shown(a.window.decorView)
fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

/** Taps the list row (a child of [list]'s RecyclerView) that shows [text]: its clickable view, as a finger would. */
fun tapRow(list: RecyclerView, text: String) {
    // Measuring with zero specs and laying out at 1080 by 5000 pixels makes the list bind rows for
    // that area. A row that would sit beyond it has no child view, so first throws
    // NoSuchElementException, just as it does when no row shows the text.
    list.measure(0, 0); list.layout(0, 0, 1080, 5000)
    val row = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> shown(r).any { it.contains(text) } }
    // Takes the first clickable view in walk order: the row itself when it has a listener,
    // otherwise its first clickable descendant.
    all(row).first { it.hasOnClickListeners() }.performClick()
}

/** J05 and J06: a hotel opened from the search list, its rooms and prices, room detail, history and favourites. */
@RunWith(AppTestRunner::class)
class HotelRoomTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hotel = "云舍精选(上海陆家嘴店)"

    private fun openFromList(): HotelRoomActivity {
        // Reuses the search test's own steps on a new instance to reach the list of Shanghai
        // hotels.
        val search = HotelSearchTest().apply { backend() }
        val list = search.homeSearch("0210", "上海")
        search.shownHotels(list)
        tapRow(list.findViewById(R.id.hotel_item_list), hotel)
        val room = open(HotelRoomActivity::class.java, shadowOf(list).nextStartedActivity)
        waitFor("rooms") { layout(room.findViewById(R.id.room_rv)); shown(room).any { it.startsWith("¥") } } // below the hotel's photo
        return room
    }

    @Test
    fun hotelFromTheListShowsRoomsMemberPricesRoomDetailAndStaysInHistory() {
        val room = openFromList()
        // dayOfWeek.value counts Monday as 1, so 5..6 is Friday and Saturday. On a Saturday (6)
        // the room shows ¥499; on a Monday (1) it shows ¥459.
        val price = if (java.time.LocalDate.now().dayOfWeek.value in 5..6) "¥499" else "¥459" // the seed's weekend price on Friday and Saturday nights
        assertTrue(shown(room).containsAll(listOf(hotel, "高级大床房", "$price  普通会员")))
        all(room.window.decorView).first { it is TextView && it.text == "会员价" }.performClick()
        val member = shown(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(member.toString(), member.containsAll(listOf(price)) && member.any { it.contains("金卡会员") })
        ShadowDialog.getLatestDialog().dismiss()

        fun call(page: HotelRoomActivity): View { // call the hotel: its call dialog
            all(page.window.decorView).first { it is TextView && it.text == "电话" }.performClick()
            return ShadowDialog.getLatestDialog().window!!.decorView
        }
        call(room).findViewById<View>(R.id.hotel_tell_layout).performClick()
        assertEquals("tel:021-60000002", shadowOf(room).nextStartedActivity.dataString)
        // assertEquals takes the hotel code as its message, so a failure names the hotel. The
        // phone entry must show for both hotels, the chat entry only for the first.
        for ((code, chat) in listOf("021001" to true, "010001" to false)) { // online chat only where the hotel has it
            val page = open(HotelRoomActivity::class.java, Intent(app, HotelRoomActivity::class.java).putExtra("hotel_code", code))
            waitFor("$code's rooms") { layout(page.findViewById(R.id.room_rv)); shown(page).contains("电话") }
            val dialog = call(page)
            assertEquals(code, listOf(true, chat), listOf(R.id.hotel_tell_layout, R.id.online_tell_layout).map { dialog.findViewById<View>(it).isShown })
            if (!chat) continue
            dialog.findViewById<View>(R.id.online_tell_layout).performClick()
            assertEquals(ApiFactory.baseUrl() + "services/chat?hotel_code=021001", shadowOf(page).nextStartedActivity.getStringExtra("url_data"))
        }

        tapRow(room.findViewById(R.id.room_rv), "高级大床房")
        val detail = open(RoomDetailActivity::class.java, shadowOf(room).nextStartedActivity)
        waitFor("room detail") { detail.findViewById<TextView>(R.id.bed_des_text).text.isNotEmpty() }
        assertEquals("高级大床房", detail.findViewById<TextView>(R.id.tv_room_name).text.toString())

        // The hotel opened is the newest in the browsing history, which opens it again.
        val history = open(UserHotelHistoryActivity::class.java, Intent(app, UserHotelHistoryActivity::class.java))
        // The row is picked by the list hotel's name, so it is found even though two other hotels
        // were opened after it.
        tapRow(history.findViewById(R.id.rv_hotel_history), hotel)
        assertEquals("021002", shadowOf(history).nextStartedActivity.getStringExtra("hotel_code"))
    }

    @Test
    fun headerOpensTheHotelDetailAndItsPhotoThePhotos() {
        val room = openFromList()
        tapRow(room.findViewById(R.id.room_rv), hotel)
        val detail = open(HotelDetailActivity::class.java, shadowOf(room).nextStartedActivity)
        waitFor("facilities") { shown(detail).contains("4.8分  免费WiFi") }
        // The header's photo is the first shown row icon in the room list.
        all(room.findViewById(R.id.room_rv)).first { it.id == R.id.adapter_row_icon && it.isShown }.performClick()
        val photos = open(HotelPhotosActivity::class.java, shadowOf(room).nextStartedActivity)
        val grid = photos.findViewById<RecyclerView>(R.id.rv_hotel_photos)
        waitFor("photo") { layout(grid); all(grid).count { it.id == R.id.adapter_row_icon && it.isShown } == 1 }
    }

    @Test
    fun favouriteAddedIsListedThenRemoved() {
        login(app)
        val room = openFromList()
        val heart = room.findViewById<View>(R.id.favorite_btn)
        heart.performClick()
        waitFor("favourite") { heart.isSelected }
        // Builds a new favourites screen on each call, so the list reflects the favourite's state
        // at that moment.
        fun favourites() = open(UserFavoriteActivity::class.java, Intent(app, UserFavoriteActivity::class.java)).let { f ->
            settle(); ShadowLooper.idleMainLooper(); shown(f) // the list's answer has come
        }
        assertTrue(favourites().contains(hotel))
        heart.performClick()
        waitFor("removed") { !heart.isSelected }
        assertFalse(favourites().contains(hotel))
    }
}
