/*
 * Bottom sheet listing four identity document types. Tapping one reports a fixed code and its
 * Chinese label through onChanged, then closes the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import com.lorrelix.homeinn.R

/**
 *  证件类型选择
 */
class CredentialsTypeSelDialog(
        context: Context,
        theme: Int = R.style.AppDialog_White_Bottom,
        onChanged: (String, String) -> Unit) : HomeInnViewDialog(context, theme) {

    init {
        setBottomStyle()

        // Listeners are attached to the inflated root before it is set as content, so the lookups
        // go through that view.
        val root = inflater.inflate(R.layout.dialog_credentials_type_sel, null, false).apply {
            findViewById<View>(R.id.txt_credentials_type_id_card).setOnClickListener {
                // The first argument is a stable code and the second is the text to display, for
                // example ID_CARD with 身份证.
                onChanged("ID_CARD", "身份证")
                dismiss()
            }

            findViewById<View>(R.id.txt_credentials_type_huzhao).setOnClickListener {
                onChanged("HUZHAO", "护照")
                dismiss()
            }

            findViewById<View>(R.id.txt_credentials_type_gangao).setOnClickListener {
                onChanged("GANGAO", "港澳通行证")
                dismiss()
            }

            findViewById<View>(R.id.txt_credentials_type_taibao).setOnClickListener {
                onChanged("TAIBAO", "台湾通行证")
                dismiss()
            }
        }
        setContentViews(root)
    }
}
