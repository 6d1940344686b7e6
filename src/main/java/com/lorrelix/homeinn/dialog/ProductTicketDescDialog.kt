/*
 * Bottom-anchored dialog that shows a ticket product's name and a single block of visit details
 * built from a Product. setData must be called after construction, because the title and
 * description views stay empty until then.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Product

class ProductTicketDescDialog(context: Context, themeResId: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, themeResId) {
    private val showView: View

    init {
        this.showView = inflater.inflate(R.layout.dialog_scenic_product_ticket_desc, null, false)
        setBottomStyle()
        setContentViews(showView)
    }

    /**
     * findViewById works here because init has already set the content view. Calling setData again
     * rebuilds and replaces the whole text.
     */
    fun setData(info: Product) {
        (findViewById<TextView>(R.id.txt_ticket_title)).text = info.name
        findViewById<View>(R.id.img_ticket_close).setOnClickListener { dismiss() }
        // The entry time falls back to limit_time when enter_limit is blank. For example, an empty
        // enter_limit with limit_time "A" shows "A" under both the entry-time and validity labels.
        val enterTime = if (!info.notice.enter_limit.isBlank()) info.notice.enter_limit else info.notice.limit_time
        val remarkTxt = if (!info.important_point.isBlank()) info.important_point else info.important_notice
        // One labelled string is assembled by concatenation, so the line breaks inside these
        // literals are the only layout.
        val touristDesc = "费用包含: \n" + info.cost_include +
                " \n\n\n入园须知: \n\n入园时间: " + enterTime +
                " \n入园地点: " + info.visit_address +
                " \n\n取票地点: " + info.notice.get_ticket_place +
                " \n\n入园方式: " + info.notice.ways +
                " \n\n\n有效期: " + info.notice.limit_time +
                " \n\n注意事项: \n" + remarkTxt +
                " \n\n退票规则: " + info.refund_rule_notice
        (findViewById<TextView>(R.id.txt_ticket_desc)).setText(touristDesc)
    }
}
