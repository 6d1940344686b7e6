/*
 * Runs a Shanghai search through HotelSearchTest's helpers, opens the map from the list and checks
 * that the titled markers are exactly the city's two hotels. Clicking a hotel's marker and then
 * its row in the map's hotel list must start HotelRoomActivity with that hotel's code. shownHotels
 * runs before the map button, so the list has loaded first.
 */
package com.lorrelix.homeinn.hotel

import com.amap.api.maps.MapView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelMapActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J04: the search list's map button shows the city's hotels as markers; a hotel's card opens its rooms. */
@RunWith(AppTestRunner::class)
class HotelMapTest {
    @Test
    fun listOnTheMapShowsMarkersAndOpensAHotel() {
        val search = HotelSearchTest().apply { backend() }
        val list = search.homeSearch("0210", "上海")
        search.shownHotels(list)
        val hotel = "栖居酒店(上海人民广场店)"
        list.findViewById<android.view.View>(R.id.btn_hotel_map).performClick()
        val map = open(HotelMapActivity::class.java, shadowOf(list).nextStartedActivity)
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        waitFor("markers") { aMap.mapScreenMarkers.any { it.title != null } }
        // Every title goes into the set, including any null one, so the equality also asserts that
        // no untitled marker remains.
        assertEquals(setOf("云舍精选(上海陆家嘴店)", hotel), aMap.mapScreenMarkers.map { it.title }.toSet())
        aMap.clickMarker(aMap.mapScreenMarkers.first { it.title == hotel })
        tapRow(map.findViewById(R.id.rv_map_hotel), hotel)
        val next = shadowOf(map).nextStartedActivity
        assertEquals(HotelRoomActivity::class.java.name, next.component!!.className)
        assertEquals("021001", next.getStringExtra("hotel_code"))
    }
}
