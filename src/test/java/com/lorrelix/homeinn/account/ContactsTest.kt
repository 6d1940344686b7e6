/*
 * Drives the frequent-contacts screens through Robolectric. A fresh user adds a contact from the
 * list, renames it, and deletes it. Between edits the list is paused and resumed and then polled
 * until the rows show the change. Each editor is built from the intent the list just started, so
 * it opens in the mode the list chose. A second list instance built with is_sel acts as the guest
 * picker. A separate test checks that a short phone number is refused without leaving the editor.
 */
package com.lorrelix.homeinn.account

import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ContactEditorActivity
import com.lorrelix.homeinn.activity.UserContactActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J22: a frequent contact added from the list, edited and deleted through the editor. */
@RunWith(AppTestRunner::class)
class ContactsTest {
    private val context = RuntimeEnvironment.application

    private fun save(editor: ContactEditorActivity, name: String, phone: String) {
        editor.findViewById<EditText>(R.id.contact_name_input).setText(name)
        editor.findViewById<EditText>(R.id.contact_tel_input).setText(phone)
        // The same steps save a new contact and an edited one. The editor decides which from the
        // intent it was opened with.
        editor.findViewById<android.view.View>(R.id.contact_add_btn).performClick()
    }

    @Test
    fun addEditDelete() {
        freshUser(context)
        val ctl = Robolectric.buildActivity(UserContactActivity::class.java).setup()
        val list = ctl.get()
        val rv = list.findViewById<RecyclerView>(R.id.contact_list)
        list.findViewById<android.view.View>(R.id.add_btn).performClick()
        var editor = Robolectric.buildActivity(ContactEditorActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        save(editor, "李四", "13912345678")
        finishWithToast(editor)

        // Cycles the list through pause and resume, as returning from the editor would. The wait
        // then polls until the refreshed rows appear.
        ctl.pause().resume()
        waitFor("listed") { row(rv, "李四") != null }
        row(rv, "李四")!!.performClick()
        editor = Robolectric.buildActivity(ContactEditorActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The prefilled phone proves the editor opened on the tapped contact.
        assertEquals("13912345678", editor.findViewById<EditText>(R.id.contact_tel_input).text.toString())
        save(editor, "王五", "13912345679")
        finishWithToast(editor)

        ctl.pause().resume()
        // Requires the old name to be gone as well, so an edit that added a second contact fails
        // here.
        waitFor("edited") { row(rv, "王五") != null && row(rv, "李四") == null }
        // the booking form's guest picker (OrderSubmitActivity: is_sel) hands the chosen contact back
        val pick = Robolectric.buildActivity(UserContactActivity::class.java, android.content.Intent().putExtra("is_sel", true)).setup().get()
        val picks = pick.findViewById<RecyclerView>(R.id.contact_list)
        waitFor("picker") { row(picks, "王五") != null }
        row(picks, "王五")!!.performClick()
        // The picker answers with the contact's phone in its result and closes.
        assertEquals("13912345679", shadowOf(pick).resultIntent.getStringExtra("phone"))
        assertTrue(pick.isFinishing)
        // The original list is still live, so its rows can be tapped again after the picker.
        row(rv, "王五")!!.performClick()
        editor = Robolectric.buildActivity(ContactEditorActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        shadowOf(editor).clickMenuItem(R.id.del)
        // The delete menu item only asks first. The right button of the confirmation dialog
        // carries it out.
        latestDialog()!!.findViewById<android.view.View>(R.id.btn_right).performClick()
        finishWithToast(editor)
        ctl.pause().resume()
        waitFor("deleted") { row(rv, "王五") == null && !list.isFinishing }
    }

    @Test
    fun shortPhoneIsRefusedByTheEditor() {
        freshUser(context)
        val editor = Robolectric.buildActivity(ContactEditorActivity::class.java).setup().get()
        // Seven digits. The warning is asserted without waiting, so the refusal comes from the
        // editor itself before any request.
        save(editor, "李四", "1391234")
        assertEquals(context.getString(R.string.warning_right_input), toastText())
        assertEquals(false, editor.isFinishing)
    }
}
