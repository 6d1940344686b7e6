/*
 * Lists point records from an array that setData replaces as a whole; rows handle no taps.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ScoreRecord

/** The points (or carbon points) gained and spent: what, when, and the signed amount. */
class ScoreRecordAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var records = arrayOf<ScoreRecord>()
    private var type = ""

    fun setData(records: Array<ScoreRecord>, type: String) {
        this.records = records
        this.type = type
        notifyDataSetChanged()
    }

    override fun getItemCount() = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val record = records[position]
        // Only positive amounts get a "+" prefix, while negatives already carry "-" from Int
        // formatting: 5 shows as "+5", -3 as "-3", and 0 as "0".
        holder.bind(record.title, record.date, (if (record.points > 0) "+" else "") + record.points)
    }
}
