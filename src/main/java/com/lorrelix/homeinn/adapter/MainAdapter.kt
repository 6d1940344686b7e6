/*
 * Always reports zero rows, so RecyclerView never asks it to create or bind one; the holder
 * factory and empty bind only satisfy the adapter contract.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/** The coupon screen builds one but never fills or shows it, so it has no rows. */
class MainAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    override fun getItemCount() = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {}
}
