/*
 * Presents a three-wheel province, city and district picker backed by CityRepository lists, and
 * reports the chosen names when confirmed. The three ArrayLists are the shared state. Each adapter
 * reads its list directly, so refilling a list changes what its wheel shows. A province change is
 * delayed through a Handler message, which reloads the cities and then the districts of the first
 * city. A city change reloads the districts at once. Confirm first runs any pending province
 * update so the lists match the visible selection, then passes the names to the listener and
 * dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import ben.upsilon.pickerview.WheelView
import ben.upsilon.pickerview.b
import ben.upsilon.pickerview.d
import ben.upsilon.pickerview.e
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.Province
import com.lorrelix.homeinn.util.CityRepository

class CityPickerDialog(
        context: Context,
        theme: Int = R.style.AppDialog_White_Bottom,
        listener: (String/*省*/, String/*市*/, String/*区*/) -> Unit
) : HomeInnViewDialog(context, theme) {

    /**
     * These back the three wheels. They are cleared and refilled in place, so the adapters always
     * read the same instances.
     */
    private val mProvinces = ArrayList<Province>()
    private val mCities = ArrayList<City2>()
    private val mCounties = ArrayList<District>()

    private lateinit var provinceAdapter: b
    private lateinit var cityAdapter: b
    private lateinit var countyAdapter: b

    companion object {
        private const val UPDATE_CITY_WHEEL = 11
        private const val UPDATE_COUNTY_WHEEL = 12
        private const val DEFAULT_ITEMS = 5
    }

    /**
     * Runs the delayed reloads. Messages are ignored once the dialog is no longer showing, so an
     * update still queued after closing does nothing.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (!isShowing) return

            when (msg.what) {
                // arg1 is the province index. Cities are reloaded for it, and districts follow the
                // first city of the new list, which therefore must not be empty.
                UPDATE_CITY_WHEEL -> {
                    mCities.clear()
                    mCities.addAll(CityRepository.getCities(mContext, mProvinces[msg.arg1].id))
                    opts2.a(true)
                    opts2.a(0, false)

                    mCounties.clear()
                    mCounties.addAll(CityRepository.getDistricts(mContext, mCities[0].id))
                    opts3.a(true)
                    opts3.a(0, false)
                }

                // arg1 is an index into the current mCities.
                UPDATE_COUNTY_WHEEL -> {
                    mCounties.clear()
                    mCounties.addAll(CityRepository.getDistricts(mContext, mCities[msg.arg1].id))
                    opts3.a(true)
                    opts3.a(0, false)
                }
            }
        }
    }

    lateinit var opts1: WheelView
    lateinit var opts2: WheelView
    lateinit var opts3: WheelView

    init {
        setBottomStyle()
        setContentViews(layoutInflater.inflate(R.layout.dialog_city_picker, null))

        // Provinces must be loaded before initViews and setDefaultArea index into the list.
        // setDefaultArea needs at least one province, and at least one city in that province.
        mProvinces.addAll(CityRepository.getProvinces(mContext))
        initViews()
        setDefaultArea()

        findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // If the province wheel changed within the last 200 ms, its reload is still queued.
            // Running it now makes mCities and mCounties match the selected province before they
            // are read below.
            if (mHandler.hasMessages(UPDATE_CITY_WHEEL)) {
                mHandler.removeMessages(UPDATE_CITY_WHEEL)
                mHandler.handleMessage(Message.obtain(mHandler, UPDATE_CITY_WHEEL, opts1.getCurrentItem(), 0))
            }
            // An empty list gives an empty string for that level instead of an index lookup.
            val province = if (mProvinces.size > 0) mProvinces[opts1.getCurrentItem()] else null
            val city = if (mCities.size > 0) mCities[opts2.getCurrentItem()] else null
            val district = if (mCounties.size > 0) mCounties[opts3.getCurrentItem()] else null
            listener(province?.provincename ?: "", city?.cityname ?: "", district?.districtname
                    ?: "")
            dismiss()
        }
    }

    /**
     * Starts the dependent lists on the first province and that province's first city.
     */
    private fun setDefaultArea() {
        mCities.clear()
        mCities.addAll(CityRepository.getCities(mContext, mProvinces[0].id))
        mCounties.clear()
        mCounties.addAll(CityRepository.getDistricts(mContext, mCities[0].id))
    }

    private fun initViews() {
        opts1 = findViewById(R.id.wv_opt1)
        opts2 = findViewById(R.id.wv_opt2)
        opts3 = findViewById(R.id.wv_opt3)

        provinceAdapter = object : b(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mProvinces.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mProvinces[index].provincename
            }
        }
        cityAdapter = object : b(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mCities.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mCities[index].cityname
            }
        }
        countyAdapter = object : b(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mCounties.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mCounties[index].districtname
            }
        }

        opts1.setViewAdapter(provinceAdapter)
        opts1.setCyclic(false)
        opts1.setVisibleItems(DEFAULT_ITEMS)

        opts2.setViewAdapter(cityAdapter)
        opts2.setCyclic(false)
        opts2.setVisibleItems(DEFAULT_ITEMS)

        opts3.setViewAdapter(countyAdapter)
        opts3.setCyclic(false)
        opts3.setVisibleItems(DEFAULT_ITEMS)

        // Tapping an item only acts when it is not already the current item.
        val itemClickListener = object : e {
            override fun onItemClicked(view: WheelView, itemIndex: Int) {
                if (itemIndex != view.getCurrentItem()) {
                    view.a(itemIndex, true, 200)
                }
            }
        }

        opts1.a(itemClickListener)
        opts2.a(itemClickListener)
        opts3.a(itemClickListener)

        // 省份变化后延迟刷新城市和区县
        opts1.a(object : d {
            // Cancelling the pending message delays the reload until scrolling stops. Scrolling
            // from 0 to 3 through 1 and 2 reloads only once, for index 3, 200 ms after the last
            // change.
            override fun onChanged(view: WheelView, oldValue: Int, newValue: Int) {
                mHandler.removeMessages(UPDATE_CITY_WHEEL)
                val message = Message.obtain()
                message.what = UPDATE_CITY_WHEEL
                message.arg1 = newValue
                mHandler.sendMessageDelayed(message, 200)
            }
        })

        opts2.a(object : d {
            // A city change reloads districts immediately, with newValue used as an index into the
            // current mCities.
            override fun onChanged(view: WheelView, oldValue: Int, newValue: Int) {
                Log.d("upsilon", "val > old: $oldValue,new: $newValue")
                mCounties.clear()
                mCounties.addAll(CityRepository.getDistricts(mContext, mCities[newValue].id))
                opts3.a(true)
                opts3.a(0, false)
            }
        })
    }
}
