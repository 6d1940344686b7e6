/*
 * Pages scenic ticket products under a fixed search row: position 0 is always the search box and
 * product n sits at position n + 1. addProducts appends a page and clear empties the list. The
 * last searched keyword stays in the adapter, so a rebind of row 0 refills the box with it.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import com.lorrelix.homeinn.model.ScenicProduct

/** Scenic tickets on sale, paged, under a search box; a tap hands the product on, "search" the words typed. */
class ScenicProductAdapter(private val context: Context, private val onProductClick: (ScenicProduct) -> Unit,
                           private val onSearch: (String) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private val products = mutableListOf<ScenicProduct>()
    private var keyword = ""

    fun addProducts(products: Array<ScenicProduct>?) {
        products?.let { this.products.addAll(it) }
        notifyDataSetChanged()
    }

    fun clear() {
        products.clear()
        notifyDataSetChanged()
    }

    /**
     * Never zero, because the search row exists even when no products are loaded.
     */
    override fun getItemCount() = 1 + products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            holder.bind(null)
            val input = EditText(context).apply {
                hint = "搜索景点"
                setText(keyword)
            }
            holder.actions.addView(input)
            holder.action("搜索") {
                // The keyword is stored trimmed before the callback runs, so a rebind of row 0
                // shows the words that were actually searched.
                keyword = input.text.toString().trim()
                onSearch(keyword)
            }
            return
        }
        val product = products[position - 1]
        holder.bind(product.product_name, product.address, if (product.price.isEmpty()) null else "¥${product.price}起", product.img)
                .onClick { onProductClick(product) }
    }
}
