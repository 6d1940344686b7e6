/*
 * A full-screen picker dialog offers hotel, plane and train entries, each of which runs a
 * caller-supplied action and then closes the dialog. The chainable `hotel`, `plane` and `train`
 * setters fill the callback fields that the button listeners read. Because those fields are read
 * only when a button is tapped, the setters may be called after construction.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.lorrelix.homeinn.R

class AddTravelDialog : HomeInnViewDialog {
    constructor(con: Context, theme: Int = R.style.FullDialog) : super(con, theme) {
        setFullStyle()
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_travel, null, false)
        setContentViews(view)

        // The close button only dismisses the dialog and runs no callback.
        view.findViewById<View>(R.id.close_add_btn).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.add_hotel_btn).setOnClickListener {
            // The action runs before `dismiss()`, so it sees the dialog still showing.
            hotelHit()
            dismiss()
        }

        view.findViewById<View>(R.id.add_plane_btn).setOnClickListener {
            planeHit()
            dismiss()
        }

        view.findViewById<View>(R.id.add_train_btn).setOnClickListener {
            trainHit()
            dismiss()
        }
    }

    /**
     * No-op defaults mean a button with no registered action still closes the dialog.
     */
    private var hotelHit: () -> Unit = {}
    private var planeHit: () -> Unit = {}
    private var trainHit: () -> Unit = {}

    fun hotel(lis: () -> Unit): AddTravelDialog {
        this.hotelHit = lis
        return this
    }

    fun plane(lis: () -> Unit): AddTravelDialog {
        this.planeHit = lis
        return this
    }

    fun train(lis: () -> Unit): AddTravelDialog {
        this.trainHit = lis
        return this
    }
}
