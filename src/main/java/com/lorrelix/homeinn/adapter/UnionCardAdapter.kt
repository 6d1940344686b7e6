/*
 * Shows one row per bound card and exposes the card behind a position to callers outside the list.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.UnionCardInfo

/** The bank cards bound for UnionPay: bank, masked number, phone; the swipe menu reads getItem. */
class UnionCardAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var cards = arrayOf<UnionCardInfo>()

    fun setData(cards: Array<UnionCardInfo>?) {
        this.cards = cards ?: arrayOf()
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    fun getItem(position: Int): UnionCardInfo? = cards.getOrNull(position)

    override fun getItemCount() = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val card = cards[position]
        // Only the last four digits are shown; a number shorter than four digits appears whole.
        holder.bind(card.bankName, "**** ${card.bankNo.takeLast(4)}", card.phone)
    }
}
