/*
 * Click handler that ends QuickWifiActivity outright rather than only dismissing the alert it
 * belongs to.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** "Cancel" on QuickWifiActivity's not-logged-in alert: without a login there is no page, so the screen closes. */
class QuickWifiCancelListener(private val activity: QuickWifiActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
