/*
 * A bottom-styled dialog that shows one ticket's details. init inflates the layout into conView,
 * installs it as the content and makes the close button dismiss the dialog. Callers then call
 * setDisneyInfo, which reads the text views from that same conView.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.TicketInfo
import com.lorrelix.homeinn.util.AppUtils
import org.jetbrains.anko.find

class DisneyInfoDialog constructor(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {

    private var conView:View

    init {
        setBottomStyle()
        conView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disney_info,null,false)
        setContentViews(conView)
        conView.find<View>(R.id.close_button).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                // The click is passed to the GrowingIO agent before the dialog closes.
                VdsAgent.onClick(this, view)
                dismiss()
            }
        })
    }


    /**
     * Returns this, so a caller can chain the call, for example with show().
     */
    fun setDisneyInfo(info:TicketInfo):DisneyInfoDialog{
        conView.find<TextView>(R.id.disney_type_text).text = getInfoType(info)
        conView.find<TextView>(R.id.disney_ticket_text).text = info.tickets_type
        conView.find<TextView>(R.id.disney_date_text).text = info.enter_date
        conView.find<TextView>(R.id.disney_user_text).text = getInfoUser(info)
        conView.find<TextView>(R.id.disney_header_text).text = info.title
        conView.find<TextView>(R.id.disney_address_text).text = info.addr
        return this
    }

    // name followed by the partly masked id
    private fun getInfoUser(info: TicketInfo):String{
        // The name and the masked id are joined by one space.
        return info.name+" "+AppUtils.mask(3,15,info.id)
    }

    private fun getInfoType(info: TicketInfo):String{
        // A null or empty day_type gives the single-ticket label. Of the other values, only "2"
        // gives the couple label, so "1" also falls through to single. Every branch appends the
        // same counts suffix.
        if(info.day_type.isNullOrEmpty() ) return mContext.getString(R.string.label_single_ticket) + " 共${info.counts}张"
        if(info.day_type=="2"){
            return mContext.getString(R.string.label_couple_ticket) + " 共${info.counts}张"
        }else{
            return mContext.getString(R.string.label_single_ticket) + " 共${info.counts}张"
        }

    }
}
