/*
 * Pager adapter whose page count comes from items while the pages themselves come from views. The
 * two arrays must line up index by index, or instantiateItem can go past the end of views.
 */
package com.lorrelix.homeinn.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.model.MainPageItem

class MainPagerAdapter : PagerAdapter() {
    private var views: Array<View>? = null
    private var items: Array<MainPageItem>? = null

    override fun getCount(): Int {
        // A null items array gives zero pages, and then no view is ever asked for.
        return items?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        collection.addView(views!![position])
        return views!![position]
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(views!![position])
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }
}
