/*
 * Shows a bottom-anchored chooser with two entries. Each entry logs an analytics event, opens
 * WebViewActivity on a server page built from ApiFactory.baseUrl() and then closes the dialog. The
 * cancel button only closes it.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BottomDialog

class ScoreDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BottomDialog(context, theme) {

    init {

        setBottomStyle()
        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_score_sel, null, false)
        // Tapping outside the sheet dismisses it, with the same effect as the cancel button.
        setCanceledOnTouchOutside(true)
        setContentViews(view)
        view.findViewById<View>(R.id.film_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "danche_film")

            val intent = Intent(context, WebViewActivity::class.java)
            // The auth_code value stays as the %1$s format placeholder and this class never fills
            // it. need_token is set to true alongside it.
            val url = ApiFactory.baseUrl() + "rujia?auth_code=%1\$s&client_info=android"
            intent.putExtra("web_title", context.getString(R.string.label_film))
            intent.putExtra("url_data", url)
            intent.putExtra("need_token", true)
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.match_layout).setOnClickListener {

            MobclickAgent.onEvent(context, "danche_match")

            val intent = Intent(context, WebViewActivity::class.java)
            // This follows the same flow as the film entry and differs only in the path segment,
            // the title string and the analytics event name.
            val url = ApiFactory.baseUrl() + "rujia/yanchu?auth_code=%1\$s&client_info=android"
            intent.putExtra("web_title", context.getString(R.string.label_match))
            intent.putExtra("url_data", url)
            intent.putExtra("need_token", true)
            context.startActivity(intent)
            dismiss()
        }

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }
}
