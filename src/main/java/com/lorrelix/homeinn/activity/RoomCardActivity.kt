/*
 * Shows either a web page for the room card or a form to complete user details. Which one appears
 * is decided in onResume from ActRepository.getActInfo(). Each resume hides the WebView and the
 * completion layout and then reveals exactly one view. With info and a valid non-empty ctf code,
 * the page is loaded with the formatted code. With info but no usable code, the completion layout
 * shows the user's name. Without info, the page is loaded with a formatted empty code. onCreate
 * configures the WebView, turning on JavaScript and installing the client objects, and onDestroy
 * destroys it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ActInfo
import com.lorrelix.homeinn.util.ActRepository
import com.lorrelix.homeinn.util.CardUtils

/**
 * 房卡页面/完善信息绑定房卡页面
 */
class RoomCardActivity : Activity() {

    /**
     * This view is set up in onCreate, loaded in onResume and destroyed in onDestroy.
     */
    private lateinit var webView: WebView
    lateinit var progressDialog: HomeInnProgressDialog
    lateinit var toast: HomeInnToastDialog
    private lateinit var userApi: UserAPIService
    /**
     * This is re-read from ActRepository on every resume, so returning to the screen reflects the
     * current stored info.
     */
    private var roomInfo: ActInfo? = null
    private var cardCode: String? = null
    private val roomCallback = RoomCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_card)

        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        userApi = ApiFactory.create(UserAPIService::class.java)

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener(BackClickListener(this))

        webView = findViewById(R.id.room_web) as WebView
        val settings = webView.settings
        settings.setPluginState(WebSettings.PluginState.ON)//设置是否支持插件，包括flash
        settings.setJavaScriptEnabled(true)
        settings.supportMultipleWindows()
        settings.setJavaScriptCanOpenWindowsAutomatically(true)  // 设置JavaScript可以自动打开窗口
        webView.requestFocusFromTouch()
        // The WebView asks for focus so fields in the loaded page can take input.
        webView.requestFocus()

        webView.setWebViewClient(RoomWebViewClient(this))
        webView.setWebChromeClient(RoomWebChromeClient(this))
        findViewById<Button>(R.id.complete_done_btn).setOnClickListener(DoneClickListener(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)

        // Both views are hidden before branching, so whatever a previous resume showed is cleared
        // and only the chosen branch makes a view visible.
        findViewById<WebView>(R.id.room_web).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.complete_layout).setVisibility(View.GONE)

        roomInfo = ActRepository.getActInfo()
        // The length check runs before CardUtils.isValid. An empty code therefore short-circuits
        // to the second branch without being validated.
        if (roomInfo != null && roomInfo!!.getCtf_code().length > 0 && CardUtils.isValid(roomInfo!!.getCtf_code())) {
            findViewById<TextView>(R.id.top_title).text = getString(R.string.title_room_card)
            findViewById<WebView>(R.id.room_web).setVisibility(View.VISIBLE)
            // urlFormat has one positional slot, %1$s. The value CardUtils.formatCode returns for
            // the code becomes the Param1 query value.
            val url = String.format(urlFormat, CardUtils.formatCode(roomInfo!!.getCtf_code()))
            webView.loadUrl(url)
            findViewById<LinearLayout>(R.id.complete_layout).setVisibility(View.GONE)

        } else if (roomInfo != null) {
            val completeName = findViewById<TextView>(R.id.complete_user_name)
            completeName.text = roomInfo!!.getName()
            findViewById<TextView>(R.id.top_title).text = getString(R.string.room_complete_title_text)
            findViewById<LinearLayout>(R.id.complete_layout).setVisibility(View.VISIBLE)

        } else {
            // No title is set in this branch, so the title keeps whatever text it already had.
            findViewById<WebView>(R.id.room_web).setVisibility(View.VISIBLE)
            // The same URL is built with formatCode("") as its parameter.
            val url = String.format(urlFormat, CardUtils.formatCode(""))
            webView.loadUrl(url)
            findViewById<LinearLayout>(R.id.complete_layout).setVisibility(View.GONE)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        /**
         * Both URL-loading branches of onResume fill this format string with a single argument.
         */
        private var urlFormat = "https://weixin.yitel.com/open_door.aspx?Param1=%1\$s"
    }
}
