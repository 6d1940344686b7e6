/*
 * Shows a fixed-layout result message whose acknowledge view calls the supplied callback. The
 * dialog does not dismiss itself, so the callback has to close it. title() replaces the message
 * text and returns the dialog for chaining.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class WalletPasswordResultDialog(context: Context, theme: Int = R.style.AppDialog_Trans,
                                 click: () -> Unit) : HomeInnViewDialog(context, theme) {

    private lateinit var conView: View

    init {
        conView = LayoutInflater.from(this.context).inflate(R.layout.dialog_pay_wallet_reset_password_result, null, false)
        setContentViews(conView)

        conView.findViewById<View>(R.id.txt_know).setOnClickListener {
            click()
        }
    }

    fun title(str: String): WalletPasswordResultDialog {
        (conView.findViewById<View>(R.id.wallet_has_set_pwd) as TextView).text = str
        return this
    }


}
