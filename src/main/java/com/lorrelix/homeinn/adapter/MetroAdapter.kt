/*
 * Lists metro lines by alias and keeps the selected alias itself, starting from the constructor's
 * value. A tap updates the selection and redraws every row so the old mark clears. Only then is
 * the line passed to the callback.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.MetroLine

/** The city's metro lines; the selected one (by alias) is marked, a tap selects and hands it on. */
class MetroAdapter(private var selectedLine: String, private val onLineClick: (MetroLine) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var lines = arrayOf<MetroLine>()

    fun setMetroLines(lines: Array<MetroLine>) {
        this.lines = lines
        notifyDataSetChanged()
    }

    override fun getItemCount() = lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val line = lines[position]
        holder.bind(line.alias).onClick {
            selectedLine = line.alias
            notifyDataSetChanged()
            onLineClick(line)
        }
        // Lines that share an alias are all marked, because selection compares aliases.
        holder.itemView.isSelected = line.alias == selectedLine
        holder.title.isSelected = line.alias == selectedLine
    }
}
