/*
 * A confirmation dialog appears before payment, with pay-now and skip buttons. The caller sets the
 * title and styled description through chainable setters.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class BeforePayDialog(
    context: Context,
    theme: Int = R.style.AppDialog,
    payNow: () -> Unit
) : HomeInnViewDialog(context, theme) {

    private val conView: View
    init {
        conView = LayoutInflater.from(context).inflate(R.layout.dialog_before_pay, null, false)
        setContentViews(conView)

        // The pay-now action runs without closing the dialog, so the caller must dismiss it if
        // needed.
        conView.findViewById<View>(R.id.btn_pay_now).setOnClickListener {
            payNow()
        }

        conView.findViewById<View>(R.id.btn_skip_it).setOnClickListener {
            dismiss()
        }
    }

    fun title(str: String): BeforePayDialog {
        conView.findViewById<TextView>(R.id.title_text).text = str
        return this
    }

    /**
     * This takes a `Spanned`, so the description can carry styled spans such as colours or bold
     * text.
     */
    fun desc(str: Spanned): BeforePayDialog {
        conView.findViewById<TextView>(R.id.desp_text).text = str
        return this
    }
}
