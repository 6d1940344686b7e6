/*
 * Shows a bottom dialog whose radio group maps six buttons to sort key strings, and keeps the
 * current key in `sort`, which starts as "rec". setSortCheck turns a key back into a checked
 * button, and setSortSupport shows or hides the distance option together with its divider.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.RadioGroup

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog

class HotelSortDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom,
                      val done: (String) -> Unit = {}) :
        BaseDialog(context, theme) {
    private var sort = "rec"
    private lateinit var filterView: View
    private lateinit var sortGroup: RadioGroup

    init {
        setBottomStyle()
        filterView = inflater.inflate(R.layout.dialog_sort_choice, null, false)
        contentViews = filterView
        sortGroup = filterView.findViewById(R.id.sort_group)
        // Runs on every checked change, including the ones RadioGroup.check causes from
        // setSortCheck. Any id not listed here leaves sort unchanged.
        sortGroup.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.search_tab_distance -> sort = "dis"
                R.id.search_tab_price_asc -> sort = "price_up"
                R.id.search_tab_price_dsc -> sort = "price_down"
                R.id.search_tab_recommend -> sort = "rec"
                R.id.search_tab_score -> sort = "score"
                R.id.search_tab_vas -> sort = "vas"
            }
        }
    }

    // For an unknown key such as "foo", no button changes, but the assignment below still sets
    // sort to "foo".
    fun setSortCheck(filter:String){
        when(filter){
            "price_down"-> sortGroup.check(R.id.search_tab_price_dsc)
            "price_up"-> sortGroup.check(R.id.search_tab_price_asc)
            "dis"-> sortGroup.check(R.id.search_tab_distance)
            "rec" ->sortGroup.check(R.id.search_tab_recommend)
            "vas" ->sortGroup.check(R.id.search_tab_vas)
            "score" ->sortGroup.check(R.id.search_tab_score)
        }
        sort = filter
    }

    // false sets both views to GONE, so they also take no space in the layout.
    fun setSortSupport(sup:Boolean){
        sortGroup.findViewById<View>(R.id.search_tab_distance).visibility = if (sup) View.VISIBLE else View.GONE
        sortGroup.findViewById<View>(R.id.distance_split).visibility = if (sup) View.VISIBLE else View.GONE
    }
}
