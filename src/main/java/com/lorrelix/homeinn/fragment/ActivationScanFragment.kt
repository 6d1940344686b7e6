/*
 * Runs a camera preview with a barcode viewfinder and reacts to decoded codes, opening web links
 * and showing other text as a toast. The camera opens only once a drawing surface exists. onResume
 * opens it directly when hasSurface is set; otherwise it registers this fragment as the
 * SurfaceHolder callback, so surfaceCreated opens it later. initCamera builds a
 * CaptureActivityHandler with this fragment as its ScanResultCallback, and that handler calls back
 * into getHandler, drawViewfinder, handleDecode and the methods that forward to the host activity.
 * onPause stops the handler and closes the camera driver, so each resume starts the cycle again.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.support.v4.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.zxing.google.DecodeFormat
import com.zxing.google.ScanResult
import com.zxing.google.android.camera.CameraManager
import com.zxing.google.android.decoding.CaptureActivityHandler
import com.zxing.google.android.decoding.InactivityTimer
import com.zxing.google.android.callback.ScanResultCallback
import com.zxing.google.android.view.ViewfinderView
import java.util.Vector

@Instrumented
class ActivationScanFragment : Fragment(), SurfaceHolder.Callback, ScanResultCallback {
    /**
     * Stays null while the camera is closed or failed to open.
     */
    private var handler: CaptureActivityHandler? = null
    private var viewfinderView: ViewfinderView? = null
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed and onViewCreated, so a recreated view
     * always waits for a new surface.
     */
    private var hasSurface: Boolean = false
    /**
     * Both this and characterSet are null whenever the handler is built, so it gets no format or
     * charset hints.
     */
    private var decodeFormats: Vector<DecodeFormat>? = null
    private var characterSet: String? = null
    private var inactivityTimer: InactivityTimer? = null
    private var surfaceView: SurfaceView? = null

    override fun getHandler(): Handler? {
        return handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any CameraManager.get() call in onResume or onPause.
        CameraManager.init(activity!!.application)
        inactivityTimer = InactivityTimer(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewfinderView = view!!.findViewById(R.id.viewfinder_view)
        surfaceView = view.findViewById(R.id.preview_view)
        hasSurface = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_activation_scan, container, false)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(pageName)
        val surfaceHolder = surfaceView!!.holder
        if (hasSurface) {
            initCamera(surfaceHolder)
        } else {
            surfaceHolder.addCallback(this)
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
        // Reset after initCamera may already have passed the current values to the handler.
        decodeFormats = null
        characterSet = null
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
        if (handler != null) {
            // The decode handler stops before the camera driver closes, so decoding does not run
            // against a closed camera.
            handler!!.quitSynchronously()
            handler = null
        }
        CameraManager.get().closeDriver()
    }

    override fun onDestroy() {
        // Relies on onCreate and onViewCreated having set both fields.
        inactivityTimer!!.shutdown()
        viewfinderView!!.release()
        super.onDestroy()
    }

    private fun initCamera(surfaceHolder: SurfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder)
        } catch (e: Exception) {
            // A failed open is swallowed and the handler stays null, so no decoding happens until
            // the next resume.
            return
        }

        // An existing handler is reused rather than replaced.
        if (handler == null) {
            handler = CaptureActivityHandler(this, decodeFormats,
                    characterSet)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int,
                                height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice before
        // surfaceDestroyed.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
        // Below API 11, the push-buffers type is set again on the new surface.
        if (Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun drawViewfinder() {
        viewfinderView!!.drawViewfinder()
    }

    override fun handleDecode(obj: ScanResult, barcode: Bitmap) {
        // Each decode counts as activity for the inactivity timer.
        inactivityTimer!!.onActivity()
        val string = obj.barcodeFormat.toString() + ":" + obj.text
        if ("" != string) {
            // web links open in a browser, any other text is shown as a toast
            val resultString = obj.text
            // The "http" prefix also matches https links.
            if (resultString != null && resultString != "" && resultString.startsWith("http")) {
                val uri = Uri.parse(resultString)
                val intent = Intent()
                intent.data = uri
                intent.action = "android.intent.action.VIEW"
                // Below API 13 the intent targets the stock browser class; from 13 on, the system
                // chooses the handling app.
                if (Build.VERSION.SDK_INT < 13) {
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                }
                startActivity(intent)
            } else {
                Toast.makeText(activity, obj.text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getViewfinderView(): ViewfinderView {
        // Throws if called before onViewCreated has found the view.
        return viewfinderView!!
    }

    override fun setResultIntent(data: Intent?) {
        // This and the next two methods forward the handler's requests to the host activity and do
        // nothing once the fragment is detached.
        activity?.setResult(Activity.RESULT_OK, data)
    }

    override fun finishActivity() {
        activity?.finish()
    }

    override fun launchIntent(data: Intent?) {
        activity?.startActivity(data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private var pageName = "ActivationScanFragment"
    }
}
