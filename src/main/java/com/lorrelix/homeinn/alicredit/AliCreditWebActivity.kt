/*
 * Fetches a payment page URL from the order API for the order code and price given in the
 * launching intent, then shows that page in an embedded WebView. While the request runs, the web
 * layout is hidden and a progress status is shown. CreditOrderCallback then either reveals the
 * layout and loads the returned URL, or shows a server or network error status. The WebViewClient
 * sends dial and app-scheme links to other apps, and page scripts can close the screen through the
 * "client" bridge.
 */
package com.lorrelix.homeinn.alicredit

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliCreditWebActivity : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var orderApi: OrderAPIService
    private lateinit var dataManager: DataManager

    private var title: String? = null
    /**
     * Holds the title the header last showed after a page finished loading.
     */
    private var currentTitle: String? = null
    private var firstLoad: Boolean = false
    private var orderCode: String? = null
    /**
     * Defaults to 0 when the intent has no "price" extra, which blocks the request in both
     * onCreate and loadData because they require a positive value.
     */
    private var price = 0
    private lateinit var toast: HomeInnToastDialog

    /**
     * One callback instance serves the request from onCreate and any later one from loadData.
     */
    private val creditCallback = CreditOrderCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ali_web)

        findViewById<ImageView>(R.id.back_btn).setOnClickListener { onBackPressed() }
        val moreBtn = findViewById<ImageView>(R.id.more_btn)
        moreBtn.visibility = View.INVISIBLE
        moreBtn.isEnabled = false

        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)
        // Must exist before the request at the end of onCreate is enqueued; dataManager also
        // supplies the user id sent with it.
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)

        orderCode = intent.getStringExtra("order_code")
        title = intent.getStringExtra("web_title")
        price = intent.getIntExtra("price", 0)

        progressBar = findViewById(R.id.progress_show)
        webView = findViewById(R.id.web_view)
        val webSettings = webView.settings
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.javaScriptEnabled = true
        webSettings.supportMultipleWindows()
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.databaseEnabled = true
        // A private app directory whose path becomes the geolocation database location.
        val appCacheDir = applicationContext.getDir("database", Context.MODE_PRIVATE).path
        webSettings.setGeolocationEnabled(true)
        webSettings.setGeolocationDatabasePath(appCacheDir)
        webSettings.domStorageEnabled = true
        webSettings.savePassword = false
        val UA = webSettings.userAgentString
        // Appends the app marker to the default user agent so the page can recognise the app; when
        // the default is null or empty, the marker alone is used.
        if (UA != null && UA != "") {
            webSettings.userAgentString = UA + ";Homeinns-App-Android-version-8.2.3"
        } else {
            webSettings.userAgentString = "Homeinns-App-Android-version-8.2.3"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Shows the intent title at once; onPageFinished may replace it with the page's own title.
        if (title != null) {
            val txtTitle = findViewById<TextView>(R.id.txt_title)
            txtTitle?.text = title
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.requestFocusFromTouch()
        webView.requestFocus()
        // Exposes JsInterface to page scripts as a global object named "client".
        webView.addJavascriptInterface(JsInterface(), "client")
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.setVisibility(View.GONE)
                if (webView.url != null && webView.title != null && !webView.url.contains(webView.title)) {
                    findViewById<TextView>(R.id.txt_title).text = webView.title
                    currentTitle = webView.title
                    firstLoad = true
                } else {
                    currentTitle = title
                    findViewById<TextView>(R.id.txt_title).text = title
                    firstLoad = true
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.setVisibility(View.VISIBLE)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("upsilon", "shouldOverrideUrlLoading > $url")
                // Opens the dialer with the number filled in; returning true stops the WebView
                // from navigating there itself.
                if (url.startsWith("tel://")) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(intent)
                    return true

                } else if (url.startsWith("intent://") || url.startsWith("alipays://")) {
                    try {
                        // Clearing component and selector and adding BROWSABLE means the parsed
                        // intent reaches only activities that match its action, data and category.
                        // The screen then closes after the hand-off.
                        val intent = Intent.parseUri(url, 0)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        finish()
                        return true
                    } catch (e: Exception) {
                        // When parsing or starting throws, for example because no app handles the
                        // link, returning false lets the WebView try to load the URL itself.
                        return false
                    }

                } else {
                    // Every other URL loads inside the WebView.
                    return false
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Shows the requesting origin. OK grants access, while Cancel or dismissing denies
                // it, and the final false means the choice is not remembered.
                AlertDialog.Builder(this@AliCreditWebActivity)
                        .setTitle(R.string.label_permission_location_title)
                        .setMessage(origin)
                        .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                        .setOnCancelListener { callback.invoke(origin, false, false) }
                        .show()
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // Returning true marks the alert as handled; result.confirm() releases the page
                // script that is waiting on alert().
                HomeInnAlertDialog(this@AliCreditWebActivity).setContent(message)
                        .setFirstButton(R.string.label_yes) { result.confirm() }.show()
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Receives values from 0 to 100 as the page loads.
                progressBar.progress = newProgress
            }
        }

        // Needs both an order code and a positive price; otherwise a toast is shown and the
        // activity finishes from the toast's callback.
        if (orderCode != null && price > 0) {
            showStatus(STATUS_PROGRESS)
            val layout = findViewById<FrameLayout>(R.id.web_view_layout)
            layout.visibility = View.GONE
            // Sends the fixed scheme URL, the order code, the price, the user id and the platform
            // name.
            orderApi.postAliCredit("homeinns://alicredit", orderCode, price, dataManager.userId, "android")
                    .enqueue(creditCallback)
        } else {
            toast.show(R.string.warning_ali_credit_failed) { finish() }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The WebView is destroyed and the toast dismissed so neither outlives the activity.
        webView.destroy()
        toast.dismiss()
    }

    override fun loadData() {
        // Repeats the request from onCreate under the same check, but shows no toast when the
        // order data is missing.
        if (orderCode != null && price > 0) {
            showStatus(STATUS_PROGRESS)
            val layout = findViewById<FrameLayout>(R.id.web_view_layout)
            layout.visibility = View.GONE
            orderApi.postAliCredit("homeinns://alicredit", orderCode, price, dataManager.userId, "android")
                    .enqueue(creditCallback)
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun closeWebView(err: String) {
            // Whatever string the page passes in, the call only closes the activity.
            this@AliCreditWebActivity.finish()
        }
    }

    inner class CreditOrderCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            // Clears the progress status before one of the result branches sets the next state.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // A result_code of 0 means result carries the page URL as a string. Any other code
                // reuses result as the message text of the server error status.
                if (response.body()?.result_code == 0) {
                    val layout = findViewById<FrameLayout>(R.id.web_view_layout)
                    layout.visibility = View.VISIBLE
                    val url = response.body()?.result as String?
                    webView.loadUrl(url)
                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result as String?, 0)
                }
            } else {
                // A null response or a non-2xx status is shown the same way as a transport
                // failure.
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            // Covers requests that never got an HTTP response, such as connection or timeout
            // errors.
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

}
