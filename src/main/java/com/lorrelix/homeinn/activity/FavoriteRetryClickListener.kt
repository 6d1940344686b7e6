/*
 * Retry calls loadFavorites again, the same load the screen runs after a removal.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** "Retry" on FavoriteHotelActivity's error view: loads the favourites again. */
class FavoriteRetryClickListener(private val activity: FavoriteHotelActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.loadFavorites()
    }
}
