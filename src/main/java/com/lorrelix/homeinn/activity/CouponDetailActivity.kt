/*
 * Shows the rules of one coupon in a `WebView`. The coupon comes from the "coupon_item" extra, and
 * its type picks the title. `loadData` builds the rules address from the base URL, the stored auth
 * token and the coupon's `type_number`. The `loadFailed` flag links `loadData` and the client
 * callbacks. It is reset before each load and set on error, so the later `onPageFinished` leaves
 * the error status up and the page hidden.
 */
package com.lorrelix.homeinn.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Coupon2
import kotlinx.android.synthetic.main.activity_coupon_detail.*

class CouponDetailActivity : BaseActivity() {
    private var webView: WebView? = null
    private lateinit var coupon: Coupon2
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_detail)
        // With no coupon extra, the screen backs out and returns before any view setup.
        coupon = intent.getSerializableExtra("coupon_item") as Coupon2? ?: run {
            onBackPressed()
            return
        }

        // "hours" gets its own title, and every other type gets the general hotel-coupon title.
        val changeTitle = when (coupon.type) {
            "hours" -> {
                "时租房劵"
            }
            else -> {
                "酒店劵"
            }
        }
        changeTitle(changeTitle)

        back_btn.setOnClickListener {
            onBackPressed()
        }
        webView = detail_web
        webView?.requestFocusFromTouch()
        webView?.requestFocus()
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // `onPageFinished` also runs after a failed load, so this check stops a success
                // state from replacing the network error.
                if (!loadFailed) {
                    this@CouponDetailActivity.showStatus(STATUS_DONE)
                    detail_web.visibility = View.VISIBLE
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                super.onPageFinished(view, url)
                this@CouponDetailActivity.showStatus(STATUS_PROGRESS)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Set before the status change so the `onPageFinished` that follows sees the
                // failure.
                loadFailed = true
                this@CouponDetailActivity.showStatus(STATUS_ERROR_NETWORK)
            }
        }
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the web view once the activity is torn down.
        detail_web?.destroy()
    }

    override fun loadData() {
        // The page stays hidden until a load finishes without error, and clearing the flag lets a
        // repeated `loadData` call succeed.
        detail_web.visibility = View.INVISIBLE
        loadFailed = false
        showStatus(STATUS_PROGRESS)
        // `%1$s` takes the auth token and `%2$s` takes the coupon's `type_number`, both appended
        // after the base URL path.
        webView?.loadUrl(String.format(ApiFactory.baseUrl() + "api/v3/coupons/rule?" +
                "auth_token=%1\$s&type_number=%2\$s", DataManager(this).authToken, coupon.type_number))
    }

    companion object
}
