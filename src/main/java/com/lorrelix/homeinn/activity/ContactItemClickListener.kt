/*
 * Returns the tapped phone contact to SysContactActivity's caller and closes the picker.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.AdapterView

/** A tapped phone contact of SysContactActivity goes back to the caller as "name" and "phone". */
class ContactItemClickListener(private val activity: SysContactActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The list must hold ContentValues rows; any other item type throws at this cast. A column
        // missing from the row is passed on as a null extra.
        val contact = parent.getItemAtPosition(position) as ContentValues
        activity.setResult(Activity.RESULT_OK, Intent()
                .putExtra("name", contact.getAsString(SysContactActivity.nameColumn))
                .putExtra("phone", contact.getAsString(SysContactActivity.numberColumn)))
        activity.finish()
    }
}
