/*
 * Shows a web page in a WebView, requested with a signature for the logged-in member. onCreate
 * configures the WebView with JavaScript and pop-up windows allowed and builds a login prompt
 * dialog. onResume runs after onCreate and on each return to the screen. It either shows that
 * prompt when ActRepository has no user token, or signs the member's phone number with a fresh
 * timestamp and loads the page. onDestroy releases the WebView and dismisses the dialog.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.util.ActRepository
import com.lorrelix.homeinn.util.CardUtils

class QuickWifiActivity : Activity() {

    private lateinit var webView: WebView
    /**
     * Built in onCreate and shown from onResume when no token is stored.
     */
    private var loginDialog: HomeInnAlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi)
        webView = findViewById(R.id.web_view) as WebView
        val webSettings = webView.settings
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.javaScriptEnabled = true
        webSettings.supportMultipleWindows()
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.requestFocusFromTouch()
        webView.requestFocus()

        webView.webViewClient = QuickWifiWebViewClient(this)
        webView.webChromeClient = QuickWifiChromeClient(this)
        val backBtn = findViewById(R.id.back_btn) as ImageButton
        backBtn.setOnClickListener(QuickWifiBackListener(this))

        loginDialog = HomeInnAlertDialog(this)
                .setContent(R.string.label_unlogin_alert)
                .cancelOutside(true)
                .setSecondButton(R.string.label_yes, QuickWifiConfirmListener(this))
                .setFirstButton(R.string.label_cancel, QuickWifiCancelListener(this))
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)

        val token = ActRepository.getUserToken()
        if(token==null){
            loginDialog!!.show()
        }else{
            val memberInfo = ActRepository.getActInfo()!!
            // The same millisecond string goes into the signed input and into the query, so both
            // carry one value.
            val timestamp = System.currentTimeMillis().toString()
            // the phone number and timestamp are signed together
            val sign = CardUtils.sign(this, memberInfo?.phone + timestamp)
            // Positional %1$s to %3$s place the signature, phone and timestamp; the dollar signs
            // are escaped so Kotlin does not treat them as string templates.
            val url = String.format("https://wifi-portal.example/wx/p.php?sign=%1\$s&phoneNum=%2\$s&timestamp=%3\$s",
                    sign, memberInfo?.phone,timestamp)
            webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
        if (loginDialog != null) {
            loginDialog!!.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
