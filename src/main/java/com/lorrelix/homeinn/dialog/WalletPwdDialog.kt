/*
 * Shows a bottom password pad that collects a six-digit wallet password one key at a time. Ten
 * digit keys and a delete key share one listener type that edits the shared `pwd` string, and
 * `setPwd` then redraws the indicator row to match its length. When the sixth digit arrives, the
 * digits go to `lis` and the pad resets for another attempt. The close control clears the input
 * and tip and dismisses. The other two controls open `WalletPayDescDialog` and
 * `WalletPasswordRecoveryActivity`. Callers can use the public `showTip` to show a message, which
 * the next key press clears.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WalletPasswordRecoveryActivity

/**
 * `lis` defaults to a no-op, so without a callback six digits just clear the pad again.
 */
class WalletPwdDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, val lis: (String) -> Unit = {}) : HomeInnViewDialog(context, theme) {

    private val contentView: View

    // Built once with the dialog and reused each time `btn_right` is tapped.
    private val payDescDialog = WalletPayDescDialog(context)

    // Holds the digits typed so far. Its length stays between 0 and 6 because the pad resets as
    // soon as it reaches 6.
    private var pwd = ""

    init {
        // "#00000000" is a fully transparent ARGB color.
        setBottomStyle("#00000000")
        contentView = inflater.inflate(R.layout.dialog_wallet_pwd,null, false)
        setContentViews(contentView)

        initView()
    }

    private fun initView() {
        contentView.findViewById<View>(R.id.pwd_0).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_1).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_2).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_3).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_4).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_5).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_6).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_7).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_8).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_9).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_del).setOnClickListener(PwdInputClick())
        // With `pwd` empty, this hides every indicator before the dialog first appears.
        setPwd(pwd.length)
        // Clears the typed digits and the tip before dismissing, so reopening the same instance
        // starts empty.
        contentView.findViewById<View>(R.id.top_knife).setOnClickListener {
            pwd = ""
            setPwd(pwd.length)
            showTip("")
            dismiss()
        }
        contentView.findViewById<View>(R.id.btn_right).setOnClickListener {
            payDescDialog.show()
        }
        contentView.findViewById<View>(R.id.pwd_forget_text).setOnClickListener {
            context.startActivity(Intent(context, WalletPasswordRecoveryActivity::class.java))
        }
    }

    // A new instance is attached to each key. It holds no state of its own and edits the dialog's
    // `pwd`.
    private inner class PwdInputClick : View.OnClickListener {

        override fun onClick(v: View?) {
            // Any earlier tip, such as a wrong-password message, is cleared on every key press.
            showTip("")
            // A null view maps to -1, which matches no branch, so only the redraw below runs.
            when (v?.id ?: -1) {
                R.id.pwd_0 -> {
                    pwd += "0"
                }
                R.id.pwd_1 -> {
                    pwd += "1"
                }
                R.id.pwd_2 -> {
                    pwd += "2"
                }
                R.id.pwd_3 -> {
                    pwd += "3"
                }
                R.id.pwd_4 -> {
                    pwd += "4"
                }
                R.id.pwd_5 -> {
                    pwd += "5"
                }
                R.id.pwd_6 -> {
                    pwd += "6"
                }
                R.id.pwd_7 -> {
                    pwd += "7"
                }
                R.id.pwd_8 -> {
                    pwd += "8"
                }
                R.id.pwd_9 -> {
                    pwd += "9"
                }
                R.id.pwd_del -> {
                    if (pwd.isNotEmpty()) {
                        // Drops the last digit, so "123" becomes "12". Delete on an empty input
                        // does nothing.
                        pwd = pwd.subSequence(0, pwd.lastIndex).toString()
                    }
                }
            }
            setPwd(pwd.length)
            // Typing "12345" and then "6" passes "123456" to `lis`, then empties `pwd` and hides
            // all indicators. A tip set inside `lis` stays visible until the next key press.
            if (pwd.length == 6) {
                lis.invoke(pwd)
                pwd = ""
                setPwd(pwd.length)
            }
        }
    }

    // Shows the first `size` children of the indicator row and makes the rest INVISIBLE, which
    // keeps their space in the layout. With six children and size 3, children 0–2 show and 3–5 are
    // hidden.
    private fun setPwd(size: Int) {
        val layout = contentView.findViewById<View>(R.id.pwd_shower_container) as LinearLayout
        for (i in 0 until layout.childCount) {
            if (i < size) {
                layout.getChildAt(i).visibility = View.VISIBLE
            } else {
                layout.getChildAt(i).visibility = View.INVISIBLE
            }
        }
    }

    // Passing null or "" clears the tip line.
    fun showTip(str: String?) {
        (contentView.findViewById<View>(R.id.pwd_tip_text) as TextView).text = str
    }
}
