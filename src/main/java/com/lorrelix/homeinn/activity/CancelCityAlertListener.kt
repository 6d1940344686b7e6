/*
 * Finishes ControlActivity outright, so the form hidden behind the alert is not shown again.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** "Cancel" on the brand-has-no-hotel-in-this-city alert: the brand search is left. */
class CancelCityAlertListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
