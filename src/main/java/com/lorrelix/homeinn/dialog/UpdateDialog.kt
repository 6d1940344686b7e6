/*
 * Builds a two-button text dialog through chained setters that each return the same instance. The
 * layout is inflated in a property initializer and its child views are looked up in init, so every
 * setter relies on construction having finished. Each button setter shows its button, sets its
 * text from plain text, a resource id or a spannable, and wires a click handler that runs the
 * optional listener and then dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spannable
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class UpdateDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, theme) {

    /**
     * Declared before init, so it is already inflated when init runs. Because the root is null,
     * the layout's root layout params are not resolved against a parent.
     */
    var view: View = inflater.inflate(R.layout.dialog_update, null, false)

    lateinit var title: TextView

    private lateinit var firstButton: TextView
    private lateinit var secButton: TextView

    lateinit var content: TextView

    /**
     * Assigns the lateinit views; reading title, content or either button before this block runs
     * would throw UninitializedPropertyAccessException.
     */
    init {
        setContentViews(view)

        title = view.findViewById<View>(R.id.dialog_title) as TextView
        firstButton = view.findViewById<View>(R.id.dialog_sec_btn) as TextView
        secButton = view.findViewById<View>(R.id.dialog_first_btn) as TextView
        content = view.findViewById<View>(R.id.upgrade_feature) as TextView
    }

    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): UpdateDialog {
        firstButton.text = charSequence
        firstButton.visibility = View.VISIBLE
        // A null listener still dismisses, and a non-null listener sees the clicked view before
        // dismiss() runs. Calling the setter again replaces the handler instead of adding a second
        // one.
        firstButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(charSequence:  Int, listener: View.OnClickListener?): UpdateDialog {
        firstButton.visibility = View.VISIBLE
        // The Int is a string resource id resolved through getString, so a number that is not a
        // resource id throws Resources.NotFoundException.
        firstButton.text = context.getString(charSequence)
        firstButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }


    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): UpdateDialog {
        firstButton.visibility = View.VISIBLE
        firstButton.text = charSequence
        firstButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }


    fun setSecondButton(charSequence: CharSequence, listener: View.OnClickListener?): UpdateDialog {
        secButton.visibility = View.VISIBLE
        secButton.text = charSequence
        secButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Int, listener: View.OnClickListener?): UpdateDialog {
        secButton.visibility = View.VISIBLE
        secButton.text = context.getString(charSequence)
        secButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable, listener: View.OnClickListener?): UpdateDialog {
        secButton.visibility = View.VISIBLE
        secButton.text = charSequence
        secButton.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * cancelable(false) blocks back-key dismissal, while cancelOutside only covers taps outside
     * the window.
     */
    fun cancelable(cancelable: Boolean): UpdateDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): UpdateDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    fun setContent(charSequence: CharSequence): UpdateDialog {
        content.text = charSequence
        return this
    }
    fun setContent(charSequence: Int): UpdateDialog {
        content.text = context.getString(charSequence)
        return this
    }
    fun setTitles(charSequence: CharSequence): UpdateDialog {
        title.text = charSequence
        return this
    }

    fun setTitles(charSequence: Int): UpdateDialog {
        title.text = context.getString(charSequence)
        return this
    }
}
