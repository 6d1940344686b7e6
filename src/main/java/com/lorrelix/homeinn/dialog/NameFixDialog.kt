/*
 * Shows a dialog for editing a name and passes the trimmed input to the fix callback. The callback
 * runs only for non-empty input, and the dialog stays open, so the caller decides when to dismiss
 * it. setLoadStatus blocks input while that work runs.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R

class NameFixDialog(context: Context, theme: Int = R.style.AppDialog, fix: (String) -> Unit = {}) :
        HomeInnViewDialog(context, theme) {

    private val view = inflater.inflate(R.layout.dialog_name_fix, null, false)

    init {
        setContentViews(view)
        view.findViewById<View>(R.id.second_btn).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.name_input).text.toString().trim()
            // Blank or whitespace-only input is ignored without feedback.
            if (name.isNotEmpty()) fix(name)
        }
        view.findViewById<View>(R.id.first_btn).setOnClickListener { dismiss() }
    }

    // Returns the same trimmed text that the submit button passes to fix.
    fun getName() = view.findViewById<EditText>(R.id.name_input).text.toString().trim()

    fun setTipText(text: String?) {
        view.findViewById<TextView>(R.id.tv_tip_text).text = text
    }

    // While status is true, the progress view shows and the input and both buttons are disabled,
    // so the name cannot change or be submitted twice.
    fun setLoadStatus(status: Boolean) {
        if (status) {
            view.findViewById<View>(R.id.fix_progress).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.fix_progress).visibility = View.GONE
        }
        view.findViewById<View>(R.id.name_input).isEnabled = !status
        view.findViewById<View>(R.id.first_btn).isEnabled = !status
        view.findViewById<View>(R.id.second_btn).isEnabled = !status
    }

}
