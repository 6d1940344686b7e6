/*
 * Closes FavoriteHotelActivity with finish and sets no result for the caller.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of FavoriteHotelActivity. */
class FavoriteBackClickListener(private val activity: FavoriteHotelActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
