/*
 * Builds a bottom-styled dialog whose content is the inflated ticket date choice layout, set once
 * during construction.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.ScenicProductTicket

/**
 * 门票日期选择弹窗
 */
class TicketDateChoiceDialog(context: Context, themeResId: Int = R.style.AppDialog_Trans): BaseDialog(context,themeResId){

    private var showView = inflater.inflate(R.layout.dialog_product_ticket_data_choice,null,false)

    init {
        // setBottomStyle runs before setContentViews, the same order ServiceDetailDialog uses.
        setBottomStyle()

        setContentViews(showView)

    }

    fun setData(info:ScenicProductTicket){

    }

    fun setMonths(month_set:Set<String>){

    }




}
