/*
 * The brand list is read from Store once, when the adapter is built, and never reloaded.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.Brand

/** The hotel brands saved at start (brand_list.brands): logo, name, category; a tap hands the brand on. */
class BrandAdapter(private val context: Context, private val onBrandClick: (Brand) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private val brands: Array<Brand> = Store.getJson("brand_list").let {
        // A missing or non-array brands key gives an empty list rather than an error.
        if (it.has("brands") && it["brands"].isJsonArray) Gson().fromJson(it["brands"], Array<Brand>::class.java) else arrayOf()
    }

    override fun getItemCount() = brands.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val brand = brands[position]
        // The picture is used when it is non-empty, else the icon.
        holder.bind(brand.name, brand.category, image = brand.picture.ifEmpty { brand.icon }).onClick { onBrandClick(brand) }
    }
}
