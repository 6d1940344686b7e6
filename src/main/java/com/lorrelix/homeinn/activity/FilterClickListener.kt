/*
 * Starts SearchFilterActivity for ControlActivity. It passes the current city as the serializable
 * city_item and the keyword field's text as key.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_control.*

/**
 * Opens the keyword / area search for ControlActivity's city with the keyword typed so far; the
 * result (search_key, search_type, search_lat, search_lng, is_poi_search) comes back under its
 * search request code.
 */
class FilterClickListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, SearchFilterActivity::class.java)
        val bundle = Bundle()
        // A null currentCity is stored as a null city_item.
        bundle.putSerializable("city_item", activity.currentCity)
        intent.putExtras(bundle)
        intent.putExtra("key", activity.main_key_text.text.toString())
        activity.startActivityForResult(intent, ControlActivity.searchRequestCode)
    }
}
