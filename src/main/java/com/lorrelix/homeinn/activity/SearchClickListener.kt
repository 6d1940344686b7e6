/*
 * Copies the search state held on ControlActivity into the intent at click time, so the hotel list
 * always gets the current values.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.Gson

/**
 * Starts the hotel search of ControlActivity: the hotel list for its city, limited to its brand,
 * with the keyword, search type, coordinates and POI flag chosen on the screen.
 */
class SearchClickListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, HotelListActivity::class.java)
        val bundle = Bundle()
        // The city items travel in a Bundle through putSerializable, so their classes must
        // implement Serializable.
        bundle.putSerializable("city_item", activity.currentCity)
        bundle.putSerializable("loc_city_item", activity.locationCity)
        // The hotel list reads each brand as its JSON text, keyed by brand code.
        bundle.putSerializable("sel_brand", HashMap(activity.brandMap.mapValues { Gson().toJson(it.value) }))
        intent.putExtras(bundle)
        // The remaining search fields are plain extras, which HotelListActivity reads under these
        // keys.
        intent.putExtra("key", activity.searchKey)
        intent.putExtra("redirect_type", activity.searchType)
        intent.putExtra("lat", activity.searchLat)
        intent.putExtra("lng", activity.searchLng)
        intent.putExtra("address_text", activity.addressText)
        intent.putExtra("is_poi_search", activity.isPoiSearch)
        activity.startActivity(intent)
    }
}
