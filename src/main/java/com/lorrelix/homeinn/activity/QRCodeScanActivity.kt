/*
 * Scans barcodes with the camera and acts on the decoded text. The camera opens only once a
 * preview surface exists: onResume calls loadFestivalProgress, which opens it at once if
 * hasSurface is set, or else registers this activity as the SurfaceHolder callback so that
 * surfaceCreated opens it. onPause stops the CaptureActivityHandler and closes the camera driver,
 * so each resume starts from a closed camera and a null handler. The scanner classes reach back
 * into the activity through the CaptureCallback methods, and handleDecode ends the flow. That flow
 * returns the text to the caller when started with from="h5", opens http links in WebViewActivity,
 * or shows the text in a toast.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Toast

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.util.Utils
import com.zxing.google.BarcodeFormat
import com.zxing.google.Result
import com.zxing.google.android.camera.CameraManager
import com.zxing.google.android.decoding.CaptureActivityHandler
import com.zxing.google.android.decoding.InactivityTimer
import com.zxing.google.android.callback.CaptureCallback
import com.zxing.google.android.view.ViewfinderView
import kotlinx.android.synthetic.main.activity_activation_scan.*

import java.util.Vector

class QRCodeScanActivity : BaseActivity(), SurfaceHolder.Callback, CaptureCallback {

    /**
     * Null while the camera is closed; openCamera creates it, and onPause stops it and clears it.
     */
    private var captureHandler: CaptureActivityHandler? = null
    private var viewfinderView: ViewfinderView? = null
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether loadFestivalProgress
     * can open the camera immediately.
     */
    private var hasSurface: Boolean = false
    /**
     * Nothing here assigns these two fields anything but null, so the capture handler is always
     * built with null formats and a null character set.
     */
    private var decodeFormats: Vector<BarcodeFormat>? = null
    private var characterSet: String? = null
    private var inactivityTimer: InactivityTimer? = null
    private var surfaceView: SurfaceView? = null
    /**
     * An empty value means normal mode; "h5" switches decoding and Back to returning a result to
     * the caller.
     */
    private var fromSource = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_scan)
        // CameraManager must be initialized before any CameraManager.get() call in openCamera or
        // onPause.
        CameraManager.initialize(this)
        inactivityTimer = InactivityTimer(this)
        viewfinderView = findViewById(R.id.viewfinder_view) as ViewfinderView
        surfaceView = findViewById(R.id.preview_view) as SurfaceView
        hasSurface = false
        setNavigationSplitVisible(false)
        changeNavigationIcon(R.drawable.ic_arrow_left_white)
        changeNavigationBackgroundColor(R.color.transparent)
        // With the "change" extra, the manual-entry button is hidden, and handleDecode returns
        // without acting on the scan.
        if (intent.getBooleanExtra("change", false)) {
            btn_activation_input.visibility = View.GONE
        } else {
            btn_activation_input.visibility = View.VISIBLE
        }
        btn_activation_input.setOnClickListener {
            Analytics.track("user_scan_enter")
            val intent = Intent(this, ActivationInputActivity::class.java)
            start(intent)
        }

        if (intent.hasExtra("from")) {
            fromSource = intent.getStringExtra("from")
        }
    }

    /**
     * Called from onResume. If the surface survived, the camera opens now; otherwise opening waits
     * for surfaceCreated.
     */
    private fun loadFestivalProgress() {
        val surfaceHolder = surfaceView!!.holder
        if (hasSurface) {
            openCamera(surfaceHolder)
        } else {
            surfaceHolder.addCallback(this)
            // API levels below 11 need the push-buffers surface type for a camera preview.
            if (Build.VERSION.SDK_INT < 11) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            }
        }
        decodeFormats = null
        characterSet = null
    }

    /**
     * If openDriver throws, the method returns silently and creates no handler, so no decoding
     * happens until the next resume or surface creation.
     */
    private fun openCamera(surfaceHolder: SurfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder)
        } catch (e: Exception) {
            return
        }

        // A handler that already exists is reused, so a second call does not start a second decode
        // loop.
        if (captureHandler == null) {
            captureHandler = CaptureActivityHandler(this, decodeFormats, characterSet)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    /**
     * The hasSurface check stops the camera from opening twice when the surface is created again
     * while the flag is still set.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!hasSurface) {
            hasSurface = true
            openCamera(holder)
        }
        if (Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        hasSurface = false
    }

    override fun getViewfinderView(): ViewfinderView {
        return viewfinderView!!
    }

    /**
     * Returns null whenever the camera is closed, for example after onPause.
     */
    override fun handler(): Handler? {
        return captureHandler as Handler?
    }

    override fun handleDecode(obj: Result, bitmap: Bitmap?) {
        // Every decoded result is reported to the inactivity timer before it is examined.
        inactivityTimer!!.onActivity()
        val resultString = obj.getBarcodeFormat().toString() + ":" + obj.getText()
        if (resultString == "") {
            return
        } else {
            Utils.log("Result:" + resultString)
            val strResult = obj.getText()
            if (intent.getBooleanExtra("change", false)) {
                return
            }

            // When opened from a web page, hand the scanned text back instead of acting on it
            if (!fromSource.isNullOrBlank() && fromSource == "h5") {
                val resultIntent = Intent()
                resultIntent.putExtra("scan_result", obj.getText())
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                // Only text beginning with "http" opens in the web view; any other non-empty text,
                // or empty text, falls to the toast.
                if (strResult != null && strResult != "" && strResult.startsWith("http")) {
                    val intent = Intent(this, WebViewActivity::class.java)
                            .putExtra("url_data", strResult)
                    // A token is sent only when the link both contains "auth_code" and points at
                    // the same host as the API base URL.
                    if (strResult.contains("auth_code") && isApiHost(strResult)) {
                        intent.putExtra("need_token", true)
                    }
                    intent.putExtra("from", "qr")
                    startActivity(intent)
                } else {
                    Toast.makeText(this, obj.getText(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun drawViewfinder() {
        viewfinderView!!.drawViewfinder()
    }

    /**
     * Hosts are compared ignoring case. A scanned URL or base URL with no parsable host yields
     * false, so no token is requested.
     */
    private fun isApiHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        val apiHost = Uri.parse(ApiFactory.baseUrl().toString()).host ?: return false
        return host.equals(apiHost, ignoreCase = true)
    }

    /**
     * The capture handler uses result, quit and start to set the result, finish the activity and
     * launch another screen.
     */
    override fun result(result: Int, data: Intent?) {
        setResult(result, data)
    }

    override fun quit() {
        this.finish()
    }

    override fun start(intent: Intent?) {
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        loadFestivalProgress()
    }

    override fun onBackPressed() {
        // In h5 mode, Back reports RESULT_CANCELED so the calling page can tell a cancelled scan
        // from a scan with a result.
        if (!fromSource.isNullOrBlank() && fromSource == "h5") {
            val resultIntent = Intent()
            setResult(Activity.RESULT_CANCELED, resultIntent)
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The handler is stopped synchronously before closeDriver releases the camera. Clearing it
        // makes the next openCamera build a fresh handler.
        if (captureHandler != null) {
            captureHandler!!.quitSynchronously()
            captureHandler = null
        }
        CameraManager.get().closeDriver()
    }

    override fun onDestroy() {
        // Both objects are created in onCreate, and they are released here before the superclass
        // teardown.
        inactivityTimer!!.shutdown()
        viewfinderView!!.recycle()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
