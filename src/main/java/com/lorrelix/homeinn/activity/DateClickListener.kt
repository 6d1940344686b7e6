/*
 * Only shows the dialog ControlActivity already built; picking the dates and redrawing the labels
 * happen elsewhere.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** Opens ControlActivity's stay-date dialog; its dismiss listener shows the chosen dates. */
class DateClickListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.dateChoiceDialog.show()
    }
}
