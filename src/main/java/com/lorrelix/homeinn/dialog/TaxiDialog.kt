/*
 * Shows a bottom sheet of ride options, where each tap logs an analytics event, opens
 * WebViewActivity with a title and URL, and dismisses the dialog. Three options open fixed URLs.
 * The fourth builds its URL at tap time from an optional pickup location and hotel order, which
 * callers supply through setLocation and setOrder. Those fields are read only inside the click
 * handler, so the setters can be called at any point before the user taps.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TaxiOrder
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.location.Location
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BottomDialog

class TaxiDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, val type: String = "service") : BottomDialog(context, theme) {

    private var view: View
    /**
     * Pickup position. When it is null, the URL leaves out every from-parameter.
     */
    private var info: Location? = null
    /**
     * Destination hotel order. When it is null, the URL leaves out every to-parameter.
     */
    private var order: TaxiOrder? = null

    init {

        setBottomStyle()
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_taxi_sel, null, false)
        setContentViews(view)

        view.findViewById<View>(R.id.critp_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "taxi_cript")

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("web_title", context.getString(R.string.title_critp))
            intent.putExtra("url_data", "http://m.ctrip.com/html5/car/daijia/?allianceid=280196&sid=727211&popup=close&autoawaken=close")
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.shouqi_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "taxi_shouqi")

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("web_title", context.getString(R.string.label_shouqi))
            intent.putExtra("url_data", "http://m.01zhuanche.com/touch/h5Home/rujia/n_jishi")
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.bus_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "taxi_bus")

            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("web_title", context.getString(R.string.label_bus))
            intent.putExtra("url_data", "https://idea.homeinns.com/static/rujia_bus")
            context.startActivity(intent)
            dismiss()
        }

        AppUtils.prepare()
        // The promo text is hidden in every case, whatever the type or any other state.
        view.findViewById<View>(R.id.critp_promo_text).visibility = View.GONE

        view.findViewById<View>(R.id.didi_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "taxi_dd")

            val intent = Intent(context, WebViewActivity::class.java)
            val url: String
            // There are four cases, chosen by which of location and order are present. With both,
            // the URL gets from and to parameters. With only the location, it gets only from
            // parameters. With only the order, it gets only to parameters. With neither, it
            // carries just the channel, the map type and the timestamp.
            if (info != null && order != null) {
                // The location is passed through AppUtils.convert and its lat, lng and city are
                // used, which matches maptype=baidu. The order coordinates are appended as stored.
                val locationBaidu = AppUtils.convert(info!!)
                // Addresses and shop names go through Uri.encode so that spaces or non-ASCII text
                // are escaped in the query. The numeric fields are concatenated raw.
                url = "https://common.diditaxi.com.cn/general/webEntry?channel=73733&fromlat=" + locationBaidu.lat + "&fromlng=" + locationBaidu.lng +
                        "&fromaddr=" + Uri.encode(info!!.address) + "&city=" + Uri.encode(locationBaidu.city) + "&tolat=" + order!!.lat + "&tolng=" + order!!.lng +
                        "&toaddr=" + Uri.encode(order!!.address) + "&toshop=" + Uri.encode(order!!.hotel_name) +
                        "&maptype=baidu&d=" + System.currentTimeMillis()
            } else if (info != null) {
                val locationBaidu = AppUtils.convert(info!!)
                url = "https://common.diditaxi.com.cn/general/webEntry?channel=73733&fromlat=" + locationBaidu.lat + "&fromlng=" + locationBaidu.lng + "&fromaddr=" + Uri.encode(locationBaidu.address) + "&maptype=baidu&d=" + System.currentTimeMillis() + "&city=" + Uri.encode(locationBaidu.city)
            } else if (order != null) {
                url = "https://common.diditaxi.com.cn/general/webEntry?channel=73733&tolat=" + order!!.lat + "&tolng=" + order!!.lng +
                        "&toaddr=" + Uri.encode(order!!.address) + "&toshop=" + Uri.encode(order!!.hotel_name) + "&maptype=baidu&d=" + System.currentTimeMillis()
            } else {
                // Every branch appends d with the current time in milliseconds, so two taps
                // produce different URLs.
                url = "https://common.diditaxi.com.cn/general/webEntry?channel=73733&maptype=baidu&d=" + System.currentTimeMillis()
            }

            intent.putExtra("web_title", context.getString(R.string.title_didi))
            intent.putExtra("url_data", url)
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }

    /**
     * Passing null clears a previously set location.
     */
    fun setLocation(info: Location?) {
        this.info = info
    }

    fun setOrder(order: TaxiOrder?) {
        this.order = order
    }
}
