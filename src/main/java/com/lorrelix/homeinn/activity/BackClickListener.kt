/*
 * Routes the button through onBackPressed, so any back handling the activity overrides still runs.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.view.View

/** The back button of AddContactActivity and RoomCardActivity: leaves the screen as back does. */
class BackClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
