/*
 * Opens the detail screen of a tapped list entry, passing along that entry's code.
 */
package com.lorrelix.homeinn.fragment

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.model.ActItem

/** A tapped activity in ActFragment's list opens its detail page. */
class ActItemClickListener(private val fragment: ActFragment) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The list's header and footer rows answer null.
        val item = parent.getItemAtPosition(position) as? ActItem ?: return
        // The detail screen receives the code of the entry under the "event_code" extra.
        fragment.startActivity(Intent(fragment.activity, ActDetailActivity::class.java).putExtra("event_code", item.code))
    }
}
