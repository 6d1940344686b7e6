/*
 * Closes QuickWifiActivity when clicked, returning to whatever screen is under it on the back
 * stack.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of QuickWifiActivity. */
class QuickWifiBackListener(private val activity: QuickWifiActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
