package com.lorrelix.homeinn.hotel

import android.content.Intent
import android.net.Uri
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.BrandDetailActivity
import com.lorrelix.homeinn.activity.BrandsActivity
import com.lorrelix.homeinn.activity.ControlActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J42: the brands saved at start, a brand's page with its hotels, and the brand deep link. */
@RunWith(AppTestRunner::class)
class BrandsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun brandsSavedAtStart() { // as SplashActivity stores them
        // A throwaway HotelSearchTest instance is used only to run its backend setup.
        HotelSearchTest().backend()
        CityRepository.saveBrands(app, ApiFactory.create(InitAPIService::class.java, DataManager(app)).getBrands().execute().body()!!.data!!)
    }

    @Test
    fun brandPageListsItsHotelsAndOpensOne() {
        val brands = open(BrandsActivity::class.java, Intent(app, BrandsActivity::class.java))
        tapRow(brands.findViewById(R.id.brand_list), "云舍精选")
        val detail = open(BrandDetailActivity::class.java, shadowOf(brands).nextStartedActivity)
        waitFor("brand hotels") { shown(detail).any { it.contains("云舍精选(") } }
        val hotels = detail.findViewById<android.view.ViewGroup>(R.id.hotel_container)
        // Only texts with the hotel-name suffix are compared, as a list, so both which hotels show
        // and their order are asserted.
        assertEquals(listOf("云舍精选(杭州西湖店)", "云舍精选(上海陆家嘴店)"), shown(detail).filter { it.contains("店)") }) // the brand's hotels only
        (0 until hotels.childCount).map { hotels.getChildAt(it) }.first { shown(it).contains("云舍精选(上海陆家嘴店)") }.performClick()
        assertEquals("021002", shadowOf(detail).nextStartedActivity.getStringExtra("hotel_code"))
    }

    @Test
    fun brandDeepLinkOpensTheBrandSearch() { // as Home's brand banner sends it, with the cities it knows
        val city = com.lorrelix.homeinn.model.City().apply { code = "0210"; name = "上海" }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("brand://YS")).putExtra("cur_city", city).putExtra("location_city", city)
        // The component comes from resolveActivity, so the link reaches ControlActivity through
        // the manifest's intent filter; an unresolved link fails at the !!.
        val control = open(ControlActivity::class.java, Intent(link).setComponent(app.packageManager.resolveActivity(link, 0)!!.activityInfo.let {
            android.content.ComponentName(it.packageName, it.name) }))
        assertTrue(shown(control).contains("云舍精选"))
        control.findViewById<android.view.View>(R.id.search_start_btn).performClick()
        val list = open(com.lorrelix.homeinn.activity.HotelListActivity::class.java, shadowOf(control).nextStartedActivity)
        // With Shanghai as both the current and the located city, only one of the brand's two
        // hotels remains.
        assertEquals(listOf("云舍精选(上海陆家嘴店)"), HotelSearchTest().shownHotels(list)) // the brand's hotels in the city
    }
}
