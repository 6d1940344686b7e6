/*
 * Dialog whose inflated layout offers a close button and a second button that runs the caller's
 * clickAll callback before dismissing. Its width is fixed at 320 dp and its height wraps the
 * content.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.R

/*
 *地图找酒店，没有数据的提示 dialog
 */
class HotelMapNoDataDialog(context: Context, clickAll: () -> Unit) : HomeInnViewDialog(context) {

    private val conView: View = LayoutInflater.from(this.context).inflate(R.layout.dialog_hotel_map_no_data, null, false)

    init {
        val dm = context.resources.displayMetrics
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320F, dm)
        // conLay must be set before setContentViews to take effect. At a density of 3, 320 dp
        // becomes 960 px.
        conLay = ViewGroup.LayoutParams(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentViews(conView)
        conView.findViewById<View>(R.id.img_close).setOnClickListener {
            dismiss()
        }

        conView.findViewById<View>(R.id.txt_find_all_hotel).setOnClickListener {
            clickAll()
            dismiss()
        }
    }
}
