/*
 * Lets the user pick a city and returns it to the calling screen. The full list is read once from
 * `CityHelper2` into `cityList`. The adapter shows either that list or the current search matches,
 * and every refresh also passes `locCity`. The side bar turns a touched letter into a list
 * position and scrolls there. Tapping a city sends it back under the "city" extra with `RESULT_OK`
 * and closes the screen.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CityAdapter
import com.lorrelix.homeinn.db.CityHelper2
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.CouponCity
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ListSideBar
import kotlinx.android.synthetic.main.activity_coupon_city.*

class CouponCityActivity : BaseActivity() {

    private lateinit var adapter: CityAdapter

    // Full list loaded once in `onCreate`; shown again whenever the search box is cleared.
    private var cityList = arrayOf<CouponCity>()
    // Matches for the current search text; replaced on every non-empty edit.
    private var filteredCities = arrayOf<CouponCity>()

    private var locCity: CouponCity? = null
    private lateinit var cityHelper: CityHelper2

    private lateinit var toastDialog: HomeInnToastDialog

    // Kept as a field so the side bar listener can call `scrollToPositionWithOffset` on the same
    // manager the list uses.
    private var layoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toastDialog = HomeInnToastDialog(this)
        setContentView(R.layout.activity_coupon_city)
        cityHelper = CityHelper2(this)
        locCity = intent.getSerializableExtra("loc_city") as CouponCity
        cityList = cityHelper.cities.toTypedArray()

        val dm = DisplayMetrics()
        val wm = windowManager
        wm.defaultDisplay.getMetrics(dm)

        // The click callback receives the chosen city and returns it under "city" with
        // `RESULT_OK`, then finishes.
        adapter = CityAdapter(this, dm) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("city", it)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }.setSideBarUpdater { list_sider?.setSideTexts(adapter.getSideTexts()) }

        city_rv?.setPullLoadMoreEnable(false)
        city_rv?.setPullRefreshEnable(false)

        city_rv.layoutManager = layoutManager
        city_rv?.adapter = adapter

        // Defaults to false when the caller sends no flag; the search watcher reuses this value to
        // restore the location row once the query is cleared.
        val isShowLoc = intent.getBooleanExtra("is_show_loc", false)
        adapter.setShowLocation(isShowLoc)
        adapter.updateCities(cityList, locCity)

        list_sider?.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                // `positionOf` yields -1 when no entry matches the letter, and then the list is
                // left where it is.
                val position = adapter.positionOf(s!!)
                Utils.log("------------> slide position $position")
                if (position != -1) {
                    // An offset of 0 puts the matching entry at the very top of the list.
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })

        search_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit runs a new search over the whole city list, not over the previous
                // matches.
                if (s != null && s.isNotEmpty()) {
                    filteredCities = cityHelper.searchCities(s.toString()).toTypedArray()
                    if (filteredCities.isEmpty()) {
                        // With no matches the adapter keeps whatever it showed before, and only
                        // the status view changes.
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "没有找到城市", 8)
                    } else {
                        this@CouponCityActivity.showStatus(STATUS_DONE)
                        // The location row is hidden while search results are shown.
                        adapter.setShowLocation(false)
                        adapter.updateCities(filteredCities, locCity)
                    }
                } else {
                    this@CouponCityActivity.showStatus(STATUS_DONE)
                    adapter.setShowLocation(isShowLoc)
                    adapter.updateCities(cityList, locCity)
                }
            }
        })
    }
}
