/*
 * Dialog whose width is the screen width minus 56 dp. Its single button dismisses it.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

/*
 *钟点房说明
 */
class HourClickDialog(context: Context) : HomeInnViewDialog(context) {
    init {
        val conView = inflater.inflate(R.layout.dialog_hour_click, null, false)
        val dm = context.resources.displayMetrics
        val right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56F, dm)
        val screenWidth = dm.widthPixels
        // On a 1080 px screen at a density of 3, 56 dp is 168 px, giving a width of 912 px.
        val width = screenWidth - right.toInt()

        // Set before setContentViews so the computed width is applied.
        conLay = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentViews(conView)
        conView.findViewById<TextView>(R.id.txt_understand).setOnClickListener {
            dismiss()
        }
    }
}
