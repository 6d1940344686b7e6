// Stand-in for the captcha library's CaptchaDialog: an input dialog for an image code; confirm hands the typed code
// to the callback, setLoading(true) shows a progress bar and blocks confirm.
package com.captcha.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

class CaptchaDialog(context: Context, theme: Int, private val onConfirm: (String) -> Unit) : Dialog(context, theme) {
    private val input = EditText(context)
    private val progress = ProgressBar(context)
    private val confirm = Button(context)

    init {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        progress.visibility = View.GONE
        confirm.text = context.getString(android.R.string.ok)
        confirm.setOnClickListener { onConfirm(getInputCode()) }
        root.addView(input)
        root.addView(progress)
        root.addView(confirm)
        setContentView(root)
    }

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        confirm.isEnabled = !loading
    }

    fun getInputCode(): String = input.text.toString().trim()
}
