/*
 * Runs on every dismissal, cancelling included, so the date labels are redrawn even when no date
 * changed.
 */
package com.lorrelix.homeinn.activity

import android.content.DialogInterface

/** After the date dialog of ControlActivity closes, the stored (checked) dates are shown again. */
class DateDismissListener(private val activity: ControlActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.refreshDates()
    }
}
