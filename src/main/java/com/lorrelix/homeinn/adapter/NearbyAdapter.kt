/*
 * Works in two modes. While message is non-null the list is a single message row, whatever items
 * hold; otherwise there is one row per place. setData always leaves message mode, showMessage
 * enters or leaves it, and selectLocation marks the place with matching coordinates. Every change
 * redraws the whole list. The navigate and retry callbacks do nothing until they are set.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.amap.api.maps.model.LatLng
import com.lorrelix.homeinn.model.NearbyHotel

/**
 * Places near a hotel (nearType "2": shops, named by shop_title; else title), or a message row when
 * there are none. A tap hands the place on; "navigate" asks for directions; the place at the
 * selected location is marked. The message row offers a retry.
 */
class NearbyAdapter(private val context: Context, private val onItemClick: (NearbyHotel) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var items = arrayOf<NearbyHotel>()
    private var nearType = ""
    private var animating = false
    private var selected: LatLng? = null
    private var message: String? = null
    private var navigateClick: (NearbyHotel) -> Unit = {}
    private var retryClick: () -> Unit = {}

    fun setOnNavigateClick(l: (NearbyHotel) -> Unit) = apply { navigateClick = l }
    fun setOnRetryClick(l: () -> Unit) = apply { retryClick = l }

    fun setData(items: Array<NearbyHotel>, animating: Boolean, nearType: String) {
        this.items = items
        this.animating = animating
        this.nearType = nearType
        message = null
        notifyDataSetChanged()
    }

    fun showMessage(message: String?, show: Boolean) {
        // Showing with a null message still enters message mode, with empty text. Passing show as
        // false always returns to the list.
        this.message = if (show) message ?: "" else null
        notifyDataSetChanged()
    }

    fun selectLocation(location: LatLng) {
        selected = location
        notifyDataSetChanged()
    }

    override fun getItemCount() = if (message != null) 1 else items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (message != null) {
            holder.bind(message).action("重试") { retryClick() }
            return
        }
        val item = items[position]
        val name = if (nearType == "2") item.shop_title else item.title
        // Matching uses exact equality of both coordinates, so a place is marked only when its
        // stored latitude and longitude equal the selected ones.
        val isSelected = selected?.let { it.latitude == item.lat && it.longitude == item.lng } ?: false
        holder.bind(if (isSelected) "● $name" else name).onClick { onItemClick(item) }
        // Every place row gets the navigate action.
        holder.action("导航") { navigateClick(item) }
    }
}
