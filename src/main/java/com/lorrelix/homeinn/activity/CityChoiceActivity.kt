/*
 * Builds the picker's rows once, in onCreate, from CityRepository. Each City3 is converted to the
 * CouponCity that CityAdapter shows, and the located city is looked up by the name DataManager
 * reports. The full array stays in cities. Each keystroke filters a fresh array from it and pushes
 * that array to the adapter, which also feeds the side bar its letters. A row tap sets the result
 * and finishes, and a side-bar letter scrolls to the adapter's position for that letter.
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
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.CouponCity
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.view.ListSideBar
import kotlinx.android.synthetic.main.activity_city_choice.*

/**
 * The booking city picker. Lists the stored cities by pinyin initial, led by the city the device
 * is in when it is one of them; typing filters by name or pinyin. A pick returns RESULT_OK with
 * the city's code under "city_code", which every caller looks up in the city storage.
 */
class CityChoiceActivity : BaseActivity() {

    private lateinit var adapter: CityAdapter
    private var cities = arrayOf<CouponCity>()
    // Kept as a field so the side-bar listener can scroll with an offset of 0, which puts the
    // letter's first row at the top.
    private val layoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_choice)
        changeTitle("选择城市")

        cities = CityRepository.getCities(this).map { toCity(it) }.toTypedArray()
        // Null when the located name matches no stored city, and that turns the location row off.
        val locCity = CityRepository.findByName(this, DataManager(this).locationCity())?.let { toCity(it) }

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // The row callback is the only place a result is set; backing out returns RESULT_CANCELED
        // with no city_code.
        adapter = CityAdapter(this, dm) {
            setResult(Activity.RESULT_OK, Intent().putExtra("city_code", it.code))
            finish()
        }.setSideBarUpdater { list_sider.setSideTexts(adapter.getSideTexts()) }
        city_rv.layoutManager = layoutManager
        city_rv.adapter = adapter
        adapter.setShowLocation(locCity != null)
        adapter.updateCities(cities, locCity)

        list_sider.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                // A letter the adapter has no row for gives -1 and leaves the scroll where it is;
                // a null letter is ignored.
                val position = adapter.positionOf(s ?: return)
                if (position != -1) layoutManager.scrollToPositionWithOffset(position, 0)
            }
        })

        search_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val key = s?.toString()?.trim() ?: ""
                // Name matching keeps case while pinyin matching ignores it: the key "bei" matches
                // the pinyin "Beijing", and "北" matches the name "北京".
                val shown = if (key.isEmpty()) cities else cities.filter {
                    it.name.contains(key) || it.pinyin.contains(key, true)
                }.toTypedArray()
                // The location row shows only on the unfiltered list, so search results do not
                // lead with the located city.
                adapter.setShowLocation(key.isEmpty() && locCity != null)
                adapter.updateCities(shown, locCity)
                // An empty result replaces the list with the no-data status, and any match brings
                // it back.
                if (shown.isEmpty()) showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "没有找到城市")
                else showStatus(STATUS_DONE)
            }
        })
    }

    private fun toCity(city: City3) = CouponCity().apply {
        code = city.code
        name = city.name
        pinyin = city.pinyin
    }
}
