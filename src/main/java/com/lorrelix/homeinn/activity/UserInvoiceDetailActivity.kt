/*
 * Edits an existing invoice record received as the "invoice_data" intent extra. onCreate maps the
 * record to one of three invoice kinds, shows and prefills only the fields that kind uses, and
 * wires a save button that checks the fields and posts them to the user API. The bank account
 * field is limited by NumberInputFilter and regrouped by a TextWatcher that calls
 * formatWithSpaces. Both share the formatting flag, which lets the formatter's own spaces through
 * the filter and stops the watcher from re-entering itself. Each save disables the button, sends
 * one of three postUpdateInvoice variants and hands the reply to InvoiceCallback, which re-enables
 * the button, shows the server's message and closes the screen when result_code is 0.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Invoice
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInvoiceDetailActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    /**
     * The invoice being edited. It is set once in onCreate and read with !! everywhere afterwards,
     * so every later path assumes it is non-null.
     */
    private var data: Invoice? = null
    /**
     * True only while formatWithSpaces runs. NumberInputFilter admits a lone space only while it
     * is set, and afterTextChanged skips formatting while it is set, so the formatter's own edits
     * do not start another pass.
     */
    private var formatting = false

    /**
     * Stays CompanyNormal when data.type is neither 0 nor 1, because onCreate then matches none of
     * its branches.
     */
    private var type: UserInvoiceAddActivity.InvoiceType = UserInvoiceAddActivity.InvoiceType.CompanyNormal
    /**
     * One callback instance serves every save request; it keeps no per-request state.
     */
    private val invoiceCallback = InvoiceCallback()

    /**
     * Limits the bank account field to digits and spaces and caps the whole resulting text at 39
     * characters. 32 digits need (32 - 1) / 4 = 7 separators, and 32 + 7 = 39 is the longest
     * grouped value that fits.
     */
    private inner class NumberInputFilter : NumberKeyListener() {
        private val acceptedChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
        private val maxLength = 39

        override fun getAcceptedChars(): CharArray {
            return acceptedChars
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned,
                            dstart: Int, dend: Int): CharSequence {
            // super.filter returns null when every source character is accepted, so the unfiltered
            // source range is used then; otherwise it returns the source without the rejected
            // characters.
            val sourceFiltered = super.filter(source, start, end, dest, dstart, dend)
                    ?: source.subSequence(start, end)
            // Builds the whole text as it would read after the edit (prefix before dstart, new
            // text, suffix after dend). This lets the length check cover replacements as well as
            // plain insertions.
            val newLength = dest.subSequence(0, dstart).toString() + sourceFiltered +
                    dest.subSequence(dend, dest.length)
            // An edit that would pass the cap is dropped whole, not truncated. For example,
            // pasting 5 digits into a 36-character field gives 41, so nothing is inserted.
            if (newLength.length > maxLength) {
                return ""
            }
            // spaces are only inserted by the formatter, never typed
            if (sourceFiltered == " "&& !formatting) {
                return ""
            }
            return sourceFiltered
        }

        // Reports a numeric input class so the soft keyboard offers digits.
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns as the last
        // step of this method.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        data = intent.getSerializableExtra("invoice_data") as Invoice
        if (null == data) {
            finish()
        }
        //判断发票类型:0特普 1普票
        if (data!!.type == 0) {
            type = UserInvoiceAddActivity.InvoiceType.CompanySpecial
        } else if (data!!.type == 1 && data!!.tax_code.isNotEmpty()) {
            type = UserInvoiceAddActivity.InvoiceType.CompanyNormal
        } else if (data!!.type == 1 && data!!.tax_code.isEmpty()) {
            type = UserInvoiceAddActivity.InvoiceType.PersonNormal
        }
        setContentView(R.layout.activity_user_invoice_detail)
        dataManager = DataManager(this)
        // The same DataManager later supplies the user token sent with every update request.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        changeTitle("编辑发票信息")

        val bankCode = findViewById(R.id.invoice_bank_code_text) as EditText
        // Assigning filters sets the list to NumberInputFilter alone, so it also vets every append
        // and replace that formatWithSpaces makes on this field.
        bankCode.filters = arrayOf<InputFilter>(NumberInputFilter())
        bankCode.addTextChangedListener(object : TextWatcher {
            // Offset of the latest change, captured before the text changes so formatWithSpaces
            // knows where surplus characters should be removed.
            private var startPosition: Int = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                startPosition = start
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // The flag blocks re-entry. formatWithSpaces edits this same Editable, which fires
                // the watcher again, and without the check each pass would start another one.
                if (!formatting) {
                    formatting = true
                    formatWithSpaces(s, startPosition)
                    formatting = false
                }
            }
        })


        // PersonNormal keeps only the header. The tax, bank, bank account, address, phone and
        // special rows are hidden together with their separators, and each visibility change is
        // passed to a tracking hook with the same value.
        if (UserInvoiceAddActivity.InvoiceType.PersonNormal == type) {
            (findViewById(R.id.invoice_header_text) as EditText).setText(data!!.invoice_head)
            (findViewById(R.id.invoice_header_text) as EditText).setSelection(data!!.invoice_head.length)
            (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_tax_layout), View.GONE)
            (findViewById<View>(R.id.tax_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.tax_split), View.GONE)
            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_layout), View.GONE)
            (findViewById<View>(R.id.bank_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_split), View.GONE)
            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_code_layout), View.GONE)
            (findViewById<View>(R.id.bank_code_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_code_split), View.GONE)
            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_address_layout), View.GONE)
            (findViewById<View>(R.id.address_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.address_split), View.GONE)
            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_phone_layout), View.GONE)
            (findViewById<View>(R.id.phone_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.phone_split), View.GONE)
            (findViewById(R.id.layout_invoice_special) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.layout_invoice_special), View.GONE)
            (findViewById<View>(R.id.view_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.view_split), View.GONE)
        } else if (UserInvoiceAddActivity.InvoiceType.CompanyNormal == type) {
            (findViewById(R.id.invoice_header_text) as EditText).setText(data!!.invoice_head)
            (findViewById(R.id.invoice_header_text) as EditText).setSelection(data!!.invoice_head.length)
            (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.VISIBLE
            // CompanyNormal adds the tax code and shows view_split. The bank, address and phone
            // rows are not set here, and the check after this chain may hide view_split again.
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_tax_layout), View.VISIBLE)
            (findViewById(R.id.invoice_tax_text) as EditText).setText(data!!.tax_code)
            (findViewById<View>(R.id.view_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.view_split), View.VISIBLE)
        } else if (UserInvoiceAddActivity.InvoiceType.CompanySpecial == type) {
            (findViewById(R.id.invoice_header_text) as EditText).setText(data!!.invoice_head)
            (findViewById(R.id.invoice_header_text) as EditText).setSelection(data!!.invoice_head.length)
            (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.VISIBLE
            // CompanySpecial shows and fills every row plus the special section. The bank account
            // text set below passes through NumberInputFilter and the watcher, so the loaded value
            // is regrouped into blocks of four.
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_tax_layout), View.VISIBLE)
            (findViewById(R.id.invoice_tax_text) as EditText).setText(data!!.tax_code)
            (findViewById<View>(R.id.tax_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.tax_split), View.VISIBLE)

            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_layout), View.VISIBLE)
            (findViewById(R.id.invoice_bank_text) as EditText).setText(data!!.bank_name)
            (findViewById<View>(R.id.bank_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_split), View.VISIBLE)

            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_code_layout), View.VISIBLE)
            (findViewById(R.id.invoice_bank_code_text) as EditText).setText(data!!.bank_acc)
            (findViewById<View>(R.id.bank_code_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_code_split), View.VISIBLE)

            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_address_layout), View.VISIBLE)
            (findViewById(R.id.invoice_address_text) as EditText).setText(data!!.address)
            (findViewById<View>(R.id.address_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.address_split), View.VISIBLE)

            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_phone_layout), View.VISIBLE)
            (findViewById(R.id.invoice_phone_text) as EditText).setText(data!!.mobile)
            (findViewById<View>(R.id.phone_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.phone_split), View.VISIBLE)

            (findViewById(R.id.layout_invoice_special) as LinearLayout).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.layout_invoice_special), View.VISIBLE)
            (findViewById<View>(R.id.view_split)).visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(findViewById(R.id.view_split), View.VISIBLE)
        }

        // This runs after the type-specific branch. For types other than CompanySpecial, if any of
        // address, bank account, bank name or mobile is empty, it hides the whole special section.
        if (UserInvoiceAddActivity.InvoiceType.CompanySpecial != type && (data!!.address.isEmpty() || data!!.bank_acc.isEmpty() || data!!.bank_name.isEmpty() || data!!.mobile.isEmpty())) {
            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.GONE
            // For CompanyNormal this can hide the view_split the branch above just showed. For
            // example, a record with a tax code but no bank name ends with the bank, address,
            // phone and special rows hidden and the header and tax rows shown.
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_layout), View.GONE)
            (findViewById<View>(R.id.bank_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_split), View.GONE)
            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_bank_code_layout), View.GONE)
            (findViewById<View>(R.id.bank_code_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.bank_code_split), View.GONE)
            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_address_layout), View.GONE)
            (findViewById<View>(R.id.address_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.address_split), View.GONE)
            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.invoice_phone_layout), View.GONE)
            (findViewById<View>(R.id.phone_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.phone_split), View.GONE)
            (findViewById(R.id.layout_invoice_special) as LinearLayout).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.layout_invoice_special), View.GONE)
            (findViewById<View>(R.id.view_split)).visibility = View.GONE
            VdsAgent.onSetViewVisibility(findViewById(R.id.view_split), View.GONE)
        }

        (findViewById(R.id.right_btn) as Button).setOnClickListener(object : View.OnClickListener {
            // Checks and request shape follow the kind chosen in onCreate, not which rows are
            // visible at click time. The tracing enter and exit calls bracket the whole handler.
            override fun onClick(v: View) {
                NBSActionInstrumentation.onClickEventEnter(v,this)
                VdsAgent.onClick(this, v)
                when (type) {
                    UserInvoiceAddActivity.InvoiceType.CompanySpecial -> {
                        // Company headers lose every space, including inner ones. The other text
                        // fields are only trimmed at both ends of characters up to ' ', which
                        // covers the space and ASCII control characters.
                        val invoiceCompanyHead = (findViewById(R.id.invoice_header_text) as EditText).text.toString().replace(" ".toRegex(), "")
                        val invoiceTax = (findViewById(R.id.invoice_tax_text) as EditText).text.toString().trim { it <= ' ' }
                        val invoiceBankName = (findViewById(R.id.invoice_bank_text) as EditText).text.toString().trim { it <= ' ' }
                        // The formatter's separators are stripped so only digits are sent; for
                        // example, '1234 5678 9' is sent as '123456789'.
                        val invoiceBankCode = (findViewById(R.id.invoice_bank_code_text) as EditText).text.toString().replace(" ".toRegex(), "")
                        val invoiceAddress = (findViewById(R.id.invoice_address_text) as EditText).text.toString().trim { it <= ' ' }
                        val invoicePhone = (findViewById(R.id.invoice_phone_text) as EditText).text.toString().trim { it <= ' ' }

                        // All six values must be non-empty after cleanup, so a field holding only
                        // spaces counts as missing.
                        if (invoiceCompanyHead.isNotEmpty() && invoiceTax.isNotEmpty() && invoiceBankName.isNotEmpty() && invoiceBankCode.isNotEmpty() && invoiceAddress.isNotEmpty() && invoicePhone.isNotEmpty()) {
                            (findViewById(R.id.right_btn) as Button).isEnabled = false
                            // The button was disabled just before this call, and only
                            // InvoiceCallback enables it again, so a second tap cannot send a
                            // duplicate update while this one is pending.
                            userApi.postUpdateInvoice(data!!.invoice_id, dataManager.userToken(), invoiceCompanyHead, type.typeValue, invoiceTax, invoiceBankName, invoiceBankCode, invoiceAddress, invoicePhone).enqueue(invoiceCallback)
                        } else {
                            toast.show(R.string.warning_not_complete_input)
                        }
                    }

                    UserInvoiceAddActivity.InvoiceType.CompanyNormal -> {
                        val invoiceCompanyHead = (findViewById(R.id.invoice_header_text) as EditText).text.toString().replace(" ".toRegex(), "")
                        val invoiceTax = (findViewById(R.id.invoice_tax_text) as EditText).text.toString().trim { it <= ' ' }
                        // Company normal invoices need only the header and tax code; the bank,
                        // address and phone fields are neither read nor sent.
                        if (invoiceCompanyHead.isNotEmpty() && invoiceTax.isNotEmpty()) {
                            (findViewById(R.id.right_btn) as Button).isEnabled = false
                            userApi.postUpdateInvoice(data!!.invoice_id, dataManager.userToken(), invoiceCompanyHead, invoiceTax, type.typeValue).enqueue(invoiceCallback)
                        } else {
                            toast.show(R.string.warning_not_complete_input)
                        }
                    }
                    UserInvoiceAddActivity.InvoiceType.PersonNormal -> {
                        // The personal header is only trimmed, so a name such as 'A B' keeps its
                        // inner space, unlike company headers.
                        val invoicePersonHead = (findViewById(R.id.invoice_header_text) as EditText).text.toString().trim { it <= ' ' }
                        if (invoicePersonHead.isEmpty()) {
                            toast.show(R.string.warning_not_complete_input)
                        } else {
                            (findViewById(R.id.right_btn) as Button).isEnabled = false
                            // Uses the shortest update variant: invoice id, token, header and the
                            // type value.
                            userApi.postUpdateInvoice(data!!.invoice_id, dataManager.userToken(), invoicePersonHead, type.typeValue).enqueue(invoiceCallback)
                        }
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        NBSAppInstrumentation.activityCreateEndIns()
    }

    // Regroups the digits into blocks of four separated by spaces, removing surplus characters at the edit position
    private fun formatWithSpaces(editable: Editable, cursorPosition: Int) {
        // Works on the same Editable in passes. First it pads or trims the text to the grouped
        // length, then it overwrites every position from origin. The text therefore ends up as
        // origin split into fours, wherever digits were inserted or removed.
        val origin = editable.toString().replace(" ".toRegex(), "")
        // Separator count is (n - 1) / 4 for n digits: 4 digits need 0, 5 need 1, 8 need 1 and 9
        // need 2. An n of 0 or 1 gives 0 instead of dividing a negative number.
        val blocks = if (origin.length - 1 > 0) (origin.length - 1) / 4 else 0
        val builder = StringBuilder()
        // Pads when the text is shorter than the target. For example, typing a fifth digit into
        // '1234' gives '12345' (5 chars) against a target of 6, so one space is appended. A
        // negative difference gives an empty range and appends nothing.
        for (i in 0 until origin.length + blocks - editable.length) {
            builder.append(" ")
        }
        editable.append(builder)

        // Surplus characters left after padding. It is positive only when an edit left more
        // characters than the grouped text needs, such as a separator left behind by deleting a
        // digit.
        val deleteLength = editable.length - origin.length - blocks
        if (origin.length + blocks - editable.length < 0) {
            // Removes the surplus at the edit offset, or from the tail when that offset is at or
            // past the end. For example, deleting '5' from '1234 5' leaves '1234 ' with origin
            // '1234' (target 4); the cursor at 5 is at least the length 5, so position is 4 and
            // the trailing space is removed.
            val position = if (cursorPosition >= editable.length) editable.length - deleteLength else cursorPosition
            editable.delete(position, position + deleteLength)
        }

        // Slots 4, 9, 14 and so on become separators, and every other slot takes origin[i - i /
        // 5], skipping one index per separator; for example, i = 5 reads origin[4]. Once the
        // length equals n + blocks, each index maps inside origin, and each replace passes the
        // filter because formatting is set.
        for (i in 0 until editable.length) {
            if (i % 5 == 4) {
                editable.replace(i, i + 1, " ")
            } else {
                editable.replace(i, i + 1, origin[i - i / 5].toString())
            }
        }
    }

    /**
     * Both outcomes first dismiss the progress dialog and re-enable the save button, undoing what
     * the click handler did before enqueueing.
     */
    private inner class InvoiceCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            (findViewById(R.id.right_btn) as Button).isEnabled = true
            // A successful HTTP reply with result_code 0 shows the server's result text and passes
            // finish() to the toast. Any other body shows the result text only, and a null or
            // unsuccessful reply shows the generic no-response label.
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    toast.show(response.body()?.result) { finish() }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        /**
         * Network or conversion failures get the same generic label, and the activity stays open
         * so the save can be tried again.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            (findViewById(R.id.right_btn) as Button).isEnabled = true
            toast.show(R.string.label_api_no_response)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the toast dialog during teardown, after the superclass has run its own
        // onDestroy.
        toast.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // This and the lifecycle overrides below only add tracing hooks around the superclass
        // calls; the key handling and lifecycle behaviour are the superclass's.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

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
        // Start and stop pass the activity's class name to an application state monitor singleton
        // before calling super.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
