/*
 * Runs a brand-specific search screen, opened by a data URI whose host is matched to a brand; with
 * no URI or no matching brand it finishes at once. onCreate reads the city and address extras,
 * wires dialogs and listeners, and then replaces the current city with the one stored under the
 * history city code. Each onResume either fetches the brand's city codes through
 * brandCitiesCallback, showing a progress layout, or uses the loaded codes to show the main scroll
 * or the no-city alert, and then refreshes the two displayed dates. City and search pickers return
 * through onActivityResult, which updates the search state these fields share.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.base.search.SearchTypes
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.util.CityHelper
import com.lorrelix.homeinn.util.PreferenceManager

import java.util.Arrays
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_control.*

public class ControlActivity : BaseActivity() {
    companion object {
        /**
         * These request codes are compared in onActivityResult; being companion vars, they are
         * shared by every instance.
         */
        var cityRequestCode = 276
        var searchRequestCode = 277
    }

    public lateinit var dateChoiceDialog: DateChoiceDialog
    public lateinit var cityAlert: HomeInnAlertDialog

    public var currentCity: City? = null
    public lateinit var locationCity: City

    public var isPoiSearch = false

    var searchKey: String? = null
    var addressText: String? = null

    var cityCodes: Array<String>? = null

    // initial search type
    var searchType = 4194560
    // Changed only by a search result; getDoubleExtra gives 0.0 when the extra is absent.
    var searchLat = 0.0
    var searchLng = 0.0

    private var brand: Brand? = null

    private var initApi: InitAPIService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        if (data == null) {
            // The return stops onCreate here; without it the rest would run with no URI.
            finish()
            return
        }
        val matchedBrand = CityHelper.findBrand(this, data.host)
        if (matchedBrand != null) {
            brand = matchedBrand
        } else {
            finish()
            return
        }
        // brandMap is already built here, because property initializers run at construction,
        // before onCreate.
        brandMap.put(brand!!.code, brand!!)
        setContentView(R.layout.activity_control)
        // Both extras must be present: casting a missing extra to City throws.
        locationCity = intent.getSerializableExtra("location_city") as City
        currentCity = intent.getSerializableExtra("cur_city") as City
        addressText = intent.getStringExtra("address_text")

        top_title.setText(brand!!.name)

        initApi = ApiFactory.create(InitAPIService::class.java)

        dateChoiceDialog = DateChoiceDialog(this)
        dateChoiceDialog.setOnDismissListener(DateDismissListener(this))

        cityAlert = HomeInnAlertDialog(this).setContent(R.string.label_brand_no_city)
                .setFirstButton(R.string.label_cancel, CancelCityAlertListener(this))
                .setSecondButton(R.string.label_ok, ConfirmCityAlertListener(this))

        back_btn.setOnClickListener(ControlBackClickListener(this))

        search_start_btn.setOnClickListener(SearchClickListener(this))

        filter_layout.setOnClickListener(FilterClickListener(this))
        date_layout.setOnClickListener(DateClickListener(this))
        normal_city_layout.setOnClickListener(NormalCityClickListener(this))

        // Replaces the cur_city value read from the intent, so the screen shows the history city.
        currentCity = CityHelper.findCity(this, PreferenceManager.getHistoryCityCode(), true)
        main_city_text.setText(currentCity?.name)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Shows the scroll for every result, cancelled ones too, undoing the hiding done when the
        // city alert appears.
        main_scroll.setVisibility(View.VISIBLE)
        if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val cityCode = data.getStringExtra("city_code")
            currentCity = CityHelper.findCity(this, cityCode, true)
            // A new city clears the key, search type and POI flag, so no search from the previous
            // city is kept.
            searchKey = ""
            searchType = SearchTypes.defaultType
            main_city_text.setText(currentCity?.name)
            isPoiSearch = false
            main_key_text.setText("")
        } else if (requestCode == searchRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            searchKey = data.getStringExtra("search_key")
            // A missing type gives 0.
            searchType = data.getIntExtra("search_type", 0)
            searchLat = data.getDoubleExtra("search_lat", 0.0)
            searchLng = data.getDoubleExtra("search_lng", 0.0)
            isPoiSearch = data.getBooleanExtra("is_poi_search", false)
            main_key_text.setText(searchKey)
        }
    }

    public override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        if (cityCodes == null) {
            progress_layout.setVisibility(View.VISIBLE)
            // Each resume while cityCodes is still null enqueues another request.
            initApi!!.getBrandCities(brand!!.code).enqueue(brandCitiesCallback)
        } else {
            progress_layout.setVisibility(View.GONE)
            if (cityCodes == null || currentCity == null) {
                main_scroll.setVisibility(View.VISIBLE)
            } else if (!Arrays.toString(cityCodes!!).contains(currentCity!!.code)) {
                main_scroll.setVisibility(View.GONE)
                // The scroll stays hidden until the alert's cancel or confirm listener acts.
                cityAlert.show()
            } else {
                main_scroll.setVisibility(View.VISIBLE)
            }
        }
        // Called on every resume, before refreshDates reads the dates.
        PreferenceManager.checkDates()
        refreshDates()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Reads only indexes 1 and 2, so getDates must return at least three calendars.
    fun refreshDates() {
        val calendars = PreferenceManager.getDates()
        val c1 = calendars[1]
        date_day_1.setText(c1.get(Calendar.DAY_OF_MONTH).toString())
        // Calendar.MONTH counts from zero, so +1 shows March (2) as 3.
        date_month_1.setText(getString(R.string.date_month_format, c1.get(Calendar.MONTH) + 1))
        val c2 = calendars[2]
        date_day_2.setText(c2.get(Calendar.DAY_OF_MONTH).toString())
        date_month_2.setText(getString(R.string.date_month_format, c2.get(Calendar.MONTH) + 1))
    }

    val brandMap: HashMap<String, Brand> = HashMap()

    // Created at construction and handed the activity, so it exists before the first onResume uses
    // it.
    private val brandCitiesCallback = BrandCitiesCallback(this)
}
