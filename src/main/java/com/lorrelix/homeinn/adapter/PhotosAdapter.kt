/*
 * Shows one image-only grid cell per photo URL and passes the tapped cell's position to
 * onPhotoClick; a null array gives no cells.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/** The hotel's photos in a grid; a tap hands the photo's index on. */
class PhotosAdapter(private val context: Context, private val photos: Array<String>?, private val onPhotoClick: (Int) -> Unit) : RecyclerView.Adapter<RowHolder>() {

    override fun getItemCount() = photos?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // photos!! is only reached when there are cells, which needs a non-null array.
        holder.bind(null, image = photos!![position]).onClick { onPhotoClick(position) }
    }
}
