/*
 * Shows a fixed-width contact dialog whose confirm button logs an analytics event and then opens
 * the phone dialer with the number passed to setContent. setContent must run before confirm is
 * tapped, because the click handler reads tell only at that moment.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R

class CustomerServiceDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, theme) {

    private val tvContent: TextView
    private var tell = ""

    init {
        val view = inflater.inflate(R.layout.dialog_contact_service, null, false)
        // Converts 320 dp to pixels, so a screen with density 3.0 gets 960 px.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, context.resources.displayMetrics).toInt()
        conLay = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentViews(view)
        tvContent = view.findViewById(R.id.tv_content)
        view.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // ACTION_DIAL only fills in the number in the dialer, and the user still places the
            // call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${tell}"))
            Analytics.EventLogger.logEvent("call_dialog", mapOf("call_name" to "酒店电话"))
            mContext.startActivity(intent)
            dismiss()
        }
    }

    fun setContent(content: String?, tel: String) {
        tell = tel
        tvContent.text = content
    }
}
