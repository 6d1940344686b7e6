/*
 * A non-cancelable notice dialog has one confirm button that runs `check` and then closes.
 * Chainable setters fill in the title, description and button label.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class BlackListDialog(context: Context?, theme: Int = R.style.AppDialog, check: () -> Unit = {}) : HomeInnViewDialog(context, theme) {

    private val view: View
    init {
        view = inflater.inflate(R.layout.dialog_blacklist, null, false)
        setContentViews(view)
        // A tap outside the dialog does not close it, so the confirm button is the intended way
        // out.
        setCanceledOnTouchOutside(false)
        view.findViewById<View>(R.id.sure_btn).setOnClickListener {
            // `check` runs before `dismiss()`.
            check()
            dismiss()
        }
    }

    fun setTitle(str: String): BlackListDialog {
        view.findViewById<TextView>(R.id.title_txt).text = str
        return this
    }

    fun setDesc(str: String): BlackListDialog {
        view.findViewById<TextView>(R.id.desc_text).text = str
        return this
    }

    // This relabels the same confirm button that triggers `check`.
    fun setButtonText(str: String): BlackListDialog {
        view.findViewById<TextView>(R.id.sure_btn).text = str
        return this
    }
}
