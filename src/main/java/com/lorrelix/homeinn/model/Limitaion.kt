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


    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes only the int 1, which createFromParcel reads back to decide whether to build an
        // instance.
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Limitaion> = LimitaionCreator()
    }

    class LimitaionCreator : Parcelable.Creator<Limitaion> {
        override fun createFromParcel(source: Parcel): Limitaion? {
            // A nonzero int yields a new instance with every field at its default value. A zero
            // yields null.
            return if (source.readInt() != 0) Limitaion() else null
        }

        override fun newArray(size: Int): Array<Limitaion?> {
            return arrayOfNulls(size)
        }
    }
}
