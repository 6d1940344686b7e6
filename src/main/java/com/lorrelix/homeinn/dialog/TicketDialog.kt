/*
 * Shows a promotional ticket card that is sized from the screen, with an image and two buttons.
 * The init block sizes the card once. setActivityTicket fills in the button texts and the image
 * and installs a default dismiss on the left button. setFirstButton and setSecondButton wrap
 * caller listeners with dismiss, so setFirstButton must come after setActivityTicket or its
 * listener is overwritten. All setters return this for chaining.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.ApiResponse

class TicketDialog(context: Context, theme: Int = R.style.AppDialog_Trans, private val itemClick: (BusService) -> Unit = {}) : HomeInnViewDialog(context, theme) {

    private var view = inflater.inflate(R.layout.dialog_ticket, null, false)

    init {
        setContentViews(view)

        // The card is screen width minus 30dp. For example, 1080px at density 3 gives 990px.
        val width = (metrics.widthPixels - 30 * metrics.density)

        // Bottom margin is 3/67 of screen height. For example, 1920px gives about 85.97, truncated
        // to 85.
        val margin = metrics.heightPixels * 3 / 67f

        // Height is width / 0.86, so 990px wide gives a card about 1151px tall.
        val layoutParams = LinearLayout.LayoutParams(width.toInt(), (width / 0.86).toInt())
        layoutParams.setMargins(0, 0, 0, margin.toInt())

        view.findViewById<View>(R.id.ticket_content_layout).layoutParams = layoutParams

    }

    fun setActivityTicket(ticket: ApiResponse.SendTicket?): TicketDialog {

        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        val img = view.findViewById<ImageView>(R.id.ticket_content_img)
        img.layoutParams = layoutParams

        // Default left-button behaviour is a plain dismiss, which replaces any listener set
        // earlier through setFirstButton.
        view.findViewById<View>(R.id.ticket_no).setOnClickListener {
            dismiss()
        }

        // A null ticket sets null texts, which leaves both buttons blank.
        view.findViewById<TextView>(R.id.ticket_no).text = ticket?.text_left
        view.findViewById<TextView>(R.id.ticket_yes).text = ticket?.text_right

        // The image request is only made while the activity is not finishing. Otherwise the
        // ImageView keeps its layout default.
        val c = mContext as Activity?

        if (c != null && !c.isFinishing) {

            // A null image URL becomes an empty string. The ticket icon shows while loading, and
            // the grey-backed default-icon drawable is shown if the load fails.
            Glide.with(c)
                    .load(ticket?.image ?: "")
                    .error(PlaceholderDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.default_app_icon, context.theme), Color.parseColor("#cdcdcd"), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.resources.displayMetrics), 0.6f))
                    .placeholder(R.drawable.ticket_dialog_icon)
                    .into(view.findViewById<ImageView>(R.id.ticket_content_img))

        }

        return this
    }

    // The caller's listener runs first and the dialog is dismissed after it. A null listener just
    // dismisses.
    fun setFirstButton(listener: View.OnClickListener?): TicketDialog {
        view.findViewById<View>(R.id.ticket_no).setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(listener: View.OnClickListener?): TicketDialog {
        view.findViewById<View>(R.id.ticket_yes).setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun cancelable(cancelable: Boolean): TicketDialog {
        setCancelable(cancelable)
        return this
    }

    // Controls only taps outside the card. Back-key cancelling is set separately through
    // cancelable.
    fun cancelOutside(cancelable: Boolean): TicketDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

}
