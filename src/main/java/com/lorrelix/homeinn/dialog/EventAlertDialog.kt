/*
 * Shows an alert dialog with a title, an input field, a hint, a progress bar and two buttons, set
 * up through chained setters that each return the dialog. The first button runs its optional
 * listener and then dismisses. The second button never dismisses; it passes the trimmed input to
 * the OnDialogClickListener, so the caller can check the value and decide what to do. That
 * listener must be registered with setOnDialogClickListener before the second button is tapped, or
 * the tap does nothing.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.lorrelix.homeinn.R

class EventAlertDialog(context: Context, theme: Int = R.style.AppDialog) : Dialog(context, theme) {

    /**
     * Views are found once in init and stay bound to this layout, and because they are public,
     * callers can reach them directly.
     */
    var view: View
    var title: TextView
    var firstBtn: TextView
    var secBtn: TextView
    var number: EditText
    var hint: TextView
    var progress: ProgressBar
    private var mListener: OnDialogClickListener? = null

    init {
        // Touches outside the dialog are ignored by default, and cancelOutside can change this.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_event_alert, null, false)
        setContentView(view)
        title = view.findViewById(R.id.alert_title)
        firstBtn = view.findViewById(R.id.left_btn)
        secBtn = view.findViewById(R.id.right_btn)
        number = view.findViewById(R.id.edit_number)
        hint = view.findViewById(R.id.text_hint)
        progress = view.findViewById(R.id.pbNormal)
    }

    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        // The listener is optional: with null, the tap only dismisses. When a listener is given,
        // it runs before dismiss.
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setFirstButton(textRes: Int, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(textRes)
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Kotlin picks this overload over the CharSequence one when the argument is statically a
     * Spannable, and it behaves the same.
     */
    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?): EventAlertDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setSecondButton(charSequence: CharSequence): EventAlertDialog {
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        // There is no dismiss here: for input "  42 " the listener gets "42", and closing the
        // dialog is left to it.
        secBtn.setOnClickListener {
            val input = number.text.toString().trim()
            mListener?.onInputLegitimacy(input)
        }
        return this
    }

    fun setSecondButton(textRes: Int): EventAlertDialog {
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(textRes)
        secBtn.setOnClickListener {
            val input = number.text.toString().trim()
            mListener?.onInputLegitimacy(input)
        }
        return this
    }

    fun setSecondButton(charSequence: Spannable): EventAlertDialog {
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener {
            val input = number.text.toString().trim()
            mListener?.onInputLegitimacy(input)
        }
        return this
    }

    fun cancelable(cancelable: Boolean): EventAlertDialog {
        setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): EventAlertDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    /**
     * Only sets the text, leaving visibility as the layout defines it.
     */
    fun setHint(charSequence: CharSequence?): EventAlertDialog {
        hint.text = charSequence
        return this
    }

    fun setHint(textRes: Int): EventAlertDialog {
        hint.text = context.getString(textRes)
        return this
    }

    fun cancelProgress(isProgress: Boolean): EventAlertDialog {
        if (isProgress) {
            progress.visibility = View.VISIBLE
        } else {
            // Uses GONE rather than INVISIBLE, so the bar takes no layout space.
            progress.visibility = View.GONE
        }
        return this
    }

    fun setTitles(charSequence: CharSequence?): EventAlertDialog {
        title.text = charSequence
        return this
    }

    /**
     * Unlike the CharSequence overload, this one also makes the title visible.
     */
    fun setTitles(textRes: Int): EventAlertDialog {
        title.text = context.getString(textRes)
        title.visibility = View.VISIBLE
        return this
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        mListener = listener
    }

    /**
     * Single callback for taps on the second button, which receives the trimmed input text.
     */
    interface OnDialogClickListener {
        fun onInputLegitimacy(inputString: String)
    }
}
