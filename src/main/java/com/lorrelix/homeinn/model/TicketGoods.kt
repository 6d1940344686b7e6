/*
 * Makes a dated, priced ticket entry with its stock, count and optional ScenicProductTicket
 * passable between Android components by writing its fields to a Parcel and reading them back in
 * the same order.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

data class TicketGoods(var date: String, var price: String, var stock: Int = -1, var count: Int = 0, var ticket: ScenicProductTicket? = null) : Parcelable {
    class TicketGoodsCreator : Parcelable.Creator<TicketGoods> {
        override fun createFromParcel(parcel: Parcel): TicketGoods {
            return TicketGoods(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else ScenicProductTicket.CREATOR.createFromParcel(parcel) as ScenicProductTicket
            )
        }

        override fun newArray(size: Int): Array<TicketGoods?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Writes the fields in the exact order createFromParcel reads them, so reordering either side
     * misaligns every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(price)
        parcel.writeInt(stock)
        parcel.writeInt(count)
        // A 0 or 1 marker comes before the ticket so the reader knows whether nested ticket data
        // follows.
        if (ticket == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ticket!!.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TicketGoods> = TicketGoodsCreator()
    }
}
