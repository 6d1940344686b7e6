/*
 * Builds a fixed-width confirmation dialog from dialog_wee_hour with two buttons, and both buttons
 * close it.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorrelix.homeinn.R

/**
 * 凌晨时段确认对话框，点击确认时执行 clickYes
 */
class WeeHourDialog(context: Context, clickYes: () -> Unit) : HomeInnViewDialog(context) {
    private lateinit var conView: View

    init {
        val metrics = context.resources.displayMetrics
        // 320 dp converted to pixels for this screen, e.g. 640 px at density 2.0; conLay is
        // assigned before setContentViews runs.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, metrics).toInt()
        conLay = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        conView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wee_hour, null, false)
        setContentViews(conView)
        conView.findViewById<View>(R.id.btn_wee_hour_no).setOnClickListener {
            dismiss()
        }

        conView.findViewById<View>(R.id.btn_wee_hour_yes).setOnClickListener {
            // The callback runs before dismiss, so it executes while the dialog is still showing.
            clickYes()
            dismiss()
        }
    }

}
