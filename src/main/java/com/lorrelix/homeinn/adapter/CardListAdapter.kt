/*
 * Shows an array of BalanceInfo rows through the shared RowHolder. setData swaps the whole array
 * and redraws, and each bound row sends its tap to the callback with that row's card.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.BalanceInfo

/** The gift cards put into the wallet: kind, value, balance and date; a tap opens a card. */
class CardListAdapter(private val context: Context, private val onCardClick: (BalanceInfo) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var cards = arrayOf<BalanceInfo>()

    fun setData(cards: Array<BalanceInfo>?) {
        // A null array counts as empty, so the list clears instead of failing.
        this.cards = cards ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val card = cards[position]
        // The title pairs the card kind with its face value, and the second line shows the
        // remaining amt.
        holder.bind("${card.card_attr} ¥${card.value}", "余额 ¥${card.amt}", card.date).onClick { onCardClick(card) }
    }
}
