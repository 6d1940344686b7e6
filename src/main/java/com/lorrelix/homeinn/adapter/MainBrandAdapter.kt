/*
 * Pager adapter that shows prebuilt views: the page count follows the length of views, with null
 * giving 0. Each page's view is attached on instantiate and detached on destroy, and the view
 * itself is the page key.
 */
package com.lorrelix.homeinn.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class MainBrandAdapter : PagerAdapter() {
    private var views: Array<View>? = null

    override fun getCount(): Int {
        return views?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        collection.addView(views!![position])
        return views!![position]
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(views!![position])
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        // instantiateItem returns the view itself, so a page matches only its own view.
        return view == o
    }
}
