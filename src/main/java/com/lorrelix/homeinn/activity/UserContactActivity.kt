/*
 * Lists contacts from getContacts in a RecyclerView and uses one tap handler for two modes, chosen
 * by is_sel at creation. Loading runs from onResume through loadData, and contactsCallback maps
 * the answer to a status view: a server or network error, an empty list, or done.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ContactAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Contact
import kotlinx.android.synthetic.main.activity_user_contact.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's frequent contacts. With "is_sel" (the order form's guest picker) a tapped contact goes
 * back as "name"/"phone" with RESULT_OK; otherwise it opens ContactEditorActivity to edit or
 * delete it. The add button opens the editor empty. The list is reloaded on every resume, so
 * changes made in the editor show on return.
 */
class UserContactActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var adapter: ContactAdapter
    /**
     * Set once from is_sel in onCreate; the tap handler reads it on every tap.
     */
    private var selModel = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first, because both the title and the tap handler depend on it.
        selModel = intent.getBooleanExtra("is_sel", false)
        setContentView(R.layout.activity_user_contact)
        changeTitle(if (selModel) "选择联系人" else "常住联系人")
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        adapter = ContactAdapter(this) { contact ->
            if (selModel) {
                // Picker mode returns the contact and closes; the editor is never opened in this
                // mode.
                setResult(Activity.RESULT_OK, Intent().putExtra("name", contact.name).putExtra("phone", contact.phone))
                finish()
            } else {
                // Edit mode passes every field plus edit=true so the editor can prefill; the
                // number travels as "mobile" here but as "phone" in picker mode.
                startActivity(Intent(this, ContactEditorActivity::class.java)
                        .putExtra("edit", true)
                        .putExtra("id", contact.id)
                        .putExtra("name", contact.name)
                        .putExtra("mobile", contact.phone)
                        .putExtra("ctf_type", contact.ctf_type)
                        .putExtra("ctf", contact.ctf))
            }
        }
        contact_list.layoutManager = LinearLayoutManager(this)
        contact_list.adapter = adapter
        // With no extras, the editor opens for a new contact.
        add_btn.setOnClickListener { startActivity(Intent(this, ContactEditorActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, the first one after onCreate included, so onCreate needs no load
        // call of its own.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        userApi.getContacts(dataManager.getAuthToken(), 0).enqueue(contactsCallback)
    }

    private val contactsCallback = object : Callback<ApiResponse<Array<Contact>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Contact>>>, response: Response<ApiResponse<Array<Contact>>>) {
            val body = response.body()
            // No HTTP success or no body gives the server-error status with View.VISIBLE passed as
            // the last argument, and no toast.
            if (!response.isSuccessful || body == null) {
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_network_icon, getString(R.string.label_api_no_response), View.VISIBLE)
                return
            }
            // A server refusal shows its message twice: once as a toast and once in the status
            // view.
            if (body.result_code != 0) {
                toast.show(body.result)
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_network_icon, body.result, View.VISIBLE)
                return
            }
            // Null data is treated as an empty list, which leads to the no-data status rather than
            // an error.
            val contacts = body.data ?: arrayOf()
            // The adapter gets the list before the status is chosen, empty lists included.
            adapter.updateContacts(contacts)
            if (contacts.isEmpty()) showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "还没有常住联系人")
            else showStatus(STATUS_DONE)
        }

        override fun onFailure(call: Call<ApiResponse<Array<Contact>>>, t: Throwable) {
            // A transport failure uses the network status instead of the server one, with the same
            // message.
            showStatus(STATUS_ERROR_NETWORK, R.drawable.no_network_icon, getString(R.string.label_api_no_response), View.VISIBLE)
        }
    }
}
