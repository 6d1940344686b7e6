/*
 * Bottom-sheet dialog that loads the signed-in user's saved contacts over the network, shows them
 * in a list, and hands the tapped contact or a "system contact" request back to the caller. The
 * init block builds the view and list once; onStart starts a fetch whenever no result is cached,
 * and the shared contactCallBack switches between four state layouts (progress, warning, no_data,
 * list) and refills the adapter. The contact field is the cache shared by onStart and the
 * callback, and the two listener fields are set through the setters before the user taps.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.UserSession
import com.lorrelix.homeinn.adapter.ContactAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Contact
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactChoiceDialog(
    context: Context,
    theme: Int = R.style.AppDialog_tans_Bottom
) : BaseDialog(context, theme) {
    /**
     * Cached fetch result; null means "nothing usable", which makes onStart refetch. A successful
     * response with an empty array is cached as non-null, so it is not refetched on the next show.
     */
    private var contact: Array<Contact>? = null
    private var view: View
    private lateinit var userApi: UserAPIService
    private lateinit var contactList: XRecyclerView
    private lateinit var adapter: ContactAdapter
    /**
     * Both listeners default to no-ops, so taps before the setters are called do nothing.
     */
    private var select: (Contact) -> Unit = {}
    private var system: () -> Unit = {}

    init {
        setBottomStyle()
        setCanceledOnTouchOutside(true)
        view = LayoutInflater.from(this.context).inflate(R.layout.dialog_contact_sel, null, false)
        setContentViews(view)
        userApi = ApiFactory.create(UserAPIService::class.java)
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // The chosen contact goes to the select listener first and the dialog is dismissed
        // afterwards.
        adapter = ContactAdapter(context) {
            select(it)
            dismiss()
        }
        contactList = view.findViewById<View>(R.id.contact_item_list) as XRecyclerView
        contactList.layoutManager = LinearLayoutManager(context)
        // Pull-to-load, refresh and swipe are all turned off, so the list only changes when a
        // fetch completes.
        contactList.setPullLoadMoreEnable(false)
        contactList.setPullRefreshEnable(false)
        contactList.setSwipeEnable(false)
        contactList.adapter = adapter

        // Unlike a list tap, this button leaves the dialog open.
        view.findViewById<View>(R.id.choice_system_contact).setOnClickListener {
            system()
        }
    }


    override fun onStart() {
        super.onStart()
        // This runs on every start, so reopening the dialog after a failed or rejected request
        // retries it.
        if (contact == null) getContact()
    }

    override fun show() {
        super.show()
    }

    private fun getContact() {
        view.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
        view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
        // INVISIBLE rather than GONE keeps the list's layout space while the spinner shows.
        view.findViewById<View>(R.id.contact_item_list).visibility = View.INVISIBLE
        userApi.getContact(UserSession.getUserToken())
            .enqueue(contactCallBack)
    }

    private val contactCallBack = object : Callback<ApiResponse<Array<Contact>>> {
        override fun onResponse(
            call: Call<ApiResponse<Array<Contact>>>,
            response: Response<ApiResponse<Array<Contact>>>?
        ) {
            // Hide every state layout before showing the one matching the result
            view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
            view.findViewById<View>(R.id.contact_item_list).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
            // Outcomes: an HTTP success with a non-zero result_code shows warning; result_code 0
            // shows the list, or warning if data is null or empty; an unsuccessful or null
            // response shows no_data.
            if (response != null && response.isSuccessful) {
                // A null body makes result_code null, which is not equal to 0, so it also lands in
                // the warning branch.
                if (response.body()?.result_code != 0) {
                    contact = null
                    view.findViewById<View>(R.id.warning_layout).visibility = View.VISIBLE
                    adapter.updateContacts(null)
                } else {
                    contact = response.body()?.data
                    val data = contact
                    if (data != null && data.isNotEmpty()) {
                        view.findViewById<View>(R.id.contact_item_list).visibility = View.VISIBLE
                        adapter.updateContacts(data)
                    } else {
                        view.findViewById<View>(R.id.warning_layout).visibility = View.VISIBLE
                        adapter.updateContacts(null)
                    }
                }
                return
            } else {
                contact = null
                view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
                adapter.updateContacts(null)
                return
            }
        }

        // Transport errors are handled like an unsuccessful HTTP response: no_data is shown and
        // the cache is cleared.
        override fun onFailure(call: Call<ApiResponse<Array<Contact>>>, t: Throwable) {
            view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
            view.findViewById<View>(R.id.contact_item_list).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
            contact = null
            view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            adapter.updateContacts(null)
        }
    }

    fun setOnContactSelect(lis: (Contact) -> Unit) {
        this.select = lis
    }

    fun setOnSelSysContact(lis: () -> Unit) {
        this.system = lis
    }

}
