package com.lorrelix.homeinn.window

import android.content.Context
import android.widget.LinearLayout
import com.lorrelix.homeinn.R

/** The sort tab of the hotel lists: one row per sort key; a tap reports the key. */
class SortWindow(context: Context, private val onSort: (String) -> Unit = {}) :
        TabWindow(context, R.layout.window_sort) {

    private val sorts = arrayOf(
            "rec" to R.string.label_sort_rec,
            "dis" to R.string.label_sort_dis,
            "score" to R.string.label_sort_score,
            "price_up" to R.string.label_sort_price_asc,
            "price_down" to R.string.label_sort_price_dsc)
    private var sort = "rec"
    private var distance = true

    fun setSort(sort: String) {
        this.sort = sort
    }

    /** Shows or hides the distance sort, which needs a usable position. */
    fun setVisible(visible: Boolean) {
        distance = visible
    }

    override fun refresh() {
        val list = view.findViewById<LinearLayout>(R.id.window_sort_list)
        list.removeAllViews()
        for ((key, label) in sorts) {
            if (key == "dis" && !distance) continue
            option(list, context.getString(label), key == sort) {
                sort = key
                dismiss()
                onSort(key)
            }
        }
    }
}
