/*
 * Shows a dialog with a title and a description, closed by its cancel button. The constructor
 * inflates the layout once and passes it to the base dialog, and the chainable setters then write
 * into that same view.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class ExplanationDialog constructor(context: Context, themeResId: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, themeResId) {
    private val conView: View

    init {
        // Inflated without a parent, so the layout root is not attached to any container here.
        conView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pay_explanation, null, false)
        setContentViews(conView)

        conView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
    }

    fun title(str: String): ExplanationDialog {
        conView.findViewById<TextView>(R.id.title).setText(str)
        return this
    }

    fun desc(str: String): ExplanationDialog {
        conView.findViewById<TextView>(R.id.desp_text).setText(str)
        return this
    }

    /**
     * Overload for styled text, so spans reach the TextView instead of being turned into a plain
     * String.
     */
    fun desc(str: Spanned): ExplanationDialog {
        conView.findViewById<TextView>(R.id.desp_text).setText(str)
        return this
    }

}
