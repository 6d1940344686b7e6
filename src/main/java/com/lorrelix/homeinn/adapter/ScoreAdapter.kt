/*
 * Binds points-mall items from an array that setItems replaces, with null becoming empty; a tap
 * hands the item to the constructor callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ScoreItem

/** The points mall's items (picture, name, points); a tap hands the item on. */
class ScoreAdapter(private val context: Context, private val onItemClick: (ScoreItem) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var items = arrayOf<ScoreItem>()

    fun setItems(items: Array<ScoreItem>?) {
        this.items = items ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        // Items with zero or negative points get null for the points text, and the image is passed
        // by parameter name.
        holder.bind(item.name, if (item.score > 0) "${item.score}积分" else null, image = item.image).onClick { onItemClick(item) }
    }
}
