/*
 * Opens MapActivity with a hotel's coordinates, code, name and address as extras, then walks its
 * buttons. It checks the single marker, navigation without a known position, the taxi entry in the
 * travel-service dialog, and the nearby screen with its category tabs. Dialog and page checks read
 * Robolectric's latest dialog and the activity's next started intent, so each click must be
 * checked before the next one. The taxi page is fetched for real from the backend started through
 * HotelSearchTest.
 */
package com.lorrelix.homeinn.hotel

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import com.amap.api.maps.MapView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.activity.NearbyActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J35: a hotel's location map as the order detail opens it: marker, travel services, nearby places, navigation. */
@RunWith(AppTestRunner::class)
class HotelLocationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hotelMapOffersTravelServicesAndNearbyPlaces() {
        HotelSearchTest().backend()
        val map = open(MapActivity::class.java, Intent(app, MapActivity::class.java).putExtra("lat", 31.233).putExtra("lng", 121.476)
                .putExtra("hotel_code", "021001").putExtra("hotel_name", "栖居酒店(上海人民广场店)").putExtra("hotel_address", "上海市黄浦区西藏中路100号"))
        // There must be exactly one marker, and its latitude must match the extra to within 1e-6.
        assertEquals(31.233, map.findViewById<MapView>(R.id.map_view).map.mapScreenMarkers.single().position.latitude, 1e-6)

        map.findViewById<View>(R.id.navigation_btn).performClick() // no own position known: navigation is refused
        assertTrue(shown(ShadowDialog.getLatestDialog().window!!.decorView).contains("暂未获取到您的位置"))

        map.findViewById<View>(R.id.taxi_btn).performClick()
        val taxi = ShadowDialog.getLatestDialog()
        waitFor("bus services") { shown(taxi.window!!.decorView).contains("打车") }
        // The label may not be clickable itself, so the walk climbs its parents to the first view
        // with a click listener; last takes the final matching label in tree order.
        all(taxi.window!!.decorView).last { it is android.widget.TextView && it.text == "打车" }.let { v ->
            generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
        val web = shadowOf(map).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("打车", web.getStringExtra("web_title"))
        // readText makes a real HTTP GET, so the backend must be running and serving the URL the
        // intent carries.
        assertTrue(java.net.URL(web.getStringExtra("url_data")).readText().contains("services/taxi")) // a page the server serves

        map.findViewById<View>(R.id.hotel_near).performClick()
        val near = open(NearbyActivity::class.java, shadowOf(map).nextStartedActivity)
        val marks = near.findViewById<MapView>(R.id.map_view).map
        // Markers without a title are skipped, so the wait ends only when titled places are on the
        // map.
        waitFor("nearby") { marks.mapScreenMarkers.any { it.title != null } }
        assertEquals("外滩", marks.mapScreenMarkers.first { it.title != null }.title) // nearest scenic spot first
        // After the tab switch, the wait requires the hotel's own name among the marker titles.
        all(near.window.decorView).first { it is RadioButton && it.text == "商户" }.performClick()
        waitFor("shops") { marks.mapScreenMarkers.any { it.title == "栖居酒店(上海人民广场店)" } }
    }
}
