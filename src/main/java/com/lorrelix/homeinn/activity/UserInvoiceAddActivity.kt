/*
 * Runs the screen for adding an invoice header, with a search that suggests saved headers and a
 * formatted bank-account field. onCreate must run first: it creates the API service, data manager,
 * toast dialog and search adapter that every listener and callback later uses. Typing a header
 * sends a search whose results fill rv_search, and tapping a result copies its fields into the
 * form. The submit button checks the fields that the current invoiceType requires, calls the
 * matching postAddInvoice overload and stays disabled until addInvoiceCallback answers. The
 * bank-account field is kept in space-separated groups of four digits by an input filter and a
 * TextWatcher that share the isTextUpdating flag.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.KeyEvent
import android.view.View

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.adapter.InvoiceSearchAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.view.BlankRecyclerView

import kotlinx.android.synthetic.main.activity_user_invoice_add.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInvoiceAddActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toastDialog: HomeInnToastDialog
    private lateinit var searchAdapter: InvoiceSearchAdapter
    /**
     * Set to true before every call to showSearchResults, which only passes results to the adapter
     * while this is true.
     */
    private var isSearchLoaded = true
    /**
     * True only while formatBankAccount edits the bank-account text, so the TextWatcher skips its
     * own edits and the filter lets the inserted spaces through.
     */
    private var isTextUpdating = false
    private var isSpecialInvoice = false
    /**
     * Trimmed header text from the latest search, passed to the adapter with the results.
     */
    private var searchKeyword = ""
    /**
     * Header of the last tapped search result, so that filling the header field with it does not
     * start another search.
     */
    private var selectedInvoiceHead = ""

    /**
     * typeValue is the number sent to the server, and PersonNormal and CompanyNormal both send 1.
     * The requests differ by which postAddInvoice overload the submit button calls and by which
     * fields it sends.
     */
    enum class InvoiceType(val typeValue: Int) {
        PersonNormal(1), CompanyNormal(1), CompanySpecial(0)
    }

    private var invoiceType = InvoiceType.CompanyNormal

    /**
     * Input filter for the bank-account field that allows digits and spaces, caps the total length
     * and blocks spaces typed by the user.
     */
    private inner class DigitSpaceKeyListener : NumberKeyListener() {
        private val acceptedChars =
            charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
        /**
         * 39 characters hold 32 digits in eight groups of four, with seven spaces between the
         * groups.
         */
        private val maxLength = 39

        override fun getAcceptedChars(): CharArray {
            return acceptedChars
        }

        /**
         * The class is added below as an InputFilter, so the keyboard type comes from the
         * inputType set in onCreate.
         */
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // The base filter returns null when every character is accepted, so the unchanged
            // slice is used in that case.
            val filteredSource = super.filter(source, start, end, dest, dstart, dend) ?: source.subSequence(start, end)
            // Builds the text as it would be after this edit, so the length check covers the whole
            // field and not just the inserted part.
            val newString = (dest.subSequence(0, dstart).toString() +
                    filteredSource +
                    dest.subSequence(dend, dest.length)).toString()

            // Returning an empty string rejects the whole insertion. A 39-character field
            // therefore takes no more input, whatever the cursor position.
            if (newString.length > maxLength) {
                return ""
            }

            // A lone space is dropped unless formatBankAccount is inserting it, so spaces only
            // appear where the formatter puts them.
            if (filteredSource == " " && isTextUpdating.not()) {
                return ""
            }

            return filteredSource
        }
    }

    /**
     * Handles the reply to either postAddInvoice request. It clears the progress status and
     * enables the submit button again on every outcome.
     */
    private val addInvoiceCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            right_btn.isEnabled = true
            if (response != null && response.isSuccessful) {
                // A result_code of 0 means the header was added: the server message is shown, and
                // the activity closes when the toast finishes.
                if (response.body()?.result_code == 0) {
                    toastDialog.show(response.body()?.result) {
                        finish()
                    }

                } else {
                    // Any other result_code shows the server's own message and keeps the form open
                    // so the user can retry.
                    toastDialog.show(response.body()?.result)
                }
            } else {
                toastDialog.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            right_btn.isEnabled = true
            toastDialog.show(R.string.label_api_no_response)
        }
    }

    /**
     * Handles the header search reply. The list is hidden first and made visible again only when
     * result_code is 0 and the data array is not empty.
     */
    private val searchCallback = object : Callback<ApiResponse<Array<Invoice>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Invoice>>>?, response: Response<ApiResponse<Array<Invoice>>>?) {
            rv_search.visibility = View.GONE
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val invoices = response.body()!!.data!!
                    if (invoices.isNotEmpty()) {
                        rv_search.visibility = View.VISIBLE
                        isSearchLoaded = true
                        showSearchResults(response.body()!!.data!!)
                    } else {
                        rv_search.visibility = View.GONE
                    }
                } else {
                    rv_search.visibility = View.GONE
                }
            } else {
                rv_search.visibility = View.GONE
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<Invoice>>>?, t: Throwable?) {
            rv_search.visibility = View.GONE
        }
    }

    /**
     * Passes the results and the keyword from the last search to the adapter.
     */
    private fun showSearchResults(list: Array<Invoice>) {
        if (isSearchLoaded) {
            searchAdapter.setData(list, searchKeyword)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts tracing before super.onCreate so the whole creation step is measured.
        // activityCreateEndIns at the end of onCreate closes it.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_invoice_add)

        // These fields must be set before any listener below can fire, since every listener and
        // callback uses them.
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toastDialog = HomeInnToastDialog(this)

        // Sets the keyboard type for the bank-account field. The filter appended next does the
        // actual checking of characters and length.
        invoice_bank_code_text.inputType = InputType.TYPE_CLASS_DATETIME
        invoice_bank_code_text.filters = invoice_bank_code_text.filters + DigitSpaceKeyListener()

        invoice_bank_code_text.addTextChangedListener(object : TextWatcher {
            // Start of the most recent change, saved so formatBankAccount knows where a deletion
            // happened.
            private var startPosition: Int = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                startPosition = start
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The guard stops formatBankAccount's own append, delete and replace calls from
                // running the formatter again.
                if (isTextUpdating.not()) {
                    isTextUpdating = true
                    formatBankAccount(s, startPosition)
                    isTextUpdating = false
                }
            }
        })

        // Validates the fields for the current invoiceType and submits. The button is disabled
        // while a request is pending, so repeated taps cannot send the same header twice.
        right_btn.setOnClickListener {
            when (invoiceType) {

                InvoiceType.CompanySpecial -> {
                    // The special type removes every space from the header, while the other types
                    // only trim the ends. Spaces are also stripped from the bank account so the
                    // server gets digits only.
                    val header = invoice_header_text.text.toString().replace(" ".toRegex(), "")
                    val taxCode = invoice_tax_text.text.toString().trim()
                    val bank = invoice_bank_text.text.toString().trim()
                    val bankCode = invoice_bank_code_text.text.toString().replace(" ".toRegex(), "")
                    val address = invoice_address_text.text.toString().trim()
                    val phone = invoice_phone_text.text.toString().trim()
                    if (header.isNotEmpty() && taxCode.isNotEmpty() && bank.isNotEmpty()
                            && bankCode.isNotEmpty() && address.isNotEmpty() && phone.isNotEmpty()) {
                        showStatus(STATUS_PROGRESS)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(
                                dataManager.token, header, invoiceType.typeValue, taxCode, bank,
                                bankCode, address, phone).enqueue(addInvoiceCallback)
                    } else {
                        toastDialog.show(R.string.warning_not_complete_input)
                    }
                }

                InvoiceType.CompanyNormal -> {
                    val header = invoice_header_text.text.toString().trim { it <= ' ' }
                    val taxCode = invoice_tax_text.text.toString().trim()
                    if (header.isNotEmpty() && taxCode.isNotEmpty()) {
                        showStatus(STATUS_PROGRESS)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(dataManager.token, header, taxCode, invoiceType.typeValue)
                            .enqueue(addInvoiceCallback)
                    } else {
                        toastDialog.show(R.string.warning_not_complete_input)
                    }
                }

                InvoiceType.PersonNormal -> {
                    val header = invoice_header_text.text.toString().trim { it <= ' ' }
                    if (header.isNotEmpty()) {
                        showStatus(STATUS_PROGRESS)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(dataManager.token, header, invoiceType.typeValue)
                            .enqueue(addInvoiceCallback)
                    } else {
                        toastDialog.show(R.string.warning_not_complete_input)
                    }
                }
            }
        }

        // Starts in company-normal mode, with the tax field shown and the special toggle off.
        applyInvoiceType(InvoiceType.CompanyNormal)

        layout_invoice_special.setOnClickListener {
            toggleSpecialInvoice()
        }

        btn_invoice_special.setOnClickListener {
            toggleSpecialInvoice()
        }

        rv_search.layoutManager = LinearLayoutManager(this)
        // On a tap, selectedInvoiceHead is set before setText. When the header watcher fires, the
        // text equals it, so no new search starts and the list stays hidden.
        searchAdapter = InvoiceSearchAdapter(this){ invoice: Invoice ->
            rv_search.visibility = View.GONE
            selectedInvoiceHead = invoice.invoice_head
            invoice_header_text.setText(invoice.invoice_head)
            // Moves the cursor to the end of the filled-in header.
            invoice_header_text.setSelection(invoice.invoice_head.length)
            invoice_tax_text.setText(invoice.tax_code)
            invoice_bank_text.setText(invoice.bank_name)
            // This text passes through the digit filter and then the formatting watcher, so the
            // saved account is regrouped into fours.
            invoice_bank_code_text.setText(invoice.bank_acc)
            invoice_address_text.setText(invoice.address)
            invoice_phone_text.setText(invoice.mobile)
        }
        rv_search.adapter = searchAdapter
        rv_search.visibility = View.GONE

        invoice_header_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Searches on each change while the trimmed text is non-empty, differs from the last
            // tapped result and the type is not PersonNormal. Otherwise it hides the list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Utils.log("invoiceType====" + invoiceType.toString())
                if (s.toString().trim().isNotEmpty() && s.toString().trim() != selectedInvoiceHead && invoiceType != InvoiceType.PersonNormal) {
                    searchKeyword = s.toString().trim()
                    // The keyword is stored trimmed for the adapter, but the query sends the text
                    // as typed.
                    userApi.getSearchInvoice(dataManager.token, s.toString()).enqueue(searchCallback)
                } else {
                    rv_search.visibility = View.GONE
                }
            }
        })

        // Hides the suggestion list when the blank area of rv_search is tapped.
        rv_search.setBlankListener(object : BlankRecyclerView.BlankListener {
            override fun onBlankClick() {
                rv_search.visibility = View.GONE
            }
        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Switches between CompanySpecial and CompanyNormal. It updates the check icon and shows or
     * hides the bank, account, address and phone rows.
     */
    private fun toggleSpecialInvoice() {
        isSpecialInvoice = isSpecialInvoice.not()
        btn_invoice_special.setImageResource(
                if (isSpecialInvoice) {
                    R.drawable.check_btn_open
                } else {
                    R.drawable.check_btn_close
                }
        )

        if (isSpecialInvoice) {
            invoiceType = InvoiceType.CompanySpecial
            invoice_bank_layout.visibility = View.VISIBLE
            bank_split.visibility = View.VISIBLE
            invoice_bank_code_layout.visibility = View.VISIBLE
            bank_code_split.visibility = View.VISIBLE
            invoice_address_layout.visibility = View.VISIBLE
            address_split.visibility = View.VISIBLE
            invoice_phone_layout.visibility = View.VISIBLE
            phone_split.visibility = View.VISIBLE
        } else {
            invoiceType = InvoiceType.CompanyNormal
            // INVISIBLE keeps the hidden rows' space in the layout, while applyInvoiceType uses
            // GONE, which collapses them.
            invoice_bank_layout.visibility = View.INVISIBLE
            bank_split.visibility = View.INVISIBLE
            invoice_bank_code_layout.visibility = View.INVISIBLE
            bank_code_split.visibility = View.INVISIBLE
            invoice_address_layout.visibility = View.INVISIBLE
            address_split.visibility = View.INVISIBLE
            invoice_phone_layout.visibility = View.INVISIBLE
            phone_split.visibility = View.INVISIBLE
        }
    }

    /**
     * Stores the type and shows the rows for it. Company-normal shows the tax row and the special
     * toggle, plus the special rows if the toggle is on. The other type hides them all with GONE.
     */
    private fun applyInvoiceType(type: InvoiceType) {
        invoiceType = type
        if (InvoiceType.CompanyNormal == invoiceType) {
            invoice_header_text.setHint(R.string.label_invoice_header_special_hint)
            invoice_tax_layout.visibility = View.VISIBLE
            tax_split.visibility = View.VISIBLE
            if(isSpecialInvoice){
                invoice_bank_layout.visibility = View.VISIBLE
                bank_split.visibility = View.VISIBLE
                invoice_bank_code_layout.visibility = View.VISIBLE
                bank_code_split.visibility = View.VISIBLE
                invoice_address_layout.visibility = View.VISIBLE
                address_split.visibility = View.VISIBLE
                invoice_phone_layout.visibility = View.VISIBLE
                phone_split.visibility = View.VISIBLE
            }
            layout_invoice_special.visibility = View.VISIBLE
            view_split.visibility = View.VISIBLE
            rv_search.visibility = View.GONE
        } else {
            invoice_header_text.setHint(R.string.label_invoice_header_normal_hint)
            invoice_tax_layout.visibility = View.GONE
            tax_split.visibility = View.GONE
            invoice_bank_layout.visibility = View.GONE
            bank_split.visibility = View.GONE
            invoice_bank_code_layout.visibility = View.GONE
            bank_code_split.visibility = View.GONE
            invoice_address_layout.visibility = View.GONE
            address_split.visibility = View.GONE
            invoice_phone_layout.visibility = View.GONE
            phone_split.visibility = View.GONE
            layout_invoice_special.visibility = View.GONE
            view_split.visibility = View.GONE
            rv_search.visibility = View.GONE
        }
    }

    /**
     * Rewrites the text in place as digits with a space at every fifth position. Example: after
     * typing 5 into "1234", the digits are "12345" and spaceCount is (5-1)/4 = 1. One space is
     * appended to make a six-character field, and the loop writes "1234 5".
     */
    private fun formatBankAccount(editable: Editable, startPosition: Int) {

        val value = editable.toString()
        val noWhiteSpaceValue = value.replace(" ".toRegex(), "")
        var spaceCount = 0
        // Four or fewer digits need no space, so spaceCount stays 0 for them.
        if (noWhiteSpaceValue.length - 1 > 0) {
            spaceCount = (noWhiteSpaceValue.length - 1) / 4
        }
        // The target length is the digit count plus spaceCount. When the text is shorter, spaces
        // are appended so the loop below has a slot for every character.
        val fillSpaceCount = noWhiteSpaceValue.length + spaceCount - editable.length
        val fillSpace = StringBuilder()
        for (i in 0 until fillSpaceCount) {
            fillSpace.append(" ")
        }
        editable.append(fillSpace)

        val lackCount = noWhiteSpaceValue.length + spaceCount - editable.length
        // The text is longer than the target, so characters are removed at the edit point.
        // Example: deleting the 5 from "1234 5" leaves "1234 " with four digits and no spaces
        // needed. step is 1 and startPosition 5 is at the end, so replaceFrom becomes 4 and the
        // trailing space is deleted.
        if (lackCount < 0) {
            var step = editable.length - noWhiteSpaceValue.length - spaceCount
            var replaceFrom = startPosition
            // A start at or past the end cannot be deleted from, so the removal is moved back to
            // take the last step characters.
            if (replaceFrom >= editable.length) {
                replaceFrom = editable.length - step
            }
            editable.delete(replaceFrom, replaceFrom + step)
        }

        var preIndex = 0
        val length = editable.length
        // Once the text has the target length, each position gets either a space or the next
        // digit. preIndex walks through noWhiteSpaceValue in order.
        for (index in 0 until length) {
            // 每隔5个字符，插入一个空格
            if (index % 5 == 4) {
                editable.replace(index, index + 1, " ")
            } else {
                editable.replace(index, index + 1, noWhiteSpaceValue[preIndex].toString())
                preIndex++
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reports the key press to the monitoring agent, then lets the base class handle it.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The restart, resume and start hooks pass the class name to the monitoring agent, and the
        // base lifecycle call runs between the begin and end markers.
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop to the application state monitor before the base class stops the
        // activity.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
