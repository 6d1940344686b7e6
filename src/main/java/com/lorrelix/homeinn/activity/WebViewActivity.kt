/*
 * Hosts an in-app web page and bridges it to the rest of the app. onCreate reads the intent's
 * url_data and either routes it to another activity or a WeChat mini program, or removes the
 * rj_share_* parameters and keeps the cleaned address in url. onResume loads that address once,
 * first fetching an access token through accessCallback when need_token is set or the address
 * carries auth_code. The WebViewClient and WebChromeClient intercept custom schemes, jsbridge QR
 * scans, alerts and file uploads; uploads go through choiceDialog to the camera or album, and
 * onActivityResult answers the stored ValueCallback. The page reports share data and starts
 * sharing through the JsInterface object registered as "client".
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonObject
import com.ishumei.smantifraud.SmAntiFraud
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ApiResponse.AccessToken
import com.lorrelix.homeinn.model.ApiResponse.SendTicket
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.UriUtils
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.dialog.TicketDialog
import com.lorrelix.homeinn.dialog.WebMoreDialog

import dalvik.system.PathClassLoader

import java.io.File
import java.util.Arrays

import kotlinx.android.synthetic.main.activity_rujia_web.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Several fields tie together steps that span activity results: a callback sets the file chooser
 * callbacks, photo paths or jsbridge callback name, and onActivityResult or
 * onRequestPermissionsResult reads them later, so both sides must agree on them.
 */
class WebViewActivity : WebBaseActivity() {
    /**
     * Set in onPageFinished; the QR scan result script is sent only to this view, so a scan that
     * returns before any page has finished loading is dropped by the safe call.
     */
    private var mFinishedWebview: WebView? = null
    private var mLocationClient: AMapLocationClient? = null
    /**
     * Last successful fix from locationListener; accessCallback appends its coordinates to an
     * auth_code address.
     */
    private var location: AMapLocation? = null

    private lateinit var loginAlert: HomeInnAlertDialog
    private lateinit var dialog: WebMoreDialog
    private lateinit var choiceDialog: HomeInnViewDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var adAlert: HomeInnAlertDialog
    private lateinit var ticketDialog: TicketDialog

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var warningView: TextView
    private lateinit var userApi: UserAPIService
    private lateinit var norTitle: LinearLayout.LayoutParams
    private lateinit var closeTitle: LinearLayout.LayoutParams
    private lateinit var shared: SharedPreferences
    private lateinit var dataManager: DataManager
    private var title: String? = null
    private var currentTitle: String? = null
    /**
     * Becomes true after the first onPageFinished; onResume loads the page only while it is false,
     * so coming back from the camera, login or share screens does not reload the page.
     */
    private var firstLoad: Boolean = false

    /**
     * Read by the retry handler on warningView: while false and need_token is set, a retry fetches
     * a new token instead of reloading the page.
     */
    private var auth: Boolean = false
    /**
     * Pending single-Uri chooser callback from the openFileChooser overloads; filePathCallbacks
     * below is the array-based one from onShowFileChooser. Whichever is set is answered once and
     * then cleared by onActivityResult or the choice dialog's cancel listener.
     */
    private var filePathCallback: ValueCallback<Uri>? = null
    private var filePathCallbacks: ValueCallback<Array<Uri>>? = null

    /**
     * Absolute path of the photo file created by takePhoto; addPhotoToGallery reads it after the
     * camera returns with request code 3.
     */
    private var photoPath: String? = null

    /**
     * Uri handed to the camera as its output target and returned to the page when the capture
     * succeeds.
     */
    private var photoUri: Uri? = null
    /**
     * Assigned only when the temp directory is newly created by mkdirs; openAlbum deletes the file
     * it points to.
     */
    private var compressFile: File? = null
    private val TAG = "WebViewActivity"
    /**
     * Page address after rj_share_* parameters are removed; it is the base for the first load in
     * onResume and for auth_code rewriting in accessCallback.
     */
    private var url: String = ""
    private var shareTitle: String = ""
    private var shareDesc: String = ""
    private var shareImgUrl: String = ""
    private var shareEnabled: Boolean = true
    private var from: String = ""
    /**
     * Request code for QRCodeScanActivity; it has to differ from 3 (camera), 4 (album) and 3002
     * (login), which onActivityResult tests in the same pass.
     */
    private val qrScanRequestCode: Int = 0x101

    private var mJsBridgeCallback = ""

    // Share data reported by the page through the "client" javascript interface
    private var jsShareTitle = ""
    /**
     * Filled in by JsInterface after loadShareInfo runs on each finished page; the more button
     * uses them to replace the dialog's share target.
     */
    private var jsShareUrl = ""
    private var jsShareImg = ""
    private var jsShareDesc = ""

    companion object

