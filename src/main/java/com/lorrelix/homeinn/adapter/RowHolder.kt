/*
 * Wraps adapter_row's views and gives adapters a chainable way to fill them. bind must come first
 * for each item: it resets the texts, the image, the buttons and the clicks. onClick and action
 * then add behaviour for that item only. Because bind clears the action strip and every click
 * listener, a recycled row never keeps a button or a tap from the item it showed before. The
 * companion also gives ListView adapters a holder kept in the view's tag, and a distance helper.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R

/**
 * One plain row (adapter_row): an optional image, three lines of text and a strip of text buttons.
 * The adapters of this package bind their items into it, for RecyclerView, ListView and pager use.
 */
class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Inflates with the parent for its layout params without attaching to it, as RecyclerView
     * expects of a view holder.
     */
    constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.adapter_row, parent, false))

    val icon: ImageView = view.findViewById(R.id.adapter_row_icon)
    val title: TextView = view.findViewById(R.id.adapter_row_title)
    val desc: TextView = view.findViewById(R.id.adapter_row_desc)
    val extra: TextView = view.findViewById(R.id.adapter_row_extra)
    val actions: LinearLayout = view.findViewById(R.id.adapter_row_actions)

    /** Empty texts and images are hidden; the row's old buttons and clicks are dropped. */
    fun bind(title: CharSequence?, desc: CharSequence? = null, extra: CharSequence? = null, image: String? = null): RowHolder {
        text(this.title, title)
        text(this.desc, desc)
        text(this.extra, extra)
        if (image.isNullOrEmpty()) {
            icon.visibility = View.GONE
        } else {
            icon.visibility = View.VISIBLE
            // Glide loads the image into the icon asynchronously.
            Glide.with(icon.context).load(image).into(icon)
        }
        actions.removeAllViews()
        for (v in arrayOf(itemView, this.title, this.desc, this.extra, icon)) {
            v.setOnClickListener(null)
            // isClickable is reset as well, because setOnClickListener turns it on and removing
            // the listener does not turn it off.
            v.isClickable = false
        }
        // The selected state is cleared as well.
        itemView.isSelected = false
        return this
    }

    fun onClick(click: () -> Unit): RowHolder {
        // Sets a click on the whole row only; the inner views keep the state bind left them in.
        itemView.setOnClickListener { click() }
        return this
    }

    /** Adds a text button to the row's strip. */
    fun action(text: CharSequence, click: () -> Unit): TextView {
        val button = TextView(itemView.context)
        button.text = text
        // Padding in pixels: 8 above and below and 32 on the right, which spaces the buttons
        // apart.
        button.setPadding(0, 8, 32, 8)
        button.setOnClickListener { click() }
        actions.addView(button)
        return button
    }

    companion object {
        private fun text(view: TextView, text: CharSequence?) {
            view.text = text
            // Hidden on null or empty text.
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        /** Kilometres between two points; -1 when the first point is unknown (-1, -1). */
        @JvmStatic
        fun km(lat: Double, lng: Double, toLat: Double, toLng: Double): Float {
            // Only the exact pair (-1, -1) counts as unknown.
            if (lat == -1.0 && lng == -1.0) return -1f
            val result = FloatArray(1)
            // distanceBetween writes metres into result[0], which is divided by 1000; for example,
            // 2500 m gives 2.5.
            android.location.Location.distanceBetween(lat, lng, toLat, toLng, result)
            return result[0] / 1000f
        }

        /** The holder kept in a ListView row's tag, made on first use. */
        fun of(convertView: View?, parent: ViewGroup): RowHolder =
                convertView?.tag as? RowHolder ?: RowHolder(parent).also { it.itemView.tag = it }
    }
}
