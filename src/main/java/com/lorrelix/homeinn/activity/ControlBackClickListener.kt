/*
 * Goes through onBackPressed, so ControlActivity's own back handling applies to this button too.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of the brand search screen. */
class ControlBackClickListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
