/*
 * Lists Contact rows as name over phone. updateContacts replaces the array, with null clearing the
 * list, and each tap passes the bound contact to the callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Contact

/** The user's frequent contacts to pick a guest from; a tap hands the contact on. */
class ContactAdapter(private val context: Context, private val onContactClick: (Contact) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var contacts = arrayOf<Contact>()

    fun updateContacts(contacts: Array<Contact>?) {
        // Null becomes an empty array, so getItemCount never reads a missing list.
        this.contacts = contacts ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val contact = contacts[position]
        holder.bind(contact.name, contact.phone).onClick { onContactClick(contact) }
    }
}
