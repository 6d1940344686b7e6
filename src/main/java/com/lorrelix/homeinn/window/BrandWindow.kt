package com.lorrelix.homeinn.window

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R

/**
 * The brand (and price) tab: price ranges and the city's brands as chips. Confirm reports the
 * chosen brands keyed by code, the price range (max, min; 0..1000 is "any") and its label ("" for
 * any). Hourly (8192) and coupon (16384) lists choose brands only.
 */
class BrandWindow(context: Context, private var hotelType: Int,
                  private val onChoice: (HashMap<String, JsonObject>, Int, Int, String) -> Unit = { _, _, _, _ -> }) :
        TabWindow(context, R.layout.window_chips) {

    private val ranges = arrayOf(Triple(0, 1000, "不限"), Triple(0, 150, "¥150以下"), Triple(150, 300, "¥150-300"),
            Triple(300, 450, "¥300-450"), Triple(450, 1000, "¥450以上"))
    private var brands = JsonArray()
    private var selected = HashMap<String, JsonObject>()
    private var priceMax = 1000
    private var priceMin = 0

    init {
        view.findViewById<View>(R.id.window_reset).setOnClickListener {
            reset()
            refresh()
        }
        view.findViewById<View>(R.id.window_confirm).setOnClickListener {
            dismiss()
            val range = ranges.firstOrNull { it.first == priceMin && it.second == priceMax }
            val desc = if (priceMin == 0 && priceMax == 1000) "" else range?.third ?: "¥$priceMin-$priceMax"
            onChoice(HashMap(selected), priceMax, priceMin, desc)
        }
    }

    fun setHotelType(hotelType: Int) {
        this.hotelType = hotelType
    }

    fun setBrands(brands: JsonArray?) {
        this.brands = brands ?: JsonArray()
    }

    fun setPrice(max: Int, min: Int) {
        priceMax = max
        priceMin = min
    }

    fun setSelected(brands: HashMap<String, JsonObject>) {
        selected = HashMap(brands)
    }

    fun reset() {
        selected.clear()
        priceMax = 1000
        priceMin = 0
    }

    override fun refresh() {
        val content = view.findViewById<LinearLayout>(R.id.window_chips_content)
        content.removeAllViews()
        if (hotelType != 8192 && hotelType != 16384) {
            header(content, "价格")
            for ((min, max, label) in ranges) {
                chip(content, label, min == priceMin && max == priceMax) {
                    setPrice(max, min)
                    refresh()
                }
            }
        }
        header(content, context.getString(R.string.label_main_brand))
        chip(content, "不限", selected.isEmpty()) {
            selected.clear()
            refresh()
        }
        for (brand in objects(brands)) {
            val code = str(brand, "code")
            chip(content, str(brand, "name"), selected.containsKey(code)) {
                if (selected.remove(code) == null) selected[code] = brand
                refresh()
            }
        }
    }
}
