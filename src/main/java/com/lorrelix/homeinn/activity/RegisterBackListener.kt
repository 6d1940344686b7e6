/*
 * Routes the button through onBackPressed, so it behaves exactly like the system back key.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of RegisterCompleteActivity: leaves without completing (no RESULT_OK). */
class RegisterBackListener(private val activity: RegisterCompleteActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
