/*
 * Drives the main screen's home tab against the backend: its rows of hotels, banners and menu
 * entries, the city picker that swaps them, the check-in web page, the more-services router, event
 * banners and the order panel. Each test makes a fresh user, stores the city list that the home
 * tab and the picker read, and grants fine location before building the main screen. Screens
 * opened by a tap are taken from the shadow's queue of started intents and built with those
 * intents.
 */
package com.lorrelix.homeinn.home

import android.Manifest
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.BrandsActivity
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MoreServicesActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.WeChatAppletDialog
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.travel.clickText
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.travel.texts
import com.lorrelix.homeinn.user.open
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The city list the splash screen stores (J01), which the home tab and the city picker read. */
fun loadCities() = RuntimeEnvironment.getApplication().let {
    // Fetches the cities with an empty argument and saves the answer's data. Both !! throw if the
    // answer has no body or no data, which fails the test before any screen is built.
    CityRepository.saveCityList(it, ApiFactory.create(InitAPIService::class.java, DataManager(it)).getCities("").execute().body()!!.data!!)
}

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class HomeTest {
    @Test
    fun homeShowsCityBannersHotelsAndEntriesAndCityChoiceChangesIt() {
        freshUser(RuntimeEnvironment.getApplication()) // no stays of earlier tests on the home panel
        loadCities()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Inside this test, home() is this local function, not the member below that builds a
        // screen. It joins every text of the home list with '|' into one string, or gives an empty
        // string before the list exists.
        fun home() = main.findViewById<RecyclerView>(R.id.home_rv)?.let { texts(it).joinToString("|") } ?: ""
        // hotels, banners and entries come from separate answers
        waitFor("home rows") { listOf("栖居酒店(上海人民广场店)", "周末住两晚", "上海", "更多服务", "时租房", "签到").all { home().contains(it) } }
        waitFor("location") { main.isLocated } // a later fix would set the located city over the one chosen below

        // Tapping the current city opens the picker for a result. Its intent is built into a
        // picker screen and Beijing is tapped there. The picker's result code and intent are then
        // handed back to the main screen as the answer to that same request.
        clickText(main.findViewById(R.id.home_rv), "上海")
        val pick = shadowOf(main).nextStartedActivityForResult
        val choice = open(CityChoiceActivity::class.java, pick.intent)
        clickText(choice.window.decorView, "北京")
        shadowOf(main).receiveResult(pick.intent, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        controller.pause().resume()
        waitFor("Beijing home") { home().contains("栖居酒店(北京") }
        // The chosen city is held by the main screen itself, not only shown in its rows.
        assertEquals("0010", main.currentCity?.code)
    }

    /**
     * Shared start of the sign-in, more-services and banner tests: a fresh user, the stored cities
     * and location, then a main screen whose home list shows its more-services entry, so the menu
     * rows have arrived.
     */
    private fun home(): MainActivity {
        freshUser(RuntimeEnvironment.getApplication())
        loadCities()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("home menus") { main.findViewById<RecyclerView>(R.id.home_rv)?.let { texts(it).contains("更多服务") } == true }
        return main
    }

    @Test
    fun signInOpensTheCheckInPageWithTheUsersAccessCode() {
        val main = home()
        clickText(main.findViewById(R.id.home_rv), "签到")
        val page = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        val web = open(WebViewActivity::class.java, page)
        val view = web.findViewById<android.webkit.WebView>(R.id.web_view)
        waitFor("check-in page") { shadowOf(view).lastLoadedUrl?.contains("event/check_in/home") == true }
        // getQueryParameter decodes percent escapes once, so a '%' left in the value means the
        // code reached the URL encoded twice. An empty or missing code fails too.
        val code = android.net.Uri.parse(shadowOf(view).lastLoadedUrl).getQueryParameter("auth_code")
        assert(!code.isNullOrEmpty() && !code.contains("%")) { "auth_code $code" }
    }

    @Test
    fun moreServicesOpenTheScreenTheirRouterUrlNames() {
        val main = home()
        clickText(main.findViewById(R.id.home_rv), "更多服务")
        val more = open(MoreServicesActivity::class.java, shadowOf(main).nextStartedActivity)
        waitFor("services") { texts(more.window.decorView).contains("酒店预订") }
        clickText(more.window.decorView, "酒店预订")
        val next = shadowOf(more).nextStartedActivity
        assertEquals(HotelListActivity::class.java.name, next.component!!.className)
        // Besides naming the hotel list, the intent must carry from_router set true; false is what
        // is read when the extra is absent.
        assert(next.getBooleanExtra("from_router", false))
        clickText(more.window.decorView, "酒店品牌")
        assertEquals(BrandsActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
        // a mini program: its group's options, then the dialog with the program's share policy
        clickText(more.window.decorView, "微信小程序")
        // The tap itself is the awaited condition, so it is tried again until the group's option
        // list has the new-member entry to tap.
        waitFor("options") { clickText(ShadowDialog.getLatestDialog().window!!.decorView, "新会员礼") }
        waitFor("mini program") { ShadowDialog.getLatestDialog() is WeChatAppletDialog }
        assertEquals(listOf("新会员礼", "·注册即领住房券", "授权并前往"), listOf(R.id.tv_title, R.id.tv_obtain_msg, R.id.tv_confrim)
                .map { ShadowDialog.getLatestDialog().findViewById<TextView>(it).text.toString() })
        val agree = ShadowDialog.getLatestDialog().findViewById<android.widget.CheckBox>(R.id.checkBox)
        agree.performClick()
        assertTrue(agree.isChecked)
    }

    @Test
    fun eventBannersOpenTheirEvent() {
        val main = home()
        waitFor("event banners") { clickText(main.findViewById(R.id.home_rv), "新会员礼") }
        val event = open(ActDetailActivity::class.java, shadowOf(main).nextStartedActivity)
        waitFor("the event") { event.findViewById<TextView>(R.id.event_detail).text == "注册即领住房券" }
    }

    @Test
    fun orderPanelListsTheStaysServicesAndGoesToTheHotelOnceItsRoomIsChosen() {
        val app = RuntimeEnvironment.getApplication()
        freshUser(app)
        val code = com.lorrelix.homeinn.order.paidOrder(app, DataManager(app).getToken(), "021001", "DB", 1) // a stay that begins tomorrow
        loadCities()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Reads the order panel's next step, or gives null before the panel exists.
        fun next() = main.findViewById<TextView>(R.id.txt_home_order_status_next)?.text?.toString()
        waitFor("order panel") { next() == "自助入住" }
        main.findViewById<android.view.View>(R.id.img_home_orders_status).performClick() // unfolds the panel
        main.findViewById<android.view.View>(R.id.layout_home_orders_status_brief).performClick()
        val panel = ShadowDialog.getLatestDialog() as com.lorrelix.homeinn.dialog.OrderStatusDialog
        val cards = panel.findViewById<RecyclerView>(R.id.rv_orders_status_dialog) // its cards, laid out as on a screen
        // Laying the cards out again on each try lets rows that arrived since the last try be read
        // too.
        waitFor("services") { com.lorrelix.homeinn.order.layout(cards); texts(cards).containsAll(listOf("早餐预订", "延迟退房")) }
        clickText(cards, "早餐预订")
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(ApiFactory.baseUrl() + "services/breakfast", page.getStringExtra("url_data"))

        // Choosing a room for the paid order changes its next step from self check-in to going to
        // the hotel. The screen shows the change after it is paused and resumed.
        com.lorrelix.homeinn.order.chooseRoom(com.lorrelix.homeinn.order.roomList(app, code))
        controller.pause().resume()
        waitFor("go to the hotel") { next() == "去酒店" }
    }
}
