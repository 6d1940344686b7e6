/*
 * Holds the booking form rules for which traveller and booker details are required, and carries
 * them between Android components as a Parcelable. writeToParcel writes a leading 1 and then each
 * field. LimitaionCreator reads the same sequence back, so both lists must keep the same order and
 * types. A new field has to go in at the same position on both sides.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import android.os.Parcelable

class Limitaion() : Parcelable{
    /**
     * 入住人姓名是否需要中文
     */
    var traveller_name: Boolean = false

    /**
     * 入住人姓名是否需要英文
     */
    var traveller_en_name: Boolean = false
    /**
     * 入住人电话是否需要
     */
    var traveller_phone: Boolean = false
    /**
     * 入住人证件是否需要
     */
    var traveller_credentials: Boolean = false
    /**
     * 证件类型
     */
    var traveller_credentials_type: String = ""
    /**
     * 入住人邮箱是否需要
     */
    var traveller_email: Boolean = false
    /**
     * 预定人姓名是否需要
     */
    var booker_name: Boolean = false
    /**
     * 预定人电话是否需要
     */
    var booker_phone: Boolean = false
    /**
     * 预定人邮箱是否需要
     */
    var booker_email: Boolean = false


    /**
     * 0 marks that the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the int 1, which createFromParcel reads back to decide whether to build an
        // instance, followed by every field in declaration order.
        parcel.writeInt(1)
        // Booleans travel as ints, 1 for true and 0 for false, and the reader treats any nonzero
        // int as true.
        parcel.writeInt(if (traveller_name) 1 else 0)
        parcel.writeInt(if (traveller_en_name) 1 else 0)
        parcel.writeInt(if (traveller_phone) 1 else 0)
        parcel.writeInt(if (traveller_credentials) 1 else 0)
        parcel.writeString(traveller_credentials_type)
        parcel.writeInt(if (traveller_email) 1 else 0)
        parcel.writeInt(if (booker_name) 1 else 0)
        parcel.writeInt(if (booker_phone) 1 else 0)
        parcel.writeInt(if (booker_email) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Limitaion> = LimitaionCreator()
    }

    class LimitaionCreator : Parcelable.Creator<Limitaion> {
        override fun createFromParcel(source: Parcel): Limitaion? {
            // A nonzero int yields a new instance with every field read back in order. A zero
            // yields null.
            return if (source.readInt() != 0) Limitaion().apply {
                traveller_name = source.readInt() != 0
                traveller_en_name = source.readInt() != 0
                traveller_phone = source.readInt() != 0
                traveller_credentials = source.readInt() != 0
                // A null string read back becomes an empty string, matching the field's default.
                traveller_credentials_type = source.readString() ?: ""
                traveller_email = source.readInt() != 0
                booker_name = source.readInt() != 0
                booker_phone = source.readInt() != 0
                booker_email = source.readInt() != 0
            } else null
        }

        /**
         * Gives an array of null slots of the requested size, as Parcel needs for typed arrays.
         */
        override fun newArray(size: Int): Array<Limitaion?> {
            return arrayOfNulls(size)
        }
    }
}
