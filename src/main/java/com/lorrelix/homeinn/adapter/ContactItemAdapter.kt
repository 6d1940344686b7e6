/*
 * A ListView adapter over ContactResult.Contact entries. It reuses rows by passing the convertView
 * to RowHolder.of and binds name and phone. setData replaces the array, and a null input empties
 * the list.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorrelix.homeinn.server.data.ContactResult

/** The contacts of the older contact list and picker (ListView): name and phone a row. */
class ContactItemAdapter(private val context: Context) : BaseAdapter() {
    private var data = arrayOf<ContactResult.Contact>()

    fun setData(data: Array<ContactResult.Contact>?) {
        this.data = data ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getCount() = data.size

    override fun getItem(position: Int): ContactResult.Contact = data[position]

    /**
     * Ids are just positions, so the same contact gets a different id after setData reorders or
     * replaces the data.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = RowHolder.of(convertView, parent)
        holder.bind(data[position].name, data[position].phone)
        return holder.itemView
    }
}
