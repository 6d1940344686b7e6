/*
 * Lets a signed-in user add a frequent contact, or edit or delete an existing one, chosen by the
 * boolean "edit" extra read in onCreate. onCreate fills the fields from intent extras and wires
 * the add button. That button checks the input, builds a form map with the stored auth token and
 * posts it through the user API. The delete menu item asks for confirmation and then posts the
 * contact id. All three requests share one callback and one call field, so only the latest call
 * can be cancelled in onDestroy.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactEditorActivity : BaseActivity() {

    private lateinit var nameInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var ctfInput: EditText

    /**
     * Set once from the intent in onCreate. It decides the title, whether the fields are filled
     * from a stored contact, whether the delete menu appears, and whether saving posts an update
     * or a create.
     */
    private var editMode = false

    /**
     * Both stay empty unless editMode is on, so creating a contact sends no id and uses the
     * default document type.
     */
    private var contactId = ""
    private var contactCtfType = ""

    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog

    private lateinit var userApi: UserAPIService

    /**
     * One callback instance serves create, update and delete. contactCall holds only the request
     * enqueued most recently, which is the one onDestroy cancels.
     */
    private val contactCallback = ContactCallback()
    private var contactCall: Call<ApiResponse<Any>>? = null

    /**
     * Dismisses the progress dialog, then picks a toast. result_code 0 shows the server's result
     * text and passes a block that sets RESULT_OK and finishes. An HTTP success with any other
     * code shows that server text but keeps the screen open. A null or unsuccessful response shows
     * the generic no-response label.
     */
    private inner class ContactCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                toastDialog.show(response.body()?.result) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } else {
                if (response != null && response.isSuccessful) {
                    toastDialog.show(response.body()?.result)
                } else {
                    toastDialog.show(R.string.label_api_no_response)
                }
            }
        }

        /**
         * Unlike onResponse, this logs the throwable before showing the generic label. A cancelled
         * call returns early because onDestroy has already dismissed both dialogs.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            if (call?.isCanceled == true) return // the screen is gone
            Utils.logError(t.toString())
            progressDialog.dismiss()
            toastDialog.show(R.string.label_api_no_response)
        }
    }

    private lateinit var toastDialog: HomeInnToastDialog
    /**
     * Cancels the call on its way and dismisses both dialogs so none outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        contactCall?.cancel()
        toastDialog.dismiss()
        progressDialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_contact)

        // Editing reads the "id", "ctf_type", "name", "mobile" and "ctf" extras. A new contact is
        // prefilled with name and mobile only when both of those extras are present.
        editMode = this.intent.getBooleanExtra("edit", false)
        changeTitle(if (editMode) "编辑常住联系人" else "新增常住联系人")

        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))
        toastDialog = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        dataManager = DataManager(this)
        nameInput = findViewById(R.id.contact_name_input)
        phoneInput = findViewById(R.id.contact_tel_input)
        ctfInput = findViewById(R.id.contact_ctf_input)

        if (editMode) {
            contactId = this.intent.getStringExtra("id")
            contactCtfType = this.intent.getStringExtra("ctf_type")
            nameInput.setText(this.intent.getStringExtra("name"), TextView.BufferType.EDITABLE)
            phoneInput.setText(this.intent.getStringExtra("mobile"), TextView.BufferType.EDITABLE)
            ctfInput.setText(this.intent.getStringExtra("ctf"), TextView.BufferType.EDITABLE)

        } else {
            if (this.intent.hasExtra("name") && this.intent.hasExtra("mobile")) {
                nameInput.setText(this.intent.getStringExtra("name"), TextView.BufferType.EDITABLE)
                phoneInput.setText(this.intent.getStringExtra("mobile"), TextView.BufferType.EDITABLE)
            }
        }
        // Appends to any filters already on the name field instead of replacing them, so earlier
        // limits keep working.
        nameInput.filters = nameInput.filters + EmojiFilter()








        findViewById<Button>(R.id.contact_add_btn).setOnClickListener {
            val contactName = nameInput.text.toString().trim()
            val contactPhone = phoneInput.text.toString().trim()
            val contactCtf = ctfInput.text.toString().trim()
            // After trimming, the name must be non-empty and the phone at least 11 characters
            // long; the document field is optional. If either check fails, a warning is shown and
            // nothing is sent.
            if (contactName.isNotEmpty() && contactPhone.length >= 11) {
                progressDialog.show()

                val param: HashMap<String, String> = hashMapOf(
                        "auth_token" to dataManager.getAuthToken(),
                        "name" to contactName,
                        "mobile" to contactPhone)

                // Document fields are sent only when a number was typed. The type comes from the
                // edited contact or falls back to "ID", so a new contact with number "123" sends
                // ctf_type "ID".
                if (contactCtf.isNotEmpty()) {
                    param["ctf_type"] = if (contactCtfType.isNotEmpty()) contactCtfType else "ID"
                    param["ctf_no"] = contactCtf
                }

                // An update adds the contact id to the same map. Both branches store the call so
                // that it can be cancelled.
                if (editMode) {
                    param["id"] = contactId

                    contactCall = userApi.postUpdateContact(param).apply { enqueue(contactCallback) }

                } else {
                    contactCall = userApi.postNewContact(param).apply { enqueue(contactCallback) }
                }

            } else {
                toastDialog.show(R.string.warning_right_input)
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The delete item exists only when editing, since deleting needs the contact id taken from
        // the intent.
        if (editMode) {
            menuInflater.inflate(R.menu.menu_del_contact, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.del -> {
                loadFestivalProgress()

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    /**
     * Builds a confirmation dialog. The first button only dismisses it, and the second starts the
     * delete through setupToolbar.
     */
    private fun loadFestivalProgress() {

        val alertDialog = HomeInnAlertDialog(this)
        alertDialog.setContent("删除这个联系人嘛?")
        alertDialog.setFirstButton("否", DismissDialogListener(alertDialog))
        alertDialog.setSecondButton("确定删除", View.OnClickListener {
            setupToolbar()
        })
        alertDialog.show()

    }


    /**
     * Posts the auth token and contactId to the delete endpoint. It reuses contactCallback, so a
     * successful delete also finishes with RESULT_OK.
     */
    private fun setupToolbar() {
        progressDialog.show()
        val param: HashMap<String, String> = hashMapOf(
                "auth_token" to dataManager.getAuthToken(),
                "id" to contactId

        )
        contactCall = userApi.postDeleteContact(param).apply { enqueue(contactCallback) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result for request code 114 that carries data refills the name and phone, reading
        // its "name" and "phone" extras.
        if (requestCode == 114 && resultCode == Activity.RESULT_OK && data != null) {
            nameInput.setText(data.getStringExtra("name"))
            phoneInput.setText(data.getStringExtra("phone"))
        }
    }

    /**
     * Replaces each inserted chunk of text with a copy of the source that has the matched
     * characters removed.
     */
    private class EmojiFilter : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            return stripEmoji(source)
        }

        /**
         * Walks the text one UTF-16 char at a time. A matched surrogate pair drops two chars, a
         * char followed by the keycap mark drops two, and a matched single char drops one;
         * everything else is copied.
         */
        private fun stripEmoji(tmp: CharSequence): CharSequence {
            val sb = StringBuilder()
            var i = 0
            while (i < tmp.length) {
                val codePoint = tmp[i]
                var shift = 1
                var skip = false
                // A high surrogate whose value falls outside the range is appended alone with
                // shift 1. Its low surrogate is then checked as an ordinary char on the next pass
                // and kept.
                if (codePoint >= '\ud800' && codePoint <= '\udbff') {
                    if (tmp.length > 1) {
                        val c = 65536 + (codePoint - '\ud800') * 1024 + (tmp[i + 1] - '\udc00')
                        if (c in 118784..128895) {
                            skip = true
                            shift = 2
                        }
                    }
                } else {
                    if (codePoint in '\u2100'..'\u27ff' && codePoint != '\u263b'
                            || codePoint in '\u2b05'..'\u2b07'
                            || codePoint in '\u2934'..'\u2935'
                            || codePoint in '\u3297'..'\u3299'
                            || codePoint == '\u00a9' || codePoint == '\u00ae'
                            || codePoint == '\u303d' || codePoint == '\u3030'
                            || codePoint == '\u2b55' || codePoint == '\u2b1c'
                            || codePoint == '\u2b1b' || codePoint == '\u2b50'
                            || codePoint == '\u231a'
                    ) {
                        skip = true
                    }
                    if (!skip && tmp.length > 1 && i < tmp.length - 1 && tmp[i + 1] == '\u20e3') {
                        skip = true
                        shift = 2
                    }
                }
                if (skip) {
                    i += shift
                    continue
                }
                sb.append(codePoint)
                i += shift
            }
            return sb.toString()
        }
    }

}
