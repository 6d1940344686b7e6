/*
 * Simple tip dialog, 320dp wide, with a title, a body text and an OK button that dismisses it. The
 * views are found in init and exposed as fields. Callers set the text afterwards through setTitles
 * and setContent.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

class RegisterTipDialog
constructor(context: Context?, themeResId: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, themeResId) {

    val tv_title: TextView
    val tv_content_type1: TextView
    val btn_ok: TextView

    init {
        val view = inflater.inflate(R.layout.dialog_register_tip, null, false)
        // The dp value is converted with the base dialog's metrics, so the width in pixels follows
        // the screen density. The height wraps the content.
        val w =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, metrics).toInt()
        conLay = ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentViews(view)

        tv_title = view.findViewById<TextView>(R.id.tv_title)
        tv_content_type1 = view.findViewById<TextView>(R.id.tv_content)
        btn_ok = view.findViewById<TextView>(R.id.btn_ok)
        btn_ok.setOnClickListener {
            dismiss()
        }
    }

    fun setTitles(title: CharSequence){
        tv_title.setText(title)
    }

    // Accepts a nullable String and passes it to the TextView as it is.
    fun setContent(content: String?){
        tv_content_type1.setText(content)
    }
}
