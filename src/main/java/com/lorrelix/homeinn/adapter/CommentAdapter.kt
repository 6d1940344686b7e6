/*
 * Binds one array of CommentItem together with a mode flag that picks both the third line and the
 * interaction. setItems replaces the items and the mode together, so rows never mix modes.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.CommentItem

/**
 * The user's stays, to comment (type 1: a "write" button) or commented (type 2: the comment; a tap
 * opens the hotel). The button callback gets the item and the type; onClick gets commented items.
 */
class CommentAdapter(private val context: Context,
                     private val onCommentButtonClickListener: (CommentItem, Int) -> Unit = { _, _ -> },
                     private val onClick: (CommentItem) -> Unit = {}) : RecyclerView.Adapter<RowHolder>() {
    private var items = arrayOf<CommentItem>()
    // 1 means awaiting a comment and 2 means already commented. Any other value shows the address
    // like 1 but wires the row tap like 2.
    private var type = 1

    fun setItems(items: Array<CommentItem>?, type: Int) {
        this.items = items ?: arrayOf()
        this.type = type
        notifyDataSetChanged()
    }

    fun setData(items: Array<CommentItem>?, type: Int) = setItems(items, type)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.bind(item.hotel_name, "${item.arr_date} - ${item.dep_date}", if (type == 2) item.content else item.address)
        if (type == 1) {
            holder.action("去点评") { onCommentButtonClickListener(item, 1) }
        } else {
            holder.onClick {
                // A tap on a commented row fires both callbacks: first the button listener with
                // type 2, then onClick.
                onCommentButtonClickListener(item, 2)
                onClick(item)
            }
        }
    }
}
