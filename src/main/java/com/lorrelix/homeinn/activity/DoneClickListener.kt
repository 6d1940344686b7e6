/*
 * Starts UpdateCtfActivity without a request code, so no result comes back to RoomCardActivity.
 * The ID number entered there appears when the owner reads the member info again.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/**
 * "Complete" on RoomCardActivity's form for a member without a valid ID number: opens
 * UpdateCtfActivity to enter it. The owner reads the member info again on resume, so the card
 * shows on return.
 */
class DoneClickListener(private val activity: RoomCardActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, UpdateCtfActivity::class.java))
    }
}
