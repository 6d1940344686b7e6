/*
 * Shows a bottom-sheet contact menu: a fixed group phone row, an intelligent customer-service row
 * that needs a login token, and optional hotel-phone and online-chat rows that only setHotelTell
 * reveals. The init block inflates one view, wires the fixed rows, and styles the window.
 * setHotelTell then fills and shows the optional rows on that same view, so it must run after
 * construction and before the dialog is displayed. Every row logs an analytics event, starts an
 * activity and then dismisses the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ChatUrl
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.WebViewActivity

class TellDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {

    /**
     * Inflated without a parent and kept as a field, because init and setHotelTell both look up
     * child rows in this same view.
     */
    private val view = inflater.inflate(R.layout.dialog_tell, null, false)

    init {

        setBottomStyle()

        setContentViews(view)

        view.findViewById<View>(R.id.homeinn_tell_layout).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number already filled in but does not place
            // the call, so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + mContext.getString(R.string.label_homeinn_tell)))
            Analytics.EventLogger.logEvent("call_dialog", mapOf("call_name" to "集团电话"))
            mContext.startActivity(intent)
            dismiss()
        }

        window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.layout_member_price_bg))

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.homeinn_customer_layout).setOnClickListener {

            Analytics.EventLogger.logEvent("user_option", mapOf("option_name" to "智能客服"))
            // When there is no token, checkUserToken has already launched the login screen, and
            // the dialog stays open so the user can tap again after logging in.
            if (checkUserToken()) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("web_title", context.getString(R.string.label_user_server))
                intent.putExtra("need_token", true)
                // The URL holds a %1$s slot for auth_code, and need_token is sent as true
                // alongside it.
                intent.putExtra("url_data", "https://app.hotel.example/static/redirect/zhineng_kefu?auth_code=%1\$s")
                context.startActivity(intent)
                dismiss()
            }
        }
    }

    /**
     * A blank token, whether empty or whitespace only, counts as logged out. Because of the login
     * redirect, a false result means navigation has already started.
     */
    private fun checkUserToken(): Boolean {
        val dm = DataManager(mContext)
        if (dm.getToken().isBlank()) {
            context.startActivity(Intent(context, LoginActivity::class.java))
            return false
        }
        return true
    }

    fun setHotelTell(tell: String?, chatUrl: ChatUrl?): TellDialog {

        // A null or empty number leaves the hotel row and its divider as the layout defines them,
        // with no click listener attached.
        if (!tell.isNullOrEmpty()) {
            val textView = view.findViewById<TextView>(R.id.hotel_tell_text)
            textView.text = tell

            view.findViewById<View>(R.id.hotel_phone_split).visibility = View.VISIBLE

            val layout = view.findViewById<View>(R.id.hotel_tell_layout)
            layout.visibility = View.VISIBLE

            // The lambda captures this call's tell, so calling setHotelTell again replaces the
            // listener with the new number.
            view.findViewById<View>(R.id.hotel_tell_layout).setOnClickListener {

                val intent = Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:$tell"))
                Analytics.EventLogger.logEvent("call_dialog", mapOf("call_name" to "酒店电话"))
                mContext.startActivity(intent)
                dismiss()
            }
        }


        // All three fields must be non-empty. A null chatUrl fails the check because each safe
        // call gives null and isNullOrEmpty returns true for it.
        if (!chatUrl?.name.isNullOrEmpty() && !chatUrl?.redirect_type.isNullOrEmpty() && !chatUrl?.url.isNullOrEmpty()) {
            val onlineLayout = view.findViewById<View>(R.id.online_tell_layout)
            onlineLayout.visibility = View.VISIBLE

            view.findViewById<View>(R.id.online_tell_split).visibility = View.VISIBLE

            view.findViewById<View>(R.id.online_tell_layout).setOnClickListener {
                val intent = Intent(mContext, WebViewActivity::class.java)
                intent.putExtra("web_title", chatUrl?.name?:"")
                // Only an exact "oauth2" asks for a token. For example, "OAuth2" or "oauth" gives
                // false.
                intent.putExtra("need_token", chatUrl?.redirect_type == "oauth2")
                intent.putExtra("show_more", false)
                intent.putExtra("url_data", chatUrl?.url?: "")
                Analytics.EventLogger.logEvent("call_dialog", mapOf("call_name" to "在线客服"))
                mContext.startActivity(intent)
                dismiss()
            }
        }
        // Returns the same dialog so a call can be chained straight after construction.
        return this
    }
}
