/*
 * Looks the letter up in SysContactActivity's sectionPositions. A null letter, a null map or a
 * letter with no entry leaves the list where it is.
 */
package com.lorrelix.homeinn.activity

import android.widget.ListView
import com.lorrelix.homeinn.view.ListSideBar

/** A letter touched on SysContactActivity's side bar scrolls the list to the first contact of that section. */
class LetterChangeListener(private val activity: SysContactActivity, private val list: ListView) : ListSideBar.OnTouchingLetterChangedListener {
    override fun onTouchingLetterChanged(s: String?) {
        val position = activity.sectionPositions?.get(s ?: return) ?: return
        list.setSelection(position)
    }
}