    /**
     * Requests a single high-accuracy fix without address lookup; locationListener stores the
     * result and stops the client after its first callback, whether or not the fix succeeded.
     */
    private fun initLocation() {
        mLocationClient = AMapLocationClient(applicationContext)
        val clientOption = AMapLocationClientOption()
        clientOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        clientOption.setNeedAddress(false)
        clientOption.isOnceLocation = true
        clientOption.setWifiScan(true)
        clientOption.setMockEnable(false)
        clientOption.setInterval(2000L)
        mLocationClient!!.setLocationListener(locationListener)
        mLocationClient!!.setLocationOption(clientOption)
        mLocationClient!!.startLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rujia_web)
        // Holds um_lat and um_lng from the last successful fix so a later token callback can still
        // add coordinates when this session has no fix yet.
        shared = getSharedPreferences("web_location", Context.MODE_PRIVATE)
        dataManager = DataManager(this)
        ticketDialog = TicketDialog(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        // setWebContentsDebuggingEnabled exists from API 19, hence the guard.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        initLocation()
        close_btn?.setOnClickListener { finish() }
        close_btn?.visibility = View.GONE
        back_btn?.setOnClickListener { onBackPressed() }
        // show_more defaults to true, so the more button is shown unless the caller turns it off;
        // an rj_share_enable parameter below can override this.
        if (intent.getBooleanExtra("show_more", true)) {
            more_btn?.visibility = View.VISIBLE
            more_btn?.isEnabled = true
        } else {
            more_btn?.visibility = View.INVISIBLE
            more_btn?.isEnabled = false
        }
        // The page-reported share data replaces the dialog's target only when description, title
        // and url are non-blank; otherwise the dialog keeps the target set at the end of onCreate.
        more_btn?.setOnClickListener {
            if (jsShareDesc.isNotBlank() && jsShareTitle.isNotBlank() && jsShareUrl.isNotBlank() && jsShareDesc.isNotBlank()) {
                dialog.setSpc(jsShareUrl, jsShareTitle, jsShareDesc, jsShareImg)
            }
            dialog.show()
        }
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from")
        }
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        norTitle = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        closeTitle = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
        // closeTitle keeps 40dp clear on the right for the close button, which onBackPressed
        // reveals; on a display with density 3.0 this is 120 pixels.
        closeTitle.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, metrics).toInt()
        txt_title?.layoutParams = norTitle
        progressBar = findViewById(R.id.progress_show)
        dialog = WebMoreDialog(this)
        toast = HomeInnToastDialog(this)
        choiceDialog = HomeInnViewDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        val choiceView = LayoutInflater.from(this).inflate(R.layout.dialog_pic_choice, null, false)
        choiceView.findViewById<TextView>(2131296409).setOnClickListener { choiceDialog.dismiss() }
        choiceView.findViewById<LinearLayout>(R.id.photos_layout).setOnClickListener {
            // When storage permission is missing, checkPermission shows a prompt and returns
            // false; the result handler for 694 only reopens this dialog, so the user taps again
            // to reach the album.
            if (checkPermission(694)) {
                openAlbum()
            }
        }
        choiceView.findViewById<LinearLayout>(2131296444).setOnClickListener {
            // Camera and storage are both needed; once both are granted,
            // onRequestPermissionsResult for 692 starts takePhoto directly.
            if (checkPermission(692)) {
                takePhoto()
            }
        }
        // Cancelling the dialog answers the pending callback with an empty Uri and clears it, so
        // the page's upload request is not left waiting and the next chooser starts fresh.
        choiceDialog.setOnCancelListener {
            if (filePathCallbacks != null) {
                val list = ArrayList<Uri>()
                list.add(Uri.parse(""))
                filePathCallbacks!!.onReceiveValue(list.toTypedArray())
                filePathCallbacks = null
            } else {
                filePathCallback!!.onReceiveValue(Uri.parse(""))
                filePathCallback = null
            }
        }
        choiceDialog.setContentViews(choiceView)
        // Shown when a token is required but none is stored; "yes" opens LoginActivity for request
        // 3002, after which onResume runs again with firstLoad still false and retries with the
        // new token.
        loginAlert = HomeInnAlertDialog(this).setContent(R.string.label_unlogin_alert)
                .cancelOutside(true)
                .setSecondButton(R.string.label_yes, View.OnClickListener {
                    val loginIntent = Intent(this, LoginActivity::class.java)
                    loginIntent.putExtra("back_type", true)
                    startActivityForResult(loginIntent, 3002)
                })
                .setFirstButton(R.string.label_cancel, View.OnClickListener { onBackPressed() })
        // Notice shown for addresses containing isAd=1, both on the first load and on a retry.
        adAlert = HomeInnAlertDialog(this).setTitles(R.string.label_know_title)
                .setContent(R.string.label_know_content).cancelOutside(true)
                .setOneButton(R.string.label_know_btn, null)
        webView = web_view
        warningView = oauth_warning
        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }
        cookieManager.setAcceptCookie(true)
        // Router and mini program addresses never reach the WebView: the helpers start another
        // screen and finish this one.
        var dataUrl = intent.getStringExtra("url_data") ?: ""
        if (dataUrl.isNotEmpty()) {
            if (isRouterUrl(dataUrl)) {
                openRouter(dataUrl)
            } else if (isMiniProgramUrl(dataUrl)) {
                openMiniProgram(dataUrl)
            } else {
                try {
                    val uri = Uri.parse(dataUrl)
                    // The rj_share_* parameters are taken out of the page url and kept for sharing
                    if (!(uri.getQueryParameter("rj_share_title").isNullOrEmpty()
                                    && uri.getQueryParameter("rj_share_desp").isNullOrEmpty()
                                    && uri.getQueryParameter("rj_share_img").isNullOrEmpty()
                                    && uri.getQueryParameter("rj_share_enable").isNullOrEmpty())) {
                        val builder = Uri.parse(dataUrl).buildUpon().clearQuery()
                        for (name in uri.queryParameterNames) {
                            when (name) {
                                "rj_share_enable" -> {
                                    // getBooleanQueryParameter treats "false" and "0", in any
                                    // case, as false and every other value as true.
                                    shareEnabled = uri.getBooleanQueryParameter("rj_share_enable", true)
                                    if (shareEnabled) {
                                        more_btn?.visibility = View.VISIBLE
                                        more_btn?.isEnabled = true
                                    } else {
                                        more_btn?.visibility = View.INVISIBLE
                                        more_btn?.isEnabled = false
                                    }
                                }
                                "rj_share_desp" -> shareDesc = uri.getQueryParameter("rj_share_desp") ?: ""
                                "rj_share_title" -> shareTitle = uri.getQueryParameter("rj_share_title") ?: ""
                                "rj_share_img" -> shareImgUrl = uri.getQueryParameter("rj_share_img") ?: ""
                                else -> builder.appendQueryParameter(name, uri.getQueryParameter(name))
                            }
                        }
                        dataUrl = builder.build().toString()
                    }
                } catch (e: Exception) {
                    // A parse failure leaves an empty address, which onResume then loads.
                    dataUrl = ""
                }
            }
        }
        url = dataUrl
        val settings = webView.settings
        // A fixed text zoom of 100 keeps the system font scale from resizing page text.
        settings.textZoom = 100
        settings.pluginState = WebSettings.PluginState.ON
        settings.javaScriptEnabled = true
        settings.supportMultipleWindows()
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.databaseEnabled = true
        // Geolocation permissions granted to origins are kept in the app's private "database"
        // directory.
        val databasePath = applicationContext.getDir("database", Context.MODE_PRIVATE).path
        settings.setGeolocationEnabled(true)
        settings.setGeolocationDatabasePath(databasePath)
        settings.domStorageEnabled = true
        settings.savePassword = false
        if (Build.VERSION.SDK_INT >= 21) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // The suffix with the app version name lets pages recognise this app from the user agent.
        settings.userAgentString = settings.userAgentString + ";Homeinns-App-Android-version-" + Utils.getVersionName(this)
        title = intent.getStringExtra("web_title")
        if (title != null) {
            txt_title?.text = title
        }
        // warningView is the retry view shown when the token request fails; a tap repeats the
        // token request when one is required, otherwise it reloads the current page.
        warningView.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            warningView.visibility = View.GONE
            if (intent.getBooleanExtra("need_token", false) && !auth) {
                progressBar.visibility = View.VISIBLE
                val token = dataManager.getUserToken()
                if (token.isNotEmpty()) {
                    // Progress jumps to 10 and 30 straight away because enqueue is asynchronous;
                    // accessCallback later sets it to 100 and hides the bar.
                    progressBar.progress = 10
                    userApi.getAccessToken(token).enqueue(accessCallback)
                    progressBar.progress = 30
                    // dataUrl here is the cleaned address, the same value stored in url.
                    if (dataUrl.contains("isAd=1")) {
                        adAlert.show()
                    }
                } else {
                    adAlert.dismiss()
                    loginAlert.show()
                }
            } else {
                webView.reload()
            }
        }
        // Below API 21 the view is drawn in software.
        if (Build.VERSION.SDK_INT < 21) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.requestFocusFromTouch()
        webView.requestFocus()
        // The name "client" must match the window.client calls in loadShareInfo and any calls made
        // by pages.
        webView.addJavascriptInterface(JsInterface(), "client")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Utils.log("start url = $url")
                super.onPageFinished(view, url)
                mFinishedWebview = view
                progressBar.visibility = View.GONE
                if (webView.url != null && webView.title != null && !webView.url.contains(webView.title)) {
                    txt_title?.text = webView.title
                    currentTitle = webView.title
                } else {
                    currentTitle = this@WebViewActivity.title
                    txt_title?.text = this@WebViewActivity.title
                }
                // After the first page finishes, onResume stops loading; loadShareInfo then asks
                // the page for its share inputs.
                firstLoad = true
                loadShareInfo(view)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (url.startsWith("homeinns://")) {
                    val uri = Uri.parse(url)
                    val className = packageName + ".activity." + uri.host
                    val mainClassName = packageName + ".activity.MainActivity"
                    val loader = classLoader
                    val target = try {
                        loader.loadClass(className)
                    } catch (e: Exception) {
                        loader.loadClass(mainClassName)
                    }
                    val routerIntent = Intent(this@WebViewActivity, target)
                    Log.d("upsilon", "dex class > $target")
                    if (!uri.queryParameterNames.isEmpty()) {
                        for (name in uri.queryParameterNames) {
                            routerIntent.putExtra(name.toLowerCase(), uri.getQueryParameter(name))
                        }
                    }
                    routerIntent.putExtra("from_router", true)
                    routerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(routerIntent)
                    finish()
                } else if (url.startsWith("homeinn://")) {
                    startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                    finish()
                } else {
                    progressBar.visibility = View.VISIBLE
                }
            }

            // Both error callbacks only log; the page shows whatever the WebView renders for the
            // error.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Log.d("upsilon", "onReceivedError > $errorCode")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // WebResourceError's code and description getters exist from API 23.
                if (Build.VERSION.SDK_INT >= 23) {
                    Log.d("upsilon", "onReceivedError WebResourceError > ${error?.errorCode} __ ${error?.description}")
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // WebResourceResponse.getStatusCode needs API 21; -1 stands for a missing
                    // response.
                    val statusCode = errorResponse?.statusCode ?: -1
                    Log.d("upsilon", "onReceivedHttpError > " + "响应状态号:$statusCode\n目标资源:\n${request?.url}")
                }
            }

            // Every SSL error cancels that load, so a page whose certificate fails validation is
            // not shown.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.d("upsilon", "onReceivedSslError > $error")
                handler?.cancel()
            }

            // API 24+ variant. The checks run in order and the first match wins: mini program,
            // rujia jsbridge, tel, external app schemes, homeinn, the shouqiev.com query,
            // redirect_url. Returning true keeps the WebView from loading the address itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Utils.log("shouldOverrideUrlLoading >=24(Android 7) url = ${request.url}")
                Utils.log("shouldOverrideUrlLoading >=24(Android 7) scheme = ${request.url.scheme}")
                // isMiniProgramUrl looks for wx_userid anywhere in the address, so this check
                // comes first and also captures http(s) addresses carrying that parameter.
                if (isMiniProgramUrl(request.url.toString())) {
                    openMiniProgram(request.url.toString())
                    return true
                }
                if (request.url.scheme == "rujia") {
                    if (request.url.host == "jsbridge") {
                        when (request.url.path) {
                            "/qrcode" -> {
                                // The callback name is saved before the permission check because,
                                // if the camera prompt appears, onRequestPermissionsResult for 695
                                // starts the scan using this saved name.
                                mJsBridgeCallback = request.url.getQueryParameter("callback")
                                if (checkPermission(695)) {
                                    val scanIntent = Intent(this@WebViewActivity, QRCodeScanActivity::class.java)
                                    scanIntent.putExtra("from", "h5")
                                    startActivityForResult(scanIntent, qrScanRequestCode)
                                }
                            }
                        }
                    }
                    // Every rujia address is consumed here, including unknown jsbridge paths,
                    // which do nothing.
                    return true
                }
                if (request.url.scheme == "tel") {
                    startActivity(Intent("android.intent.action.DIAL", request.url))
                    return true
                }
                val scheme = request.url.scheme
                // When no app can handle the intent, parseUri or startActivity throws and false
                // lets the WebView try the address itself.
                if (scheme == "intent" || scheme == "alipays" || scheme == "weixin" || scheme == "combxpointsjifenone") {
                    return try {
                        startActivity(Intent.parseUri(request.url.toString(), 0))
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (scheme == "homeinn") {
                    return try {
                        startActivity(Intent.parseUri(request.url.toString(), 0))
                        finish()
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (!request.url.query.isNullOrEmpty()) {
                    if ((request.url?.query?.indexOf("shouqiev.com") ?: 0) > 0) {
                        com.jaldelin.gofun.gofunsdk.b.a(this@WebViewActivity, request.url.toString())
                        finish()
                        return true
                    }
                }
                // The same address is loaded again with a Referer header set to the redirect_url
                // value; returning true stops the default load from running as well.
                if (request.url.getQueryParameter("redirect_url") != null) {
                    val referer = request.url?.getQueryParameter("redirect_url") ?: ""
                    view.loadUrl(request.url.toString(), hashMapOf("Referer" to referer))
                    return true
                }
                // Any other scheme that does not start with "http" is blocked; http and https
                // pages load normally.
                return !request.url.scheme.startsWith("http")
            }

            // Pre-API-24 variant that uses the same rules with string prefix checks; unlike the
            // newer variant it returns false at the end, so unmatched schemes are left to the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Utils.log("shouldOverrideUrlLoading <24 url = $url")
                val uri = Uri.parse(url)
                if (isMiniProgramUrl(url)) {
                    openMiniProgram(url)
                    return true
                }
                if (url.startsWith("rujia://")) {
                    val rujiaURL = Uri.parse(url)
                    if (rujiaURL.host == "jsbridge") {
                        when (rujiaURL.path) {
                            "/qrcode" -> {
                                mJsBridgeCallback = rujiaURL.getQueryParameter("callback")
                                if (checkPermission(695)) {
                                    val scanIntent = Intent(this@WebViewActivity, QRCodeScanActivity::class.java)
                                    scanIntent.putExtra("from", "h5")
                                    startActivityForResult(scanIntent, qrScanRequestCode)
                                }
                            }
                        }
                    }
                    return true
                }
                if (url.startsWith("tel:")) {
                    startActivity(Intent("android.intent.action.DIAL", Uri.parse(url)))
                    return true
                }
                if (url.startsWith("intent://") || url.startsWith("alipays://")
                        || url.startsWith("weixin://") || url.startsWith("combxpointsjifenone://")) {
                    return try {
                        startActivity(Intent.parseUri(url, 0))
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (url.startsWith("homeinn://")) {
                    return try {
                        startActivity(Intent.parseUri(url, 0))
                        finish()
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (url.indexOf("shouqiev.com") > 0) {
                    Log.d("gofunsdk", url)
                    com.jaldelin.gofun.gofunsdk.b.a(this@WebViewActivity, url)
                    finish()
                    return true
                }
                if (uri.getQueryParameter("redirect_url") != null) {
                    val referer = uri.getQueryParameter("redirect_url")
                    view.loadUrl(url, hashMapOf("Referer" to referer))
                    return true
                }
                return false
            }
        }

        // Downloads are not handled in-app; the address is passed to whichever browser or viewer
        // takes ACTION_VIEW.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength ->
            Log.d("upsilon", "setDownloadListener > url -> $downloadUrl,userAgent -> $userAgent,contentDisposition -> $contentDisposition,mimeType -> $mimeType,contentLength -> $contentLength")
            val viewIntent = Intent("android.intent.action.VIEW")
            viewIntent.addCategory("android.intent.category.BROWSABLE")
            viewIntent.data = Uri.parse(downloadUrl)
            startActivity(viewIntent)
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Each request asks the user; retain is false, so the choice is not remembered and the
            // next request asks again.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                AlertDialog.Builder(this@WebViewActivity)
                        .setTitle(R.string.label_permission_location_title)
                        .setMessage(origin)
                        .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                        .setOnCancelListener { callback.invoke(origin, false, false) }
                        .show()
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            // Returning true means the app shows its own dialog; result.confirm releases the
            // page's alert call once "yes" is tapped.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val alertDialog = HomeInnAlertDialog(this@WebViewActivity)
                        .setContent(message)
                        .setFirstButton(R.string.label_yes, View.OnClickListener { result.confirm() })
                alertDialog.show()
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
            }

            // Every single-Uri overload ends here: it stores the callback and shows choiceDialog.
            // A null callback is ignored.
            fun openFileChooser(filePathCallback: ValueCallback<Uri>?) {
                if (filePathCallback == null) {
                    return
                }
                this@WebViewActivity.filePathCallback = filePathCallback
                Utils.log("up load open file = ${this@WebViewActivity.filePathCallback}")
                // mkdirs returns true only when it creates the directory now, so if the temp
                // directory already exists compressFile keeps its earlier value, which may be
                // null.
                val tempDir = Environment.getExternalStorageDirectory().path + "/homeinns/temp"
                if (File(tempDir).mkdirs()) {
                    compressFile = File(tempDir + File.separator + "compress.jpg")
                }
                choiceDialog.show()
            }

            fun openFileChooser(filePathCallback: ValueCallback<Uri>, acceptType: String) {
                openFileChooser(filePathCallback)
            }

            override fun openFileChooser(filePathCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
                openFileChooser(filePathCallback, acceptType)
            }

            // A still-pending earlier callback is answered with null first, because each callback
            // is answered once; returning true tells the WebView that the app will answer this one
            // through choiceDialog.
            override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                Log.d(TAG, "onShowFileChooser")
                if (filePathCallbacks != null) {
                    filePathCallbacks!!.onReceiveValue(null)
                }
                filePathCallbacks = filePathCallback
                Utils.log("up load open file = $filePathCallbacks")
                val tempDir = Environment.getExternalStorageDirectory().path + "/homeinns/temp"
                if (File(tempDir).mkdirs()) {
                    compressFile = File(tempDir + File.separator + "compress.jpg")
                }
                choiceDialog.show()
                return true
            }

            // The title updates as soon as the page sends it; onPageFinished may still replace it
            // with web_title.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                txt_title?.text = title
                currentTitle = title
            }
        }

        // Intent values win over the page's rj_share_* values; the share url always comes from
        // spec_url_data.
        val specTitle = if (!intent.getStringExtra("spec_title_data").isNullOrEmpty()) {
            intent.getStringExtra("spec_title_data")
        } else {
            shareTitle
        }
        val specContent = if (!intent.getStringExtra("spec_contnet_data").isNullOrEmpty()) {
            intent.getStringExtra("spec_contnet_data")
        } else {
            shareDesc
        }
        Log.e("shareIcon", specTitle + specContent + shareImgUrl)
        dialog.setSpc(intent.getStringExtra("spec_url_data"), specTitle, specContent, shareImgUrl)
        // The dialog gets the WebView so its actions can work on the current page.
        dialog.setWeb(webView)
    }

    /**
     * Runs on every return to this screen but acts only before the first page has finished, so it
     * also retries after the login screen comes back.
     */
    override fun onResume() {
        super.onResume()
        if (!firstLoad) {
            // is_blacklist_action loads the address directly, skipping the ad notice and any token
            // request.
            if (intent.getBooleanExtra("is_blacklist_action", false)) {
                Utils.log("onResume  is_blacklist_action load android_url = $url")
                webView.loadUrl(url)
                return
            }
            if (url.contains("isAd=1")) {
                adAlert.show()
            }
            // The raw url_data is checked here, not the cleaned url, so an auth_code anywhere in
            // the original address forces the token request.
            val hasAuthCode = intent.getStringExtra("url_data")?.contains("auth_code") ?: false
            if (!intent.getBooleanExtra("need_token", false) && !hasAuthCode) {
                Utils.log("onResume load android_url = $url")
                webView.loadUrl(url)
            } else {
                progressBar.visibility = View.VISIBLE
                val token = dataManager.getUserToken()
                // An empty stored token shows the login alert instead of loading; the page loads
                // only from accessCallback once a token exists.
                if (token.isNotEmpty()) {
                    progressBar.progress = 10
                    userApi.getAccessToken(token).enqueue(accessCallback)
                    progressBar.progress = 30
                } else {
                    adAlert.dismiss()
                    loginAlert.show()
                }
            }
        }
    }

    /**
     * Asks the server for a ticket offer for the logged-in user; ticketInfoCallback shows the
     * dialog only when the offer is complete.
     */
    private fun requestTicketInfo() {
        userApi.getSendTicket(dataManager.getUserToken()).enqueue(ticketInfoCallback)
    }

    /**
     * One handler serves the file chooser, the share SDK, login and QR scanning. With no chooser
     * pending the result goes to UMShareAPI; the login and QR checks below run in either case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Utils.log("up load = $filePathCallback")
        choiceDialog.dismiss()
        if (filePathCallback == null && filePathCallbacks == null) {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        } else {
            choiceDialog.dismiss()
            // Starts as an empty Uri, so a cancelled camera (code 3 without RESULT_OK) or an
            // unknown code answers the page with one empty entry. A rejected album pick makes uri
            // null, and the array callback then gets an empty array.
            var uri: Uri? = Uri.parse("")
            if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
                addPhotoToGallery()
                uri = photoUri
            } else if (requestCode == 4 && data != null) {
                uri = getPickedImageUri(data)
            }
            Utils.log("up load uri = $uri")
            if (filePathCallbacks != null) {
                val list = ArrayList<Uri>()
                if (uri != null) {
                    list.add(uri)
                }
                filePathCallbacks!!.onReceiveValue(list.toTypedArray())
            } else {
                if (filePathCallback != null) {
                    filePathCallback!!.onReceiveValue(uri)
                }
            }
            // Both callbacks are cleared so the next onActivityResult goes back to UMShareAPI.
            filePathCallbacks = null
            filePathCallback = null
        }
        // Login requested by loginAlert returns is_show_dialog when a ticket offer should follow.
        if (requestCode == 3002 && resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("is_show_dialog", false)) {
            requestTicketInfo()
        }
        if (requestCode == qrScanRequestCode && resultCode == Activity.RESULT_OK) {
            Log.d("upsilon", data?.getStringExtra("scan_result"))
            val json = JsonObject()
            json.addProperty("code", 0)
            json.addProperty("message", "ok")
            json.addProperty("data", data?.getStringExtra("scan_result"))
            // The Gson object prints as JSON, which is also a JavaScript object literal. Example:
            // callback onScan and result ABC give
            // window.JSBridge.onScan({"code":0,"message":"ok","data":"ABC"}).
            val script = "javascript:window.JSBridge.$mJsBridgeCallback($json)"
            Log.d("upsilon", script)
            mFinishedWebview?.loadUrl(script)
        }
    }

    /**
     * Each capture gets a new timestamped file under homeinns/temp in external storage; the parent
     * directory is created when needed.
     */
    private fun takePhoto() {
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        photoPath = Environment.getExternalStorageDirectory().path + "/homeinns/temp/" + System.currentTimeMillis() + ".jpg"
        val file = File(photoPath!!)
        if (!file.exists()) {
            file.parentFile.mkdirs()
        } else if (file.exists()) {
            file.delete()
        }
        if (Build.VERSION.SDK_INT >= 24) {
            captureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            photoUri = FileProvider.getUriForFile(this, "com.lorrelix.homeinn.FileProvider", file)
        } else {
            photoUri = Uri.fromFile(file)
        }
        // "output" is the value of MediaStore.EXTRA_OUTPUT, telling the camera where to write the
        // image.
        captureIntent.putExtra("output", photoUri)
        startActivityForResult(captureIntent, 3)
    }

    /**
     * Depends on photoPath from takePhoto, so it is called only for request code 3 with RESULT_OK.
     */
    private fun addPhotoToGallery() {
        addToMediaStore(File(photoPath!!))
    }

    /**
     * Inserts a MediaStore row for the captured file using the DATA and MIME_TYPE columns so
     * gallery apps list the photo.
     */
    private fun addToMediaStore(file: File) {
        val values = ContentValues()
        values.put("_data", file.absolutePath)
        values.put("mime_type", "image/jpeg")
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Results arrive in onActivityResult with request code 4 and are resolved by
     * getPickedImageUri.
     */
    private fun openAlbum() {
        if (compressFile != null) {
            compressFile!!.delete()
        }
        val pickIntent = Intent("android.intent.action.GET_CONTENT")
        pickIntent.type = "image/*"
        startActivityForResult(Intent.createChooser(pickIntent, null), 4)
    }

    /**
     * Resolves the pick to a file path and accepts only .png, .PNG, .jpg and .JPG endings; for
     * example .jpeg or .Jpg is rejected with a toast and null is returned.
     */
    private fun getPickedImageUri(data: Intent): Uri? {
        Utils.log("up load $data")
        val path = UriUtils.getPath(this, data)
        if (path == null || path.isEmpty()) {
            toast.show(R.string.warning_pic_find)
            return null
        }
        if (!path.endsWith(".png") && !path.endsWith(".PNG") && !path.endsWith(".jpg") && !path.endsWith(".JPG")) {
            toast.show(R.string.warning_pic_choice)
            return null
        }
        return Uri.fromFile(File(path))
    }

    /**
     * errorCode 0 marks a successful fix; only then are the coordinates stored in memory and in
     * the web_location preferences as strings.
     */
    private var locationListener = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            Utils.log("收取定位信息 ... $location")
            if (location != null && location.errorCode == 0) {
                this@WebViewActivity.location = location
                this@WebViewActivity.location?.let {
                    shared.edit()
                            .putString("um_lat", "${it.latitude}")
                            .putString("um_lng", "${it.longitude}")
                            .apply()
                }
            }

            // Runs after every callback, so a failed first attempt is not retried.
            mLocationClient!!.stopLocation()
        }
    }

    /**
     * Checked in order: WebView history first, which also reveals the close button and moves the
     * title clear of it; then landing, sell-banner and push launches; finally the default back
     * behaviour.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            close_btn?.visibility = View.VISIBLE
            txt_title?.layoutParams = closeTitle
            webView.goBack()
        } else if (intent.getBooleanExtra("from_landing", false)) {
            val mainIntent = Intent(this, MainActivity::class.java)
            if (intent.hasExtra("from_push")) {
                // From a push, the whole original intent is passed on so MainActivity receives the
                // push extras.
                mainIntent.putExtras(intent)
            }
            startActivity(mainIntent)
            finish()
        } else if (intent.getBooleanExtra("is_sell_banner", false)) {
            val resultIntent = Intent()
            resultIntent.putExtra("is_sell_banner", true)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else if (intent.getStringExtra("source").equals("push", true)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The dialogs are dismissed here so they are not left attached to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
        loginAlert.dismiss()
        adAlert.dismiss()
    }

    // Returns true when the permissions for the request are already granted, otherwise asks for them
    private fun checkPermission(requestCode: Int): Boolean {
        // Request codes: 692 needs camera and storage for taking a photo, 694 needs storage for
        // the album, 695 needs the camera for QR scanning. Results return to
        // onRequestPermissionsResult with the same code.
        var permissions = arrayOf<String>()
        var titleRes = R.string.label_permission_camera_title
        var contentRes = R.string.label_permission_camera_for_take_picture
        var rationalePermission = "android.permission.WRITE_EXTERNAL_STORAGE"
        when (requestCode) {
            692 -> permissions = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
            694 -> {
                permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
                contentRes = R.string.label_permission_external_storage_rationale
                titleRes = R.string.label_permission_external_storage_title
            }
            695 -> {
                permissions = arrayOf("android.permission.CAMERA")
                rationalePermission = "android.permission.CAMERA"
            }
        }
        // All listed permissions must be granted; for 692 a granted camera with storage still
        // missing leads to the prompt.
        if (permissions.isNotEmpty() && permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        // The rationale check picks the dialog class only; both dialogs request the same
        // permissions and show the same texts.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, rationalePermission)) {
            val permissionDialog = PermissionDialog(this)
            permissionDialog.cancelOutside(true)
            permissionDialog.setTitles(titleRes)
            permissionDialog.setContent(contentRes)
            permissionDialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                ActivityCompat.requestPermissions(this, permissions, requestCode)
            })
            permissionDialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                permissionDialog.dismiss()
            })
            permissionDialog.show()
        } else {
            val alertDialog = HomeInnAlertDialog(this)
            alertDialog.cancelOutside(true)
            alertDialog.setTitles(titleRes)
            alertDialog.setContent(contentRes)
            alertDialog.setFirstButton(R.string.label_request_permission, View.OnClickListener {
                ActivityCompat.requestPermissions(this, permissions, requestCode)
            })
            alertDialog.setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                alertDialog.dismiss()
            })
            alertDialog.show()
        }
        return false
    }

    /**
     * Each code resumes its own flow: 692 takes the photo only when every permission was granted;
     * 694 reopens the choice dialog; 695 restarts the scan whenever a jsbridge callback name is
     * waiting, without reading grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d(TAG, "permissions > " + Arrays.toString(permissions) + " , grantResults > " + Arrays.toString(grantResults))
        when (requestCode) {
            692 -> if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) takePhoto()
            694 -> {
                if (!choiceDialog.isShowing) {
                    choiceDialog.show()
                }
            }
            695 -> {
                if (mJsBridgeCallback.isNotBlank()) {
                    val scanIntent = Intent(this, QRCodeScanActivity::class.java)
                    scanIntent.putExtra("from", "h5")
                    startActivityForResult(scanIntent, qrScanRequestCode)
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Both the homeinns and homeinn schemes are treated as in-app routes.
     */
    private fun isRouterUrl(routerUrl: String): Boolean {
        return routerUrl.startsWith("homeinns://") || routerUrl.startsWith("homeinn://")
    }

    // homeinns://<ActivityName>?... opens the activity of that name, falling back to MainActivity
    private fun openRouter(routerUrl: String) {
        if (routerUrl.startsWith("homeinns://")) {
            val uri = Uri.parse(routerUrl)
            val className = packageName + ".activity." + uri.host
            val mainClassName = packageName + ".activity.MainActivity"
            val loader = classLoader
            val target = try {
                loader.loadClass(className)
            } catch (e: Exception) {
                loader.loadClass(mainClassName)
            }
            val routerIntent = Intent(this, target)
            Log.d("upsilon", "dex class > $target")
            if (!uri.queryParameterNames.isEmpty()) {
                for (name in uri.queryParameterNames) {
                    // Extra names are lowercased, so ?OrderId=5 arrives as extra "orderid".
                    routerIntent.putExtra(name.toLowerCase(), uri.getQueryParameter(name))
                }
            }
            routerIntent.putExtra("from_router", true)
            // The target is started in a new task and this screen closes, so back from the target
            // does not return here.
            routerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(routerIntent)
            finish()
        } else if (routerUrl.startsWith("homeinn://")) {
            startActivity(Intent.parseUri(routerUrl, Intent.URI_INTENT_SCHEME))
            finish()
        } else {
            finish()
        }
    }

    /**
     * A case-insensitive substring test; WX_USERID anywhere in the address, even outside the
     * query, counts.
     */
    private fun isMiniProgramUrl(programUrl: String): Boolean {
        return programUrl.contains("wx_userid", true)
    }

    private fun openMiniProgram(programUrl: String) {
        val uri = Uri.parse(programUrl)
        // The wx_appid parameter overrides the app's WECHAT_KEY meta-data; missing user or path
        // become empty strings.
        val wxAppId = uri.getQueryParameter("wx_appid") ?: Utils.getMetaData(this, "WECHAT_KEY")
        val userName = uri.getQueryParameter("wx_userid") ?: ""
        val path = uri.getQueryParameter("wx_path") ?: ""
        val api = WXAPIFactory.createWXAPI(this, wxAppId)
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        req.path = path
        req.miniprogramType = 0
        api.sendReq(req)
        // The screen closes right after the request is sent, whether or not WeChat opens.
        finish()
    }

    /**
     * Each script reads a named input and passes its value to JsInterface. If an input is missing,
     * querySelector returns null, the script throws and that share field keeps its previous value.
     */
    private fun loadShareInfo(view: WebView) {
        view.loadUrl("javascript:window.client.sharedTitle(document.querySelector(\"input#shared_title\").value);")
        view.loadUrl("javascript:window.client.sharedURL(document.querySelector(\"input#shared_url\").value);")
        view.loadUrl("javascript:window.client.sharedImgURL(document.querySelector(\"input#shared_img_url\").value);")
        view.loadUrl("javascript:window.client.sharedDesc(document.querySelector(\"input#shared_description\").value);")
    }

    /**
     * Any failure shows the retry view. On success the new auth_code is put into url in one of
     * three ways, chosen by where auth_code appears.
     */
    private var accessCallback = object : Callback<ApiResponse<AccessToken>> {
        override fun onFailure(call: Call<ApiResponse<AccessToken>>?, t: Throwable?) {
            warningView.visibility = View.VISIBLE
            progressBar.progress = 100
            progressBar.visibility = View.GONE
        }

        override fun onResponse(call: Call<ApiResponse<AccessToken>>?, response: Response<ApiResponse<AccessToken>>?) {
            progressBar.progress = 100
            progressBar.visibility = View.GONE
            // Success needs an HTTP 2xx response, result_code 0 and a data object; anything else
            // shows the retry view.
            if (response == null || !response.isSuccessful || response.body()?.result_code != 0 || response.body()?.data == null) {
                warningView.visibility = View.VISIBLE
                return
            }
            val urlToLoad: String
            val uri = Uri.parse(url)
            val authCode = uri.getQueryParameter("auth_code")
            // getQueryParameter returns an empty string, not null, for "auth_code=", so an empty
            // value also takes this branch. Example: ?auth_code=x&a=1 becomes ?auth_code=NEW&a=1,
            // followed by lat and lng.
            if (authCode != null) {
                val builder = Uri.parse(url).buildUpon().clearQuery()
                for (name in uri.queryParameterNames) {
                    when (name) {
                        "auth_code" -> builder.appendQueryParameter(name, response.body()?.data!!.auth_code)
                        else -> builder.appendQueryParameter(name, uri.getQueryParameter(name))
                    }
                }
                location?.let {
                    builder.appendQueryParameter("lat", "${it.latitude}")
                            .appendQueryParameter("lng", "${it.longitude}")
                }
                if (builder.build().getQueryParameter("lat") == null || builder.build().getQueryParameter("lng") == null) {
                    // With no fix in this session the stored coordinates are used; when none were
                    // ever stored both are empty, giving lat=&lng=.
                    builder.appendQueryParameter("lat", shared.getString("um_lat", ""))
                            .appendQueryParameter("lng", shared.getString("um_lng", ""))
                }
                urlToLoad = builder.build().toString()
            } else if (url.indexOf("auth_code", 0) > 0) {
                // auth_code appears but is not a query parameter, for example in the fragment;
                // only the literal placeholder auth_code=%1$s is replaced.
                urlToLoad = url.replace("auth_code=%1\$s", "auth_code=${response.body()?.data!!.auth_code}", false)

            } else if (url.indexOf("auth_code", 0) == -1) {
                if (url.indexOf("?", 0) > 0) {
                    urlToLoad = "$url&auth_code=${response.body()?.data!!.auth_code}"
                } else {
                    urlToLoad = "$url?auth_code=${response.body()?.data!!.auth_code}"
                }

            } else {
                // Reached only when url starts with auth_code; the empty result makes the original
                // url load below.
                urlToLoad = ""
            }

            if (urlToLoad.isNotEmpty()) {
                Utils.log("load auth android_url = $urlToLoad")
                webView.loadUrl(urlToLoad)
            } else {

                Utils.log("load android_url = $url")
                webView.loadUrl(url)
            }
        }
    }

    /**
     * The ticket dialog appears only when the offer has an image and both texts; it cannot be
     * closed by tapping outside, and its second button claims the ticket and closes.
     */
    private var ticketInfoCallback = object : Callback<ApiResponse<SendTicket>> {
        override fun onResponse(call: Call<ApiResponse<SendTicket>>, response: Response<ApiResponse<SendTicket>>) {
            if (!response.isSuccessful || response.body()?.data == null) {
                return
            }
            val data = response.body()?.data
            if (data?.image.isNullOrEmpty() || data?.text_left.isNullOrEmpty() || data?.text_right.isNullOrEmpty()) return
            ticketDialog.cancelOutside(false)
                    .setActivityTicket(data)
                    .setSecondButton(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            userApi.postSendTicket(dataManager.getUserToken()).enqueue(ticketResultCallback)
                            ticketDialog.dismiss()
                        }
                    })
                    .show()
        }

        override fun onFailure(call: Call<ApiResponse<SendTicket>>, t: Throwable) {
        }
    }
    /**
     * Shows the server's result text, or a fixed message when the body is missing; network
     * failures are silent.
     */
    private var ticketResultCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            toast.show(response.body()?.result ?: "领取出错")
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        }
    }

    inner class JsInterface {
        /**
         * JavaScript interface methods run on a WebView background thread, so methods that touch
         * views or start activities move that work with runOnUiThread or webView.post, while the
         * share setters only store strings. This method always uses the WECHAT_KEY app id.
         */
        @JavascriptInterface
        fun launchMiniProgram(wx_userid: String, wx_path: String) {
            runOnUiThread {
                Log.d("upsilon", "JavascriptInterface > wx_userid:$wx_userid, wx_path:$wx_path ")
                val wx_appid = Utils.getMetaData(this@WebViewActivity, "WECHAT_KEY")
                val api = WXAPIFactory.createWXAPI(this@WebViewActivity, wx_appid)
                val req = WXLaunchMiniProgram.Req()
                req.userName = wx_userid
                req.path = wx_path
                req.miniprogramType = 0
                api.sendReq(req)
            }
        }

        /**
         * Called by the script from loadShareInfo; the value is read when the more button is
         * tapped.
         */
        @JavascriptInterface
        fun sharedTitle(title: String) {
            Log.d("upsilon", "JavascriptInterface sharedTitle > $title ")
            jsShareTitle = title
        }

        @JavascriptInterface
        fun sharedURL(url: String) {
            Log.d("upsilon", "JavascriptInterface sharedURL > $url ")
            jsShareUrl = url
        }

        /**
         * name is the page's JavaScript function to call back; the device id is passed as a
         * single-quoted string, or an empty one when SmAntiFraud returns null. Example: name onId
         * gives javascript:onId('<id>').
         */
        @JavascriptInterface
        fun getDeviceId(name: String) {
            Log.d("upsilon", "JavascriptInterface name > $name script name = " + "javascript:$name('${SmAntiFraud.getDeviceId() ?: ""}')")
            webView.post {
                val script = "javascript:$name('${SmAntiFraud.getDeviceId() ?: ""}')"
                webView.loadUrl(script)
            }
        }

        @JavascriptInterface
        fun sharedImgURL(img_url: String) {
            Log.d("upsilon", "JavascriptInterface sharedImgURL > $img_url ")
            jsShareImg = img_url
        }

        @JavascriptInterface
        fun sharedDesc(desc: String) {
            Log.d("upsilon", "JavascriptInterface sharedDesc > $desc ")
            jsShareDesc = desc
        }

        /**
         * Lets the page close this screen.
         */
        @JavascriptInterface
        fun close() {
            finish()
        }

        /**
         * The image is loaded at its original size (Int.MIN_VALUE is Glide's original-size marker)
         * and sharing starts only once it is ready, so a failed load shares nothing. Types: 0
         * Weibo, not offered on API 26; 1 WeChat; 2 WeChat Moments; 13 SMS and 14 email as the
         * text "title \n desc \n url"; other values do nothing.
         */
        @JavascriptInterface
        fun shareWithOriginUI(type: Int, title: String, desc: String, img: String, url: String) {
            runOnUiThread {
            if (!isFinishing) {
                Glide.with(this@WebViewActivity as Activity).asBitmap().load(img)
                        .into(object : CustomTarget<Bitmap>(Int.MIN_VALUE, Int.MIN_VALUE) {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                val action = ShareAction(this@WebViewActivity)
                                val image = UMImage(this@WebViewActivity, resource)
                                val text = "$title \n $desc \n $url"
                                val web = UMWeb(url)
                                web.setTitle(title)
                                web.setThumb(image)
                                web.setDescription(desc)
                                when (type) {
                                    0 -> {
                                        if (Build.VERSION.SDK_INT != 26) {
                                            action.setPlatform(SHARE_MEDIA.SINA)
                                            action.withMedia(web).share()
                                        } else {
                                            HomeInnToastDialog(this@WebViewActivity).show("微博分享失败")
                                        }
                                    }
                                    1 -> {
                                        action.setPlatform(SHARE_MEDIA.WEIXIN)
                                        action.withMedia(web).share()
                                    }
                                    2 -> {
                                        action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        action.withMedia(web).share()
                                    }
                                    13 -> {
                                        action.setPlatform(SHARE_MEDIA.SMS)
                                        action.withText(text).share()
                                    }
                                    14 -> {
                                        action.setPlatform(SHARE_MEDIA.EMAIL)
                                        action.withText(text).share()
                                    }
                                }
                            }

                            override fun onLoadCleared(drawable: Drawable?) {}
                        })
            }
            }
        }

        /**
         * Seven-argument variant: adds 3 and 4 to share the image alone to WeChat or Moments, and
         * 5 to share a mini program card built from url, user and path, with the same image-first
         * loading.
         */
        @JavascriptInterface
        fun shareWithOriginUI(type: Int, title: String, desc: String, img: String, url: String, user: String, path: String) {
            runOnUiThread {
                if (!isFinishing) {
                    Glide.with(this@WebViewActivity as Activity).asBitmap().load(img)
                            .into(object : CustomTarget<Bitmap>(Int.MIN_VALUE, Int.MIN_VALUE) {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    val action = ShareAction(this@WebViewActivity)
                                    val image = UMImage(this@WebViewActivity, resource)
                                    val text = "$title \n $desc \n $url"
                                    val web = UMWeb(url)
                                    web.setTitle(title)
                                    web.setThumb(image)
                                    web.setDescription(desc)
                                    image.setThumb(image)
                                    when (type) {
                                        0 -> {
                                            if (Build.VERSION.SDK_INT != 26) {
                                                action.setPlatform(SHARE_MEDIA.SINA)
                                                action.withMedia(web).share()
                                            } else {
                                                HomeInnToastDialog(this@WebViewActivity).show("微博分享失败")
                                            }
                                        }
                                        1 -> {
                                            action.setPlatform(SHARE_MEDIA.WEIXIN)
                                            action.withMedia(web).share()
                                        }
                                        2 -> {
                                            action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                            action.withMedia(web).share()
                                        }
                                        3 -> {
                                            action.setPlatform(SHARE_MEDIA.WEIXIN)
                                            action.withMedia(image).share()
                                        }
                                        4 -> {
                                            action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                            action.withMedia(image).share()
                                        }
                                        5 -> {
                                            val min = UMMin(url)
                                            min.setThumb(image)
                                            min.setTitle(title)
                                            min.setDescription(desc)
                                            min.setPath(path)
                                            min.setUserName(user)
                                            action.setPlatform(SHARE_MEDIA.WEIXIN)
                                            action.withMedia(min).share()
                                        }
                                        13 -> {
                                            action.setPlatform(SHARE_MEDIA.SMS)
                                            action.withText(text).share()
                                        }
                                        14 -> {
                                            action.setPlatform(SHARE_MEDIA.EMAIL)
                                            action.withText(text).share()
                                        }
                                    }
                                }

                                override fun onLoadCleared(drawable: Drawable?) {}
                            })
                }
            }
        }
    }

}
