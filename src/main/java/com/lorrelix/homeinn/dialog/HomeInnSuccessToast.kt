/*
 * Shows a success dialog that closes itself after a delay, or sooner on back press or an outside
 * touch. show(time, listener) shows the dialog, posts a delayed CLOSE message to the handler and
 * stores the listener. Every dismissal, whether by timer or by the user, notifies the listener and
 * clears any pending CLOSE.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Message
import com.lorrelix.homeinn.R

class HomeInnSuccessToast(context: Context) : Dialog(context, R.style.AppDialog_Trans) {

    companion object {

        internal var CLOSE = 0x30000

    }

    private var mContext: Context? = null

    internal var onCloseListener: OnCloseListener? = null

    init {
        mContext = context
        setContentView(R.layout.dialog_success)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnDismissListener {
            // Clearing CLOSE here keeps a timer from an earlier show from closing a later one.
            onCloseListener?.onClose()
            handler.removeMessages(CLOSE)
        }
    }


    fun show(time: Int, listener: OnCloseListener) {
        show()
        // For example, show(2000, l) delivers CLOSE about 2000 ms later, and the handler then
        // dismisses the dialog if it is still showing.
        handler.sendEmptyMessageDelayed(CLOSE, time.toLong())
        onCloseListener = listener
    }

    override fun show() {
        // The context must be an Activity, or this cast throws ClassCastException.
        if (!(mContext as Activity).isDestroyed) {
            super.show()
        }
    }

    /**
     * Handler() with no Looper binds to the Looper of the constructing thread, so the dialog must
     * be created on a thread that has one.
     */
    internal val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == CLOSE) {
                if (isShowing) {
                    dismiss()
                }
            }
        }
    }

    interface OnCloseListener {
        fun onClose()
    }

}
