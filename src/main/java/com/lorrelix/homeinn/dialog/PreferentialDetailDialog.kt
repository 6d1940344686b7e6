/*
 * Shows a bottom-styled dialog that explains a per-night discount: one row per PreferentialDetail
 * with its name and amount, followed by a total row. The constructor inflates the layout, wires up
 * closing and sets a fixed title. setDetails can be called again at any time to rebuild the rows.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HourRoomType

class PreferentialDetailDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {

    /**
     * Kept so that setDetails can reach the row container after construction.
     */
    private val view: View

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_preferential_details, null, false)
        this.setContentViews(view)
        // 点击关闭对话框
        view.findViewById<View>(2131296360).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
        view.findViewById<TextView>(R.id.title).text = "每间夜立减优惠说明"
    }


    fun setDetails(items : Array<HourRoomType.RoomRate.PreferentialDetail>?, discountTotal: String = "") {
        val container = view.findViewById<ViewGroup>(R.id.dialog_container)
        // Clearing first keeps repeated calls from stacking old rows.
        container.removeAllViews()
        // A null array adds no item rows, but the total row below is still added.
        items?.forEach {
            val itemView = inflater.inflate(R.layout.item_preferential_detail, container, false)
            itemView.findViewById<TextView>(R.id.txt_preferential_name).text = it.name
            itemView.findViewById<TextView>(R.id.txt_preferential_value).text = it.perferential
            container.addView(itemView)
        }
        // The total row reuses the item layout with the name hidden and the result label shown;
        // for example, two items with discountTotal "120" give three rows, the last reading 优惠价:
        // ¥120.
        val itemView = inflater.inflate(R.layout.item_preferential_detail, container, false)
        itemView.findViewById<TextView>(R.id.txt_preferential_name).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.txt_preferential_result).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.txt_preferential_result).text = "优惠价:"
        itemView.findViewById<TextView>(R.id.txt_preferential_value).text = "¥$discountTotal"
        container.addView(itemView)
    }
}
