/*
 * Starts LoginActivity with back_type set to true; QuickWifiActivity stays on the stack underneath
 * and is shown again when the login closes.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/** "Yes" on QuickWifiActivity's not-logged-in alert: opens the login; the page loads on return. */
class QuickWifiConfirmListener(private val activity: QuickWifiActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("back_type", true))
    }
}
