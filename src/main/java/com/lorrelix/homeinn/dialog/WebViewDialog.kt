/*
 * Shows a web page in a bottom-styled dialog that can be dismissed by touching outside it. A
 * WebViewClient switches between three views: the web view, a progress layout and a no-data
 * layout. A failed flag makes a load error win over the later finish callback. url() only stores
 * the address, and onStart loads it each time the dialog starts. load() loads at once, and the
 * reload button reloads the stored address.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.lorrelix.homeinn.R

class WebViewDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {
    /**
     * Read by onStart, load and the reload button, so whatever was last stored is what reloads.
     */
    private var url: String = ""
    private lateinit var webView: WebView
    private lateinit var view: View

    init {
        setBottomStyle()
        // Inflated without a parent and not attached here; it is handed to setContentViews on the
        // next lines.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false)
        setCanceledOnTouchOutside(true)
        setContentViews(view)

        webView = view.findViewById(R.id.dialog_web_view)
        webView.requestFocusFromTouch()
        webView.requestFocus()
        webView.setWebViewClient(object : WebViewClient() {
            // Cleared at each page start and set on error, so onPageFinished for a failed load
            // returns early and leaves the no-data layout showing.
            private var failed = false

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (failed) return
                webView.visibility = View.VISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                failed = false
                // INVISIBLE rather than GONE keeps the web view's layout space while the progress
                // layout is shown.
                webView.visibility = View.INVISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Example order start, error, finish: progress shows, then no-data shows, and
                // finish changes nothing.
                failed = true
                webView.visibility = View.INVISIBLE
                this@WebViewDialog.view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
                this@WebViewDialog.view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            }
        })
        // Reloading fires onPageStarted again, which resets the failed flag and brings back the
        // progress layout.
        this.view.findViewById<View>(R.id.btn_reload).setOnClickListener(
                { webView.loadUrl(url) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so showing the dialog again reloads the page.
        webView.loadUrl(url)
    }

    fun title(title: String): WebViewDialog {
        view.findViewById<TextView>(R.id.dialog_title).text = title
        return this
    }

    /**
     * Only stores the address; call it before showing so onStart loads it.
     */
    fun url(url: String): WebViewDialog {
        this.url = url
        return this
    }

    /**
     * Loads immediately and also stores the address, so a later onStart loads it again.
     */
    fun load(url: String): WebViewDialog {
        this.url = url
        webView.loadUrl(url)
        return this
    }

}
