/*
 * Hosts a barcode camera preview: it opens the camera on the SurfaceView's surface and attaches a
 * CaptureActivityHandler to drive decoding. hasSurface records whether the surface exists. If it
 * does, onResume opens the camera at once; if not, onResume waits for surfaceCreated. onPause
 * stops the handler and closes the camera driver, so each resume opens the camera again and builds
 * a new handler. onDestroy shuts down the inactivity timer, and CameraManager.init runs in
 * onCreate before any CameraManager.get() call.
 */
package com.zxing.google.android

import android.app.Fragment
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import com.google.zxing.BarcodeFormat
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.zxing.google.android.camera.CameraManager
import com.zxing.google.android.decoding.CaptureActivityHandler
import com.zxing.google.android.decoding.InactivityTimer
import com.zxing.google.android.view.ViewfinderView
import kotlinx.android.synthetic.main.fragment_activation_scan.*

import java.util.Vector

class ActivationScanFragment : Fragment(), SurfaceHolder.Callback {

    var viewfinderView: ViewfinderView? = null

    private var hasSurface: Boolean = false

    private var decodeFormats: Vector<BarcodeFormat>? = null

    private var characterSet: String? = null

    var inactivityTimer: InactivityTimer? = null
    var handler: CaptureActivityHandler? = null//扫描判断类

    private var surfaceView: SurfaceView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CameraManager.init(activity.application)
        inactivityTimer = InactivityTimer(activity)
    }
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewfinderView = viewfinder_view
        surfaceView = preview_view
        // A new view brings a new surface that has not been created yet, so the flag starts false.
        hasSurface = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activation_scan, container, false)
    }
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(TAG)
        // surfaceView is assigned in onViewCreated, which runs before onResume.
        val surfaceHolder = surfaceView!!.holder
        // If the surface already exists, no surfaceCreated callback will come, so the camera is
        // opened here.
        if (hasSurface) {
            initCamera(surfaceHolder)
        } else {
            surfaceHolder.addCallback(this)
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)// 设置缓冲
        }
        // These are cleared after the camera call, so a handler created later from surfaceCreated
        // receives null for both.
        decodeFormats = null
        characterSet = null
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(TAG)

        // The handler is quit and dropped before the driver closes, so the null check in
        // initCamera builds a new one on the next resume.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }
        CameraManager.get().closeDriver()
    }

    override fun onDestroy() {
        inactivityTimer!!.shutdown()
        viewfinderView!!.a()
        super.onDestroy()

    }

    /**
     * 初始化Camera

     * @param surfaceHolder
     */
    private fun initCamera(surfaceHolder: SurfaceHolder) {
        // If opening fails, the method returns without creating a handler, so decoding does not
        // start.
        try {
            CameraManager.get().openDriver(surfaceHolder)
        } catch (ioe: Exception) {
            return
        }

        if (handler == null) {
            handler = CaptureActivityHandler(this, decodeFormats, characterSet)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The flag stops a second initCamera when the camera was already opened for this surface.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
        // Below API 11 the push-buffer type is set again on the created surface.
        if (Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing the flag makes the next resume wait for surfaceCreated rather than open the
        // camera on a destroyed surface.
        hasSurface = false

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "ActivationScanFragment"
    }


}
