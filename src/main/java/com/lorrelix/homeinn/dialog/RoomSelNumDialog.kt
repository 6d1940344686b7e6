/*
 * Shows a bottom-sheet dialog listing room counts from 1 to max and highlights the selected count.
 * The dialog inflates its layout, builds the inner adapter with the starting selection and
 * attaches it to a list with pull refresh and load-more turned off. A row tap goes to the
 * adapter's holder. The holder passes the number to itemClick, stores it as the new selection and
 * redraws every row so that only the new row is highlighted. The dialog stays open after a pick
 * and closes only through the close view.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R

class RoomSelNumDialog(context: Context, max: Int = 5, selected: Int = 1, theme: Int = R.style.AppDialog_tans_Bottom, val itemClick: (Int) -> Unit = {} ) : HomeInnViewDialog(context, theme){
    private val adapter: RoomSelNumAdapter
    private var view: View
    init {
        setBottomStyle()
        view = inflater.inflate(R.layout.dialog_room_sel_num, null, false)
        setContentViews(view)
        adapter = RoomSelNumAdapter(context, max, selected)
        view.findViewById<XRecyclerView>(R.id.room_sel_num_dialog_rv).apply {
            setPullRefreshEnable(false)
            setPullLoadMoreEnable(false)
            layoutManager = LinearLayoutManager(context)
            // The qualified name is needed because a plain adapter inside apply refers to the
            // list's own property, which would assign the property to itself.
            adapter = this@RoomSelNumDialog.adapter
        }
        view.findViewById<View>(R.id.room_sel_num_dialog_close).setOnClickListener { dismiss() }
    }
    // This is an inner class so that the click handler can reach the dialog's itemClick.
    inner class RoomSelNumAdapter(context: Context, private val max: Int = 5 , var selected: Int = 1 )  : RecyclerView.Adapter<RoomSelNumAdapter.NumSelHolder>(){
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        /**
         * Positions start at 0 and labels start at 1, so with max 5 the rows read 1 to 5.
         */
        override fun onBindViewHolder(holder: NumSelHolder, position: Int) = holder.bind(position+1)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumSelHolder
                = NumSelHolder(inflater.inflate(R.layout.item_room_sel_num, parent, false))

        /**
         * With max 0 the list is empty.
         */
        override fun getItemCount(): Int = max

        inner class NumSelHolder(view: View) : RecyclerView.ViewHolder(view){
            fun bind(num: Int){
                // The tag carries the number to the click listener, because the rebind from
                // notifyDataSetChanged replaces this listener anyway.
                itemView.tag = num
                itemView.findViewById<TextView>(R.id.txt_room_num_name).text = "${num}间"
                // The match is against the shown number and not the position, so selected 1
                // highlights the first row.
                itemView.findViewById<TextView>(R.id.txt_room_num_name).isSelected = if(num == selected) true else false
                itemView.setOnClickListener {
                    val num = it.tag as Int
                    // The callback runs before selected changes, so it receives the new value
                    // while the rows still show the old highlight.
                    itemClick(num)
                    selected = num
                    notifyDataSetChanged()
                }
            }
        }
    }
}
