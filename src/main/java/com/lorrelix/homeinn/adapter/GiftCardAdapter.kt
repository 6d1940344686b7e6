/*
 * Shows BalanceInfo cards with a mode that update sets at the same time. Because both change
 * together, the wallet button never appears against the wrong list.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.BalanceInfo

/**
 * The cards of a gift-card order: number, amount, validity, and the password. Type 0 (received
 * cards) adds a button that puts the card into the user's wallet.
 */
class GiftCardAdapter(private val context: Context, private val onRecharge: (BalanceInfo) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var cards = arrayOf<BalanceInfo>()
    /**
     * 0 means received cards, which get the wallet button; any other value hides it.
     */
    private var type = 0

    fun update(cards: Array<BalanceInfo>, type: Int) {
        this.cards = cards
        this.type = type
        notifyDataSetChanged()
    }

    override fun getItemCount() = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val card = cards[position]
        // The title uses amt here, whereas CardListAdapter's title uses value.
        holder.bind("${card.card_attr} ¥${card.amt}", "卡号 ${card.card_no}  密码 ${card.pass}", card.date)
        if (type == 0) holder.action("充值到钱包") { onRecharge(card) }
    }
}
