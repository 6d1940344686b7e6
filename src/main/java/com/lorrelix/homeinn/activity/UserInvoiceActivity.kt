/*
 * Shows the user's invoices in a pull-to-refresh list. Depending on the sel_model extra, a tapped
 * invoice is either returned to the caller or opened for editing. Every list request goes through
 * userApi.getInvoice with the token from dataManager and lands in invoiceCallback. loadData runs
 * it on each onResume, so the list is fetched again after the add or detail screens close. A swipe
 * delete posts through deleteCallback, which can reload the list after success. While a request is
 * in flight, addEnabled and no_invoice_btn are switched off, and each callback path turns them
 * back on.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.InvoiceAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Invoice

import kotlinx.android.synthetic.main.activity_user_invoice.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInvoiceActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var adapter: InvoiceAdapter
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    /**
     * When true the screen acts as a picker: tapping a row returns it instead of opening it, and
     * no_invoice_layout is shown.
     */
    private var selModel = false
    /**
     * Read from support_special, defaulting to true; when true the support_text hint is hidden,
     * and the flag is passed on to the add screen.
     */
    private var special = false
    // false while a request is running, so the add button does nothing
    private var addEnabled = true
    // false once the user leaves without choosing an invoice
    private var need = true
    /**
     * 24-hour clock time used as the list's refresh label, e.g. 14:05:09.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selModel = intent.getBooleanExtra("sel_model", false)
        special = intent.getBooleanExtra("support_special", true)
        setContentView(R.layout.activity_user_invoice)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        adapter = InvoiceAdapter(this, selModel, { invoice ->
            if (selModel) {
                // Picker mode: the tapped invoice goes back under invoice_data with RESULT_OK and
                // the screen closes, so the caller's onActivityResult receives it.
                val intent = Intent()
                val bundle = Bundle()
                bundle.putSerializable("invoice_data", invoice as Serializable)
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                Analytics.track("user_invoice_edit")
                // Edit mode hands the same invoice_data extra to the detail screen; edits made
                // there appear because onResume reloads the list.
                val intent = Intent(this, UserInvoiceDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("invoice_data", invoice as Serializable)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
        toast = HomeInnToastDialog(this)
        changeTitle(getString(if (selModel) R.string.title_user_invoice else R.string.title_invoice_manage))
        support_text.visibility = if (special) View.GONE else View.VISIBLE
        invoice_list?.layoutManager = LinearLayoutManager(this)
        invoice_list?.setPullLoadMoreEnable(false)
        invoice_list?.setPullRefreshEnable(true)
        invoice_list?.setSwipeEnable(true)
        invoice_list?.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
                // Re-requests the list without the progress status, list hiding or button
                // disabling that loadData applies.
                userApi.getInvoice(dataManager.getToken())
                    .enqueue(invoiceCallback)
            }

            override fun b() {

            }

        })
        no_invoice_layout.visibility = if (selModel) View.VISIBLE else View.GONE
        // Both branches run. When started for a result, the caller first gets result code 1 and
        // finish() is called. The code does not return there, so need is still cleared and
        // onBackPressed still runs.
        no_invoice_btn.setOnClickListener {
            if (callingActivity != null) {
                setResult(1, Intent())
                finish()
            }
            need = false
            onBackPressed()
        }
        invoice_list?.adapter = adapter
        invoice_list?.setMenuCreator { menu ->
            val deleteItem = com.an.xrecyclerview.swipemenu.d(applicationContext)
            deleteItem.d(R.color.white)
            deleteItem.e(dp2px(this, 90f))
            deleteItem.c(R.drawable.item_del_btn)
            menu.a(deleteItem)
        }
        invoice_list?.setOnSwipedMenuItemClickListener(object :
            XRecyclerView.c {
            override fun a(
                position: Int,
                recyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
                menu: com.an.xrecyclerview.swipemenu.a_2,
                menuPosition: Int,
            ) {
                Analytics.track("user_invoice_del")
                // position indexes the adapter; if no item is found there, the request is sent
                // with an empty id.
                val invoice = adapter.getItem(position)
                showStatus(STATUS_PROGRESS)
                addEnabled = false
                no_invoice_btn.isEnabled = false
                userApi.postDelInvoice(invoice?.invoice_id ?: "", dataManager.getToken())
                    .enqueue(deleteCallback)
            }

        })
        add_btn.setOnClickListener {
            if (addEnabled) {
                Analytics.track("user_invoice_add")
                startActivity(Intent(this, UserInvoiceAddActivity::class.java)
                    .putExtra("support_special", special))
            }
        }
    }

    override fun onBackPressed() {
        if (!need) {
            // Result code 1 with no data tells the caller that no invoice was chosen; it is set
            // before the default back handling runs.
            setResult(1)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the dialog is not left showing on a destroyed activity.
        toast.dismiss()
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        // The list stays hidden until invoiceCallback finds data; the empty, error and failure
        // paths never show it again.
        invoice_list.visibility = View.GONE
        addEnabled = false
        no_invoice_btn.isEnabled = false
        userApi.getInvoice(dataManager.getToken())
            .enqueue(invoiceCallback)
    }

    private val invoiceCallback = object : Callback<ApiResponse<Array<Invoice>>> {
        override fun onResponse(
            call: Call<ApiResponse<Array<Invoice>>>,
            response: Response<ApiResponse<Array<Invoice>>>?,
        ) {
            showStatus(STATUS_DONE)
            invoice_list.visibility = View.GONE
            addEnabled = true
            no_invoice_btn.isEnabled = true
            invoice_list?.d()
            invoice_list?.c()
            // Pull refresh is switched off first and re-enabled only when a non-empty list
            // arrives, so after an empty or failed load it stays off.
            invoice_list?.setPullRefreshEnable(false)

            if (response != null && response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse != null && apiResponse.result_code == 0 && apiResponse.data != null) {
                    // data is already known to be non-null, so this only catches an empty array:
                    // [] shows the no-invoice status and returns before pull refresh is
                    // re-enabled.
                    if (apiResponse.data!!.isNullOrEmpty()) {
                        adapter.setData(null)
                        showStatus(
                            STATUS_ERROR_NODATA,
                            R.drawable.no_data_icon,
                            getString(R.string.warning_no_invoice_data),
                        )
                        return
                    }
                    invoice_list?.setPullRefreshEnable(true)
                    invoice_list?.setRefreshTime(timeFormat.format(Date()))
                    invoice_list.visibility = View.VISIBLE
                    adapter.setData(response.body()!!.data)
                } else {
                    // Reached for a null body, a non-zero result_code or missing data; the
                    // server's result text, which may be null, is shown as the error.
                    adapter.setData(null)
                    invoice_list.visibility = View.GONE
                    showStatus(
                        STATUS_ERROR_SERVER,
                        R.drawable.no_data_icon,
                        apiResponse?.result,
                        0
                    )
                    invoice_list?.setPullRefreshEnable(false)
                }
            } else {
                // A null response or a non-2xx HTTP status is treated as a network error.
                adapter.setData(null)
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<Invoice>>>, t: Throwable) {
            // Transport failure: unlike onResponse there is no STATUS_DONE step, so the network
            // error status replaces the progress status directly.
            invoice_list.visibility = View.GONE
            addEnabled = true
            no_invoice_btn.isEnabled = true
            invoice_list?.d()
            invoice_list?.c()
            invoice_list?.setPullRefreshEnable(false)

            adapter.setData(null)
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    private val deleteCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(
            call: Call<ApiResponse<Any>>,
            response: Response<ApiResponse<Any>>?,
        ) {
            showStatus(STATUS_DONE)
            addEnabled = true
            no_invoice_btn.isEnabled = true
            if (response != null && response.isSuccessful) {
                val apiResponse = response.body()
                if (apiResponse != null && apiResponse.result_code == 0) {
                    // On success, the block given to toast.show re-enters the progress state and
                    // fetches the list again through invoiceCallback, which is how the deleted row
                    // leaves the list.
                    toast.show(apiResponse.result) {
                        showStatus(STATUS_PROGRESS)
                        addEnabled = false
                        no_invoice_btn.isEnabled = false
                        userApi.getInvoice(dataManager.getToken()).enqueue(invoiceCallback)
                    }
                } else {
                    // A rejected delete only shows the server's message; the list still holds the
                    // row.
                    toast.show(apiResponse?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            // A network failure restores the buttons and shows a generic no-response message
            // without reloading.
            showStatus(STATUS_DONE)
            addEnabled = true
            no_invoice_btn.isEnabled = true
            toast.show(R.string.label_api_no_response)
        }
    }
}
