/*
 * Holds ticket pickup and entry notes as six strings and passes them between Android components as
 * a Parcelable. writeToParcel writes the fields in constructor order. NoticeCreator passes them
 * back by position to the constructor, so reordering either side swaps values between fields.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

data class Notice(
        var get_ticket_time: String = "",  //[string]	取票时间说明
        var get_ticket_place: String = "",  //[string]  取票地址
        var ways: String = "",
        var desc:String = "",
        var enter_limit: String = "",
        var limit_time:String = ""
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(get_ticket_time)
        parcel.writeString(get_ticket_place)
        parcel.writeString(ways)
        parcel.writeString(desc)
        parcel.writeString(enter_limit)
        parcel.writeString(limit_time)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Notice> = NoticeCreator()
    }

    class NoticeCreator : Parcelable.Creator<Notice> {
        override fun createFromParcel(source: Parcel): Notice {

            // Each null string read back becomes an empty string, so every field is non-null after
            // unparcelling.
            return Notice(
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<Notice?> {
            return arrayOfNulls(size)
        }
    }
}
