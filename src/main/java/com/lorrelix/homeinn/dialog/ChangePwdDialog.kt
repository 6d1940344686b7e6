/*
 * Shows a fixed-width change-password dialog that cannot be cancelled, whose confirm button calls
 * the supplied done callback.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

/**
 * 修改密码弹出框
 */
class ChangePwdDialog(
        context: Context,
        theme: Int = R.style.AppDialog_Trans,
        done: () -> Unit = {}) : HomeInnViewDialog(context, theme) {

    init {
        // The back key and outside touches cannot close it, and nothing in this class dismisses it
        // either.
        setCancelable(false)
        setCanceledOnTouchOutside(false)


        val rootView = inflater.inflate(R.layout.dialog_change_pwd, null, false)
        // 320 dp is converted to pixels using the screen density, so a density of 2.0 gives 640
        // px. The height follows the content.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, context.resources.displayMetrics).toInt()
        conLay = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentViews(rootView)

        rootView.findViewById<TextView>(R.id.btn_confirm).setOnClickListener { done() }
    }
}
