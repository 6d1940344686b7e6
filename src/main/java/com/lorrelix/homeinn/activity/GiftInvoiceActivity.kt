/*
 * Collects invoice details for a gift order and submits them through
 * UserAPIService.supplementInvoice. onCreate must run first: it sets up the lateinit dialogs and
 * the API service, configures a shared layout for invoice delivery, and starts in company mode
 * ("C"). Per-activity string fields are the shared state. TextChangeWatcher instances and the
 * CityPickerDialog callback write them as the user types or picks an area. The done button reads
 * them through loadFestivalProgress and the submit call, and SubmitCallback handles the
 * asynchronous reply.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.Province
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftInvoiceActivity:BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private lateinit var toast: HomeInnToastDialog
    private lateinit var cityDialog:CityPickerDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var userApi: UserAPIService

    private var selProv: Province?= null
    private var selCity: City2?= null
    private var selDist: District? = null
    /**
     * Comes from the "price" intent extra; it is sent unchanged to the server as the last argument
     * of supplementInvoice.
     */
    private var price = 0
    /**
     * Either "C" (company, tax code required) or "P" (personal); onCreate sets "C" as the starting
     * value.
     */
    private var invoiceType = ""
    private var invoiceHeader = ""
    private var taxCode = ""
    private var name = ""
    private var mobile = ""
    private var address = ""
    private var city = ""
    private var province = ""
    private var county = ""
    private var orderNo= ""
    /**
     * One callback instance is reused for every submission, so repeated taps share the same
     * handling of dialogs and toasts.
     */
    private  val submitCallback = SubmitCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_invoice)
        val metrics = DisplayMetrics()
        val wm = window.windowManager
        wm.defaultDisplay.getMetrics(metrics)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // The progress dialog can be dismissed by the user while a request is still pending; the
        // callback still dismisses it again when the reply arrives.
        progressDialog.cancelable(true)
        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))
        // The layout holds both wallet and invoice sections; only the invoice delivery part and
        // its separator stay visible here. Each visibility change is followed by a
        // VdsAgent.onSetViewVisibility call with the same view and value, so keep those pairs
        // together when editing.
        val walletDelivery = findViewById<LinearLayout>(R.id.layout_wallet_delivery)
        walletDelivery.visibility = View.GONE
        VdsAgent.onSetViewVisibility(walletDelivery, View.GONE)
        val invoiceDelivery = findViewById<LinearLayout>(R.id.layout_invoice_delivery)
        invoiceDelivery.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(invoiceDelivery, View.VISIBLE)
        val invoiceContent = findViewById<LinearLayout>(R.id.layout_invoice_content)
        invoiceContent.visibility = View.GONE
        VdsAgent.onSetViewVisibility(invoiceContent, View.GONE)
        val viewLine = findViewById<View>(R.id.view_line)
        viewLine.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(viewLine, View.VISIBLE)
        orderNo = intent.getStringExtra("order_no")
        // Defaults to 0 when the extra is absent.
        price = intent.getIntExtra("price", 0)
        findViewById<Button>(R.id.btn_no_invoice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // NBSActionInstrumentation.onClickEventEnter and onClickEventExit bracket every
                // click handler in this class; keep the exit call as the last statement.
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                finish()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // Stores the picked names as plain strings for validation and for building the address.
        // The label shows them separated by spaces, for example "A B C", but the submitted address
        // joins them without separators.
        cityDialog = CityPickerDialog(this@GiftInvoiceActivity, R.style.AppDialog_tans_Bottom) { selectProvince: String, selectCity: String, selectCounty: String ->
            (findViewById<TextView>(R.id.invoice_area_text)).text = "$selectProvince $selectCity $selectCounty"
            this.selProv = CityRepository.getProvince(this@GiftInvoiceActivity, selectProvince)
            this.selCity = CityRepository.getCity(this@GiftInvoiceActivity, selectCity)
            this.selDist = CityRepository.getDistrict(this@GiftInvoiceActivity, selectCounty)
            this.city = selectCity
            this.province = selectProvince
            this.county = selectCounty
        }
        (findViewById<TextView>(R.id.invoice_delivery_tip)).text = "快递（配送费到付）"
        (findViewById<TextView>(R.id.normal_type_text)).isSelected = false
        (findViewById<TextView>(R.id.special_type_text)).isSelected = true
        val taxLayout = findViewById<LinearLayout>(R.id.invoice_tax_layout)
        taxLayout.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(taxLayout, View.VISIBLE)
        val taxSplit = findViewById<View>(R.id.invoice_tax_split)
        taxSplit.visibility = View.VISIBLE
        VdsAgent.onSetViewVisibility(taxSplit, View.VISIBLE)
        (findViewById<EditText>(R.id.invoice_header_input)).hint = getString(R.string.invoice_header_comp)
        invoiceType = "C"
        findViewById<TextView>(R.id.normal_type_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                (findViewById<TextView>(R.id.special_type_text)).isSelected = false
                (findViewById<TextView>(R.id.normal_type_text)).isSelected = true
                val normalTaxLayout = findViewById<LinearLayout>(R.id.invoice_tax_layout)
                normalTaxLayout.visibility = View.GONE
                VdsAgent.onSetViewVisibility(normalTaxLayout, View.GONE)
                val normalTaxSplit = findViewById<View>(R.id.invoice_tax_split)
                normalTaxSplit.visibility = View.GONE
                VdsAgent.onSetViewVisibility(normalTaxSplit, View.GONE)
                (findViewById<EditText>(R.id.invoice_header_input)).hint = getString(R.string.invoice_header_self)
                // Switching to personal hides the tax input but leaves any typed taxCode in place;
                // validation ignores it for "P", yet it is still passed to supplementInvoice.
                invoiceType = "P"
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        findViewById<TextView>(R.id.special_type_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                (findViewById<TextView>(R.id.normal_type_text)).isSelected = false
                (findViewById<TextView>(R.id.special_type_text)).isSelected = true
                val specialTaxLayout = findViewById<LinearLayout>(R.id.invoice_tax_layout)
                specialTaxLayout.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(specialTaxLayout, View.VISIBLE)
                val specialTaxSplit = findViewById<View>(R.id.invoice_tax_split)
                specialTaxSplit.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(specialTaxSplit, View.VISIBLE)
                (findViewById<EditText>(R.id.invoice_header_input)).hint = getString(R.string.invoice_header_comp)
                invoiceType = "C"
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Each watcher is keyed by a string that selects which field it writes. A key not handled
        // in onTextChanged would leave its input unrecorded.
        findViewById<EditText>(R.id.invoice_name_input).addTextChangedListener(TextChangeWatcher("name"))
        findViewById<EditText>(R.id.invoice_contact_input).addTextChangedListener(TextChangeWatcher("mobile"))
        findViewById<EditText>(R.id.invoice_address_input).addTextChangedListener(TextChangeWatcher("address"))
        findViewById<EditText>(R.id.invoice_header_input).addTextChangedListener(TextChangeWatcher("head"))
        findViewById<EditText>(R.id.invoice_tag_input).addTextChangedListener(TextChangeWatcher("tax"))
        findViewById<Button>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // On invalid input a single toast is chosen in priority order: a missing header is
                // reported first, then a missing tax code in company mode, then a generic delivery
                // warning. For example, an empty name with a filled header and tax code gives the
                // delivery warning.
                if(loadFestivalProgress()){
                    // With province "A", city "B", county "C" and address "D", this gives "ABCD".
                    val fullAddress = "$province$city$county$address"
                    progressDialog.show()
                    // A new DataManager is built here only to read the user id for the request.
                    val call = userApi.supplementInvoice(DataManager(this@GiftInvoiceActivity).getUserId(),orderNo,invoiceType,invoiceHeader,taxCode,name,mobile,fullAddress,price)
                    // enqueue runs the request asynchronously, and SubmitCallback dismisses the
                    // progress dialog on both success and failure.
                    call.enqueue(submitCallback)
                }else{
                    if(invoiceHeader.isEmpty()){
                        toast.show(R.string.invoice_no_header)
                    }else if(invoiceType == "C" && taxCode.isEmpty()){
                        toast.show(R.string.invoice_no_tax_code)
                    }else{
                        toast.show(R.string.invoice_delivery_input_warning)
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        findViewById<LinearLayout>(R.id.invoice_province_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                cityDialog.show()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    // All delivery fields must be filled; a company invoice ("C") also needs a tax code
    private fun loadFestivalProgress(): Boolean {
        // For example, every field filled with invoiceType "P" and an empty taxCode returns true,
        // while the same input with "C" returns false.
        return name.isNotEmpty() &&
                mobile.isNotEmpty() &&
                address.isNotEmpty() &&
                county.isNotEmpty() &&
                city.isNotEmpty() &&
                province.isNotEmpty() &&
                invoiceHeader.isNotEmpty() &&
                (invoiceType != "C" || taxCode.isNotEmpty())
    }

    /**
     * Dismissing both dialogs here keeps them from outliving the activity window they were created
     * with.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * Both paths first call showStatus(STATUS_DONE), close the progress dialog and make the
     * content scroll view visible if the layout has one, before showing any message.
     */
    private inner class SubmitCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            progressDialog.dismiss()
            val contentLayout = findViewById<ScrollView>(R.id.invoice_content_layout)
            if (contentLayout != null) {
                contentLayout.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(contentLayout, View.VISIBLE)
            }
            toast.show(R.string.label_api_no_response)
        }
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            progressDialog.dismiss()
            val contentLayout = findViewById<ScrollView>(R.id.invoice_content_layout)
            if (contentLayout != null) {
                contentLayout.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(contentLayout, View.VISIBLE)
            }
            // On a successful HTTP response the server's result text is shown, and the lambda
            // finishes the activity once the toast is done. The body is dereferenced with !!, so a
            // successful response without a body would throw here.
            if (response != null && response.isSuccessful) {
                val res = response.body()!!
                toast.show(res.result) {
                    finish()
                }

            } else {
                // For unsuccessful or missing responses, the server's result text is shown when a
                // body exists; otherwise the generic no-response message is shown.
                val res = response?.body()
                if (res != null) {
                    toast.show(res.result)
                } else {
                    toast.show(R.string.label_api_no_response)
                }
            }
        }

    }

    private inner class TextChangeWatcher(private val mType: String) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The text is trimmed, so input made only of spaces counts as empty for
            // loadFestivalProgress and is submitted without surrounding whitespace.
            val str = s.toString().trim()
            when (mType) {
                "name" -> name = str
                "mobile" -> mobile = str
                "address" -> address = str
                "tax" -> taxCode = str
                "head" -> invoiceHeader = str
            }

        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass calls with the matching NBS
     * begin/end or state-monitor calls. The order around super is kept as shown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The restart begin call comes before super.onRestart and the end call after it, so the
     * measured span covers the superclass work.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        // The started state is reported before super.onStart, and the start end marker is recorded
        // afterwards.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // The stopped state is reported before super.onStop runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
