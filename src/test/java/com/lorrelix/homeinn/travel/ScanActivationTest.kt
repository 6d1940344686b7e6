/*
 * Feeds a generated QR image to the scanner, then tests ActivationInputActivity. The scan path
 * calls surfaceCreated by hand before CameraManager.get().showFrame delivers the bitmap. The
 * decoded link must open WebViewActivity with need_token set. The activation part enters a
 * malformed code, a new code, and the same code again. It expects the format warning, then
 * success, then the already-used message.
 */
package com.lorrelix.homeinn.travel

import android.graphics.Bitmap
import android.graphics.Color
import android.view.SurfaceView
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActivationInputActivity
import com.lorrelix.homeinn.activity.QRCodeScanActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.waitFor
import com.zxing.google.android.camera.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J39: scan a QR code, then enter an activation code and see the result. */
@RunWith(AppTestRunner::class)
class ScanActivationTest {
    /**
     * Draws the encoded matrix into pixels row by row. Index i maps to x = i % 240 and y = i /
     * 240, so i = 481 is x 1, y 2. Set bits become black.
     */
    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val px = IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun scanALinkOpensItWithTheTokenThenAnActivationCodeIsTakenOnce() {
        login()
        val scan = Robolectric.buildActivity(QRCodeScanActivity::class.java).setup().get()
        // The surface callback is invoked directly here, before showFrame hands over a frame.
        scan.surfaceCreated(scan.findViewById<SurfaceView>(R.id.preview_view).holder)
        val link = "http://127.0.0.1:18080/h5/coupon?auth_code=1"
        CameraManager.get().showFrame(qr(link))
        waitFor("decode") { shadowOf(scan).peekNextStartedActivity() != null }
        val web = shadowOf(scan).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(link, web.getStringExtra("url_data"))
        // The decoded link must be opened with the flag asking for the user's token.
        assertTrue(web.getBooleanExtra("need_token", false))

        scan.findViewById<android.view.View>(R.id.btn_activation_input).performClick()
        val input = Robolectric.buildActivity(ActivationInputActivity::class.java, shadowOf(scan).nextStartedActivity).setup().get()
        // Each entry waits for its expected toast through until, so a wrong message fails with the
        // screen and toast text in the error.
        fun enter(code: String, expect: String) {
            input.findViewById<EditText>(R.id.code_input).setText(code)
            input.findViewById<android.view.View>(R.id.code_btn).performClick()
            until(input, expect) { toastText() == expect }
        }
        enter("12345", input.getString(R.string.warning_right_input))
        // A fresh code for each run. The nanosecond clock mod 100000 is zero-padded to five digits
        // between a fixed prefix and suffix, so 1234 gives A0123407. This keeps the success case
        // from hitting a code an earlier run used.
        val code = "A" + (System.nanoTime() % 100000).toString().padStart(5, '0') + "07"
        enter(code, "激活成功")
        // Re-entering the same code must now be refused as used.
        enter(code, "激活码已使用")
    }
}
