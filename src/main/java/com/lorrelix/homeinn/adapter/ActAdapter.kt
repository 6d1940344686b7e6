/*
 * BaseAdapter over an ActItem array whose rows reuse convertView through RowHolder. setItems does
 * not notify, so the owner must call notifyDataSetChanged after it.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorrelix.homeinn.model.ActItem

/** The events list (ListView): picture, title and dates, the picture as wide as the screen. */
class ActAdapter(private val activity: Activity, private val width: Int) : BaseAdapter() {
    private var items = arrayOf<ActItem>()

    fun setItems(items: Array<ActItem>?) {
        // Null clears the list.
        this.items = items ?: arrayOf()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): ActItem = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = RowHolder.of(convertView, parent)
        val item = items[position]
        holder.bind(item.title, "${item.start_date} - ${item.end_date}", image = item.detail_image)
        // The picture height is half the given width, e.g. 1080 gives 540; it is set on every
        // bind, reused views included.
        holder.icon.layoutParams.height = width / 2
        return holder.itemView
    }
}
