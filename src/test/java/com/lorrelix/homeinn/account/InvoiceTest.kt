/*
 * Drives the invoice-title screens through Robolectric against the test backend. A title typed
 * into the add screen is saved, then found again through the add screen's search by part of its
 * name. It is then renamed from the detail screen and deleted through the row's swipe menu. Each
 * new screen is built from the intent the previous one started, read with
 * shadowOf(...).nextStartedActivity, so the steps must run in this order. The list activity stays
 * alive throughout and is paused and resumed whenever it must reload. A second test checks that a
 * missing tax code stops the save.
 */
package com.lorrelix.homeinn.account

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UserInvoiceActivity
import com.lorrelix.homeinn.activity.UserInvoiceAddActivity
import com.lorrelix.homeinn.activity.UserInvoiceDetailActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J23: an invoice title added from the list, found again by company name, edited, then deleted. */
@RunWith(AppTestRunner::class)
class InvoiceTest {
    private val context = RuntimeEnvironment.application

    private fun text(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /**
     * Presses the title bar's right button, which saves, then passes the screen to
     * finishWithToast; every save step in this file goes through here.
     */
    private fun saved(a: Activity) {
        a.findViewById<View>(R.id.right_btn).performClick()
        finishWithToast(a)
    }

    @Test
    fun addSearchEdit() {
        freshUser(context)
        val ctl = Robolectric.buildActivity(UserInvoiceActivity::class.java).setup()
        val list = ctl.get()
        list.findViewById<View>(R.id.add_btn).performClick()
        val add = Robolectric.buildActivity(UserInvoiceAddActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        text(add, R.id.invoice_header_text, "如家测试科技有限公司")
        text(add, R.id.invoice_tax_text, "91310000TEST")
        saved(add)

        // A second add screen, opened with no intent. Typing only part of the saved company name,
        // 测试科技, is enough for the search list to offer the full title, and picking it fills in the
        // saved tax code.
        val again = Robolectric.buildActivity(UserInvoiceAddActivity::class.java).setup().get()
        text(again, R.id.invoice_header_text, "测试科技")
        val found = again.findViewById<RecyclerView>(R.id.rv_search)
        waitFor("search") { row(found, "如家测试科技有限公司") != null }
        row(found, "如家测试科技有限公司")!!.performClick()
        assertEquals("91310000TEST", again.findViewById<EditText>(R.id.invoice_tax_text).text.toString())

        // Pausing and resuming the list screen makes it load again, and the wait below depends on
        // that reload.
        ctl.pause().resume()
        val rv = list.findViewById<RecyclerView>(R.id.invoice_list)
        waitFor("listed") { row(rv, "如家测试科技有限公司") != null }
        clickRow(rv, "如家测试科技有限公司")
        val detail = Robolectric.buildActivity(UserInvoiceDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        text(detail, R.id.invoice_header_text, "如家改名有限公司")
        saved(detail)
        ctl.pause().resume()
        waitFor("edited") { row(rv, "如家改名有限公司") != null && row(rv, "如家测试科技有限公司") == null }
        // the row's swipe menu: delete
        fun menu(v: View): View? = if (v is com.an.xrecyclerview.swipemenu.SwipeMenuView) (v as android.view.ViewGroup).getChildAt(0)
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { menu(g.getChildAt(it)) } }
        // Gives the list real bounds, 1080 wide and 5000 tall, so the row has a top and bottom to
        // aim the touch at.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 5000)
        val r = row(rv, "如家改名有限公司")!!
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) // the list notes the touched row
            // Down, then up, at x 10 and the row's vertical middle: a row spanning 200 to 400 is
            // touched at 300.
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 10f, (r.top + r.bottom) / 2f, 0))
        // menu searches the row depth-first for the first SwipeMenuView and clicks that view's
        // first child, the delete action.
        menu(r)!!.performClick()
        waitFor("delete answer") { toastText() != null }
        assertEquals("删除成功", toastText())
        closeToast() // the list reloads once the toast closes
        val none = context.getString(R.string.warning_no_invoice_data)
        waitFor("deleted") { texts(list.window.decorView).contains(none) }
    }

    @Test
    fun emptyTaxCodeIsCaught() {
        freshUser(context)
        val add = Robolectric.buildActivity(UserInvoiceAddActivity::class.java).setup().get()
        text(add, R.id.invoice_header_text, "如家测试科技有限公司")
        add.findViewById<View>(R.id.right_btn).performClick()
        assertEquals(context.getString(R.string.warning_not_complete_input), toastText())
        // The toast is read at once, without waiting, so the check runs before any request. The
        // screen stays open so the missing field can still be filled.
        assertTrue(!add.isFinishing)
    }
}
