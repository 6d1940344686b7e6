/*
 * Builds a bottom dialog with one toggle row for each filter from BrandRepository, and keeps the
 * picked filters in a map keyed by each filter's parameter. A row's click flips a Boolean stored
 * in its view tag, adds or removes its filter in that map, and sets the row's check_tag selected
 * state to match. The left button empties the map before passing it to done, and the right button
 * passes it as it is; both then dismiss. setFilters restores an earlier selection, but only for
 * filters that have a row.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.data.BrandRepository
import com.lorrelix.homeinn.model.Filter

class HotelFilterDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom,
                        private val done: (HashMap<String, Filter>) -> Unit = {}) :
        BaseDialog(context, theme) {

    // Keyed by Filter.parameter, so two filters with the same parameter share one slot, and the
    // last one toggled on replaces the other.
    private var selFilters = HashMap<String, Filter>()
    // Maps each Filter to its inflated row so that setFilters can reach it; lookups depend on
    // Filter's equals and hashCode.
    private var filterViews = HashMap<Filter, View>()

    init {
        selFilters = HashMap()
        filterViews = HashMap()
        setBottomStyle()
        selFilters = HashMap()
        filterViews = HashMap()
        val view = inflater.inflate(R.layout.dialog_filter_choice, null, false)
        contentViews = view
        val group = view.findViewById<ViewGroup>(R.id.filter_group)
        group.removeAllViews()
        filterViews.clear()
        val list = BrandRepository.getFilters()
        if (list.isNotEmpty()) {
            for (filter in list) {
                val check = inflater.inflate(R.layout.item_checker, null, false)
                val checkLayout = check.findViewById<View>(R.id.check_layout)
                // tag_first holds the filter, tag_second its checked state
                checkLayout.setTag(R.id.tag_first,filter)
                // Every row starts unchecked, and the click handler reads this Boolean tag, not
                // the view, to learn the current state.
                checkLayout.setTag(R.id.tag_second,false)
                val checkText = checkLayout.findViewById<TextView>(R.id.check_text)
                checkText.text = filter.name
                checkLayout.setOnClickListener { v ->
                    val clicked = v.getTag(R.id.tag_first) as Filter
                    val wasChecked = v.getTag(R.id.tag_second) as Boolean
                    // For example, a row whose tag is false becomes checked: its filter is put
                    // under its parameter, check_tag is selected and the tag is set to true.
                    val checked = !wasChecked
                    if (checked){
                        selFilters.put(clicked.parameter,clicked)
                    }else{
                        selFilters.remove(clicked.parameter)
                    }
                    val checkTag = check.findViewById<View>(R.id.check_tag)
                    checkTag.isSelected = checked
                    v.setTag(R.id.tag_second,checked)
                }
                filterViews.put(filter, check)
                group.addView(check)
            }
        }
        view.findViewById<View>(R.id.btn_left).setOnClickListener {
            // Acts as a reset: done receives an empty map.
            selFilters.clear()
            done(selFilters)
            dismiss()
        }
        view.findViewById<View>(R.id.btn_right).setOnClickListener {
            // done receives this dialog's own map instance rather than a copy, so later toggles or
            // a clear here also change what the callback holds.
            done(selFilters)
            dismiss()
        }
    }

    fun setFilters(f: HashMap<String, Filter>) {
        // Filters that have no row are dropped without notice.
        val picked = f.values.filter { !(filterViews[it] == null) }
        selFilters.clear()
        // Every row is unchecked first, in both its look and its tag, so rows and the cleared map
        // agree before the picked ones are set.
        filterViews.values.forEach {
            it.findViewById<ImageView>(R.id.check_tag).isSelected = false
            it.findViewById<View>(R.id.check_layout).setTag(R.id.tag_second, false)
        }
        picked.forEach {
         filterViews[it]!!.findViewById<View>(R.id.check_tag).isSelected =true
         filterViews[it]!!.findViewById<View>(R.id.check_layout).setTag(R.id.tag_second, true)
         selFilters.put(it.parameter, it)
        }
    }
}
