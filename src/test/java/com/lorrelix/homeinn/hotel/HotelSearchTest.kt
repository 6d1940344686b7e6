/*
 * Starts the shared backend before each test and builds HotelListActivity the way Home's search
 * does, after saving the chosen city through DataManager. Other hotel tests create their own
 * instance and call backend, homeSearch and shownHotels directly; these methods use no state
 * besides the application. Row texts are read after laying the list out and are filtered by the
 * hotel-name suffix. The tests cover city filtering, the router's unknown city code, the date bar
 * and its dialog, and narrowing by service chip and filter.
 */
package com.lorrelix.homeinn.hotel

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.order.layout
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J03: the hotel list as Home's search opens it, for the city chosen before. */
@RunWith(AppTestRunner::class)
class HotelSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        // get is static, hence the null receiver; its result is not used.
        Class.forName("backend.SharedBackend").getMethod("get").invoke(null) // Kotlin test sources do not see stubs/server
    }

    /** The extras HomeFragment's search puts, with the city the city picker saved. */
    fun homeSearch(code: String, name: String, key: String = "", extra: Intent.() -> Unit = {}): HotelListActivity {
        DataManager(app).saveCity(City3().apply { this.code = code; this.name = name; pinyin = name })
        // The caller's extra block is applied last, so it can add or override any of these extras,
        // as the router test does.
        val intent = Intent(app, HotelListActivity::class.java).putExtra("sel_brand", HashMap<String, Brand>())
            .putExtra("key", key).putExtra("redirect_type", 4194560).putExtra("lat", 0.0).putExtra("lng", 0.0)
            .putExtra("hotel_type", 0).putExtra("is_poi_search", false).apply(extra)
        return Robolectric.buildActivity(HotelListActivity::class.java, intent).setup().get()
    }

    /**
     * Unlike shown, it ignores visibility, so rows laid out but out of sight still count.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows, laid out at full height (the screen's date bar and tabs leave it little room). */
    fun listTexts(a: HotelListActivity): List<String> = a.findViewById<RecyclerView>(R.id.hotel_item_list).let { layout(it); texts(it) }

    fun shownHotels(a: HotelListActivity): List<String> {
        // The hotel-name suffix tells names apart from other row texts; waiting for one means the
        // list's first answer has arrived.
        waitFor("hotels") { listTexts(a).any { it.contains("店)") } }
        return listTexts(a).filter { it.contains("店)") }
    }

    @Test
    fun listsTheHotelsOfTheChosenCity() {
        val shanghai = homeSearch("0210", "上海")
        val names = shownHotels(shanghai)
        // The list of names is the failure message, and the non-empty check keeps all from passing
        // on an empty list.
        assertTrue(names.toString(), names.isNotEmpty() && names.all { it.contains("上海") })
        assertTrue(shownHotels(homeSearch("0010", "北京")).all { it.contains("北京") })
    }

    @Test
    fun routerWithAnUnknownCityCodeFallsBackToTheCurrentCity() {
        // City code 9999 matches no city, so the hotels must come from the saved Hangzhou.
        val a = homeSearch("0571", "杭州") { putExtra("from_router", true).putExtra("citycode", "9999") }
        assertTrue(shownHotels(a).all { it.contains("杭州") })
    }

    @Test
    fun dateBarShowsTheStayAndOpensTheDateDialog() {
        val bar = homeSearch("0210", "上海").findViewById<TextView>(R.id.date_text)
        // Two lines are expected, check-in then check-out, each with a two-digit month and day.
        assertTrue(bar.text.toString(), bar.text.matches(Regex("入 \\d\\d-\\d\\d\n离 \\d\\d-\\d\\d")))
        bar.performClick()
        assertTrue(ShadowDialog.getLatestDialog().let { it is DateChoiceDialog && it.isShowing })
    }

    @Test
    fun serviceChipAndFilterNarrowTheListAndNoMatchShowsTheResetHeader() { // Beijing: one hotel with WiFi, one with special invoices
        val list = homeSearch("0010", "北京")
        // Both Beijing hotels show before any narrowing.
        assertEquals(2, shownHotels(list).size)
        val chips = list.findViewById<RecyclerView>(R.id.service_rv)
        waitFor("service chips") { layout(chips); shown(chips).contains("免费WiFi") }
        tapRow(chips, "免费WiFi")
        waitFor("narrowed") { shownHotels(list) == listOf("栖居酒店(北京王府井店)") }
        list.findViewById<View>(R.id.filter_group).performClick()
        // The filter opens as a popup window, read from the application's shadow as the latest
        // one.
        val window = shadowOf(app).latestPopupWindow.contentView
        all(window).first { it is TextView && it.text == "可开专票" }.performClick()
        window.findViewById<View>(R.id.window_confirm).performClick()
        // With both the WiFi chip and the special-invoice filter on, no hotel matches, and the
        // list shows its reset text instead.
        waitFor("no hotel has both") { listTexts(list).contains("暂无符合条件的酒店") }
    }
}
