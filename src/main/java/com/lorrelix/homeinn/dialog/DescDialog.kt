/*
 * Shows a bottom-style dialog with a title and a description, plus a close view that dismisses it.
 * title and desc return the dialog so calls can be chained.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

class DescDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {
    private val conView: View

    init {
        setBottomStyle()
        // Inflate with the dialog's themed context
        conView = LayoutInflater.from(this.context).inflate(R.layout.dialog_bottom_desp, null, false)
        setContentViews(conView)

        conView.findViewById<View>(R.id.close_view).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Runs each time the dialog starts and stretches the window to full width and content height.
     * If there is no window, these calls are skipped.
     */
    override fun onStart() {
        super.onStart()
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }

    fun title(str: String): DescDialog {
        conView.findViewById<TextView>(R.id.title).text = str
        return this
    }

    fun desc(str: String): DescDialog {
        conView.findViewById<TextView>(R.id.desp_text).text = str
        return this
    }

    /**
     * This overload keeps styling spans in the description text.
     */
    fun desc(str: Spanned): DescDialog {
        conView.findViewById<TextView>(R.id.desp_text).text = str
        return this
    }
}
