/*
 * Builds an alert dialog with one action button, from a layout passed in or a default one. The
 * constructor inflates the layout, keeps its first_btn view and turns off cancelling by touching
 * outside. Each button setter makes that button visible, sets its text, and attaches a click
 * handler that runs the caller's listener and then dismisses the dialog. Every setter returns the
 * dialog, so calls can be chained before it is shown.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import android.support.v4.content.res.ResourcesCompat
import com.lorrelix.homeinn.R

class GiftTipsDialog constructor(context: Context, themeResId: Int = R.style.AppDialog, layout: Int = R.layout.dialog_homeinn_alert) : Dialog(context, themeResId) {
    var view: View
    var firstBtn: TextView

    init {
        // This is only the starting value, and cancelOutside can turn it back on later.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(layout, null, false)
        setContentView(view)
        // Any layout passed in is expected to have a view with id first_btn, because every button
        // setter below uses it.
        firstBtn = view.findViewById(R.id.first_btn)
    }

    /**
     * The listener may be null, and a click then only dismisses the dialog.
     */
    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): GiftTipsDialog {
        this.firstBtn.text = charSequence
        this.firstBtn.visibility = View.VISIBLE
        this.firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Takes a string resource id and resolves it with getString before setting it.
     */
    fun setFirstButton(charSequence: Int, listener: View.OnClickListener?): GiftTipsDialog {
        this.firstBtn.visibility = View.VISIBLE
        this.firstBtn.text = context.getString(charSequence)
        this.firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): GiftTipsDialog {
        this.firstBtn.visibility = View.VISIBLE
        this.firstBtn.text = charSequence
        this.firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Works like the Int overload of setFirstButton, but also colours the text with
     * origin_text_btn, resolved against the dialog's theme.
     */
    fun setOneButton(charSequence: Int, listener: View.OnClickListener?): GiftTipsDialog {
        this.firstBtn.visibility = View.VISIBLE
        this.firstBtn.text = context.getString(charSequence)
        firstBtn.setTextColor(ResourcesCompat.getColor(context.resources, R.color.origin_text_btn, context.theme))
        this.firstBtn.setOnClickListener {
            listener.apply { this?.onClick(it) }
            dismiss()
        }
        return this
    }


    /**
     * With false, the back key does not close the dialog either, so only the button dismisses it.
     */
    fun cancelable(status: Boolean): GiftTipsDialog {
        setCancelable(status)
        return this
    }

    fun cancelOutside(status: Boolean): GiftTipsDialog {
        setCanceledOnTouchOutside(status)
        return this
    }
}
