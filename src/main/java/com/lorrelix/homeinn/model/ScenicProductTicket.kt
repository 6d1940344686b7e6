/*
 * Carries one scenic-spot ticket product, with its counts, notices, optional limit and chosen
 * tickets, across Android components as a Parcel. writeToParcel writes the fields in a fixed
 * order, the Parcel constructor reads them back in that same order, and CREATOR hands that
 * constructor to the framework. Any field that is added, removed or reordered must change on both
 * sides together, or later reads will take bytes meant for other fields.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

data class ScenicProductTicket(
        var name: String = "",
        var goods_id: String = "",
        var price: String = "",
        var status: String,
        var payment_type: String = "",
        var adult_ticket: Int = 0,
        var child_ticket: Int = 0,
        var minimum: Int = 0,
        var maximum: Int = 0,
        var cost_include: String = "",
        var notice: Notice,
        var need_ticket: String = "",
        var visit_address: String = "",
        var important_point: String = "",
        var important_notice: String = "",
        var refund_rule_notice: String = "",
        var limitaion: Limitaion? = null,
        var selectedTickets:ArrayList<TicketGoods>? =null
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. notice has no presence flag
     * because it is always written.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            Notice.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            // a non-zero flag marks a present nullable value
            if (parcel.readInt() != 0) Limitaion.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) arrayListOf<TicketGoods>().apply {
                // The size follows the flag. When count is 0, the range 1..0 is empty, so the list
                // ends up empty but not null.
                val count = parcel.readInt()
                for (index in 1..count) {
                    add(TicketGoods.CREATOR.createFromParcel(parcel))
                }
            } else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(goods_id)
        parcel.writeString(price)
        parcel.writeString(status)
        parcel.writeString(payment_type)
        parcel.writeInt(adult_ticket)
        parcel.writeInt(child_ticket)
        parcel.writeInt(minimum)
        parcel.writeInt(maximum)
        parcel.writeString(cost_include)
        // notice is non-null, so it is written with no flag, and its own writer fixes the bytes
        // that follow.
        notice.writeToParcel(parcel, 0)
        parcel.writeString(need_ticket)
        parcel.writeString(visit_address)
        parcel.writeString(important_point)
        parcel.writeString(important_notice)
        parcel.writeString(refund_rule_notice)
        // A 0 flag means null and nothing follows. A 1 flag means the object's fields follow,
        // which matches the reader's check.
        if (limitaion == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            limitaion!!.writeToParcel(parcel, 0)
        }
        if (selectedTickets == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // The layout is flag, size, then items, so two tickets give 1, 2, ticket, ticket.
            parcel.writeInt(selectedTickets!!.size)
            for(i in selectedTickets!!){
                i.writeToParcel(parcel, 0)
            }
        }
    }

    /**
     * Returning 0 reports no file descriptors among the written contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScenicProductTicket> {
        override fun createFromParcel(parcel: Parcel): ScenicProductTicket {
            return ScenicProductTicket(parcel)
        }

        override fun newArray(size: Int): Array<ScenicProductTicket?> {
            return arrayOfNulls(size)
        }
    }
}
