/*
 * Builds a two-button alert dialog from an inflated layout and configures it through chained
 * setters that each return the same dialog. The init block inflates the layout and looks up the
 * title, content, both buttons and the divider once, so every setter afterwards only writes into
 * those views. Each button setter sets its button to VISIBLE and sets its text. It then wraps the
 * caller's listener so that a click runs the listener first and then dismisses the dialog. The
 * three color setters return nothing, so any of them ends a chain.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

/**
 * A layout passed instead of the default must contain TextViews with ids alert_title,
 * alert_content, btn_left and btn_right, plus a view with id dialog_split, or the lookups in init
 * fail.
 */
class HomeInnAlertDialog(context: Context, theme: Int = R.style.AppDialog, layout: Int = R.layout.dialog_homeinn_alert) : Dialog(context, theme) {

    lateinit var view: View
    lateinit var title: TextView
    lateinit var split: View
    lateinit var firstBtn: TextView
    lateinit var secBtn: TextView
    lateinit var content: TextView

    init {
        // Touch-outside dismissal is off from the start, and cancelOutside can turn it back on.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(layout, null, false)
        setContentView(view)
        // The cast throws if the id is missing from the layout or its view is not a TextView, so
        // construction fails at once rather than leaving a half-wired dialog.
        title = view.findViewById<View>(R.id.alert_title) as TextView
        split = view.findViewById(R.id.dialog_split)
        firstBtn = view.findViewById<View>(R.id.btn_left) as TextView
        secBtn = view.findViewById<View>(R.id.btn_right) as TextView
        content = view.findViewById<View>(R.id.alert_content) as TextView
    }

    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        // Each call replaces the previous click listener. With a null listener the button still
        // dismisses the dialog.
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence: Int, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(charSequence)
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * When the argument is a Spannable, Kotlin picks this overload over the CharSequence one, but
     * the behaviour is the same.
     */
    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: CharSequence, listener: View.OnClickListener?): HomeInnAlertDialog {
        // The divider between the buttons becomes visible only through the second-button setters.
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Int, listener: View.OnClickListener?): HomeInnAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(charSequence)
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable, listener: View.OnClickListener?): HomeInnAlertDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Unlike setFirstButton, this also restyles the dialog for a single action: the title turns
     * bold with the normal text color, and the button takes the origin button color.
     */
    fun setOneButton(charSequence: Int, listener: View.OnClickListener?): HomeInnAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(charSequence)
        title.typeface = Typeface.DEFAULT_BOLD
        title.setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
        firstBtn.setTextColor(ResourcesCompat.getColor(context.resources, R.color.origin_text_btn, context.theme))
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun cancelable(cancelable: Boolean): HomeInnAlertDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): HomeInnAlertDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setContent(charSequence: CharSequence?): HomeInnAlertDialog {
        content.text = charSequence
        return this
    }

    fun setContent(charSequence: Int): HomeInnAlertDialog {
        content.text = context.getString(charSequence)
        return this
    }

    fun setTitles(charSequence: CharSequence?): HomeInnAlertDialog {
        // A null or empty title leaves the title view untouched, keeping whatever text and
        // visibility the layout gave it.
        if (!(charSequence.isNullOrEmpty())) {
            title.visibility = View.VISIBLE
            title.text = charSequence
        }
        return this
    }

    /**
     * Unlike the CharSequence overload, this always shows the title.
     */
    fun setTitles(charSequence: Int): HomeInnAlertDialog {
        title.text = context.getString(charSequence)
        title.visibility = View.VISIBLE
        return this
    }

    /**
     * The colorId is a color resource resolved against the context's theme as a single color.
     */
    fun setTitleTextColor(colorId: Int) {
        title.setTextColor(ResourcesCompat.getColor(context.resources, colorId,
                context.theme))
    }

    /**
     * Because this reads a color state list, the resource may be a selector that gives different
     * colors per button state.
     */
    fun setSecondButtonTextColor(colorId: Int) {
        secBtn.setTextColor(ResourcesCompat.getColorStateList(context.resources, colorId,
                context.theme))
    }

    fun setFirstButtonTextColor(colorId: Int) {
        firstBtn.setTextColor(ResourcesCompat.getColorStateList(context.resources, colorId,
                context.theme))
    }

}
