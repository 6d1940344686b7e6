/*
 * Shows a short message in a dialog that closes itself after a delay. Each show overload sets the
 * text, queues a delayed CLOSE message on the handler, stores the dismiss callback and then calls
 * show(), which displays only while the Activity is not finishing. When CLOSE arrives, the handler
 * dismisses the dialog if it is still showing. The dismiss listener then runs the stored callback
 * and drops any pending CLOSE.
 */
package com.lorrelix.homeinn.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.widget.TextView
import com.lorrelix.homeinn.R

class HomeInnToastDialog(context: Context) : Dialog(context, R.style.AppDialog) {

    companion object {
        /**
         * The `what` code that handleMessage matches and that the dismiss listener removes.
         */
        private const val CLOSE = 65536 * 3
        /**
         * Default delay in milliseconds before the dialog closes itself.
         */
        private const val DEFAULT_TIME = 3000
    }

    private var mContext: Context = context
    private var lis: () -> Unit = {}

    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == CLOSE) {
                if (isShowing) {
                    dismiss()
                }
            }

        }
    }

    init {
        setContentView(R.layout.dialog_toast)
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        // Runs on every dismissal, timed or by touching outside. Removing CLOSE keeps a leftover
        // message from closing a later showing early.
        setOnDismissListener {
            lis()
            handler.removeMessages(CLOSE)
        }
    }


    fun show(message: CharSequence?, time: Int = DEFAULT_TIME, dismissListener: () -> Unit = {}) {
        findViewById<TextView>(R.id.toast_content).text = message
        handler.sendEmptyMessageDelayed(CLOSE, time.toLong())
        // Each call replaces the previous callback, so only the most recent listener runs.
        this.lis = dismissListener
        show()
    }

    fun show(resId: Int, time: Int = DEFAULT_TIME, dismissListener: () -> Unit = {}) {
        findViewById<TextView>(R.id.toast_content).setText(resId)
        handler.sendEmptyMessageDelayed(CLOSE, time.toLong())
        this.lis = dismissListener
        show()
    }

    fun showRes(resId: Int) = show(resId)

    fun showText(message: CharSequence?) = show(message)

    fun showMessage(resId: Int) = show(resId)

    fun showMessage(message: CharSequence?) = show(message)

    override fun show() {
        if (!(mContext as Activity).isFinishing) {
            super.show()
        }
    }
}
