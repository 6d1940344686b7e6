/*
 * Click handler only; the picked contact arrives later through AddContactActivity's result
 * handling.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/**
 * Picks a phone contact for AddContactActivity: SysContactActivity answers request 114 with
 * "name" and "phone", which the owner's onActivityResult puts into its inputs.
 */
class SelectContactClickListener(private val activity: AddContactActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // 114 is the request code the owner's onActivityResult must match to read name and phone.
        activity.startActivityForResult(Intent(activity, SysContactActivity::class.java), 114)
    }
}
