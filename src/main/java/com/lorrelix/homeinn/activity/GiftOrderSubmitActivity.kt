/*
 * Lets the user buy gift cards by entering a face value in buy_self and a count in num_text, and
 * keeps a price label up to date as either changes. The count stays in 1..99 through an input
 * filter, clamping in the text watcher and the +/- buttons, and the label adds 10 whenever an
 * invoice title is set. Invoice details come back from GiftCardInvoiceActivity under request code
 * 655 and are held in fields until submit. Submitting calls UserAPIService.buyGiftCard, and on a
 * zero result code the callback opens GiftOrderPayActivity and closes this screen.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftOrderSubmitActivity : BaseActivity() {

    /**
     * Face value per card, parsed from buy_self; kept no higher than maxValue by that field's
     * watcher.
     */
    private var amount: Int = 0
    /**
     * Card count, clamped to 1..99 by both the num_text watcher and giftNumSel.
     */
    private var quantity: Int = 1
    /**
     * Invoice fields sent to GiftCardInvoiceActivity and copied back from its result; all are
     * reset to empty when that activity returns without RESULT_OK.
     */
    private var invoiceType = ""
    private var invoiceName = ""
    private var invoiceTel = ""
    private var invoiceAddress = ""
    private var district = ""
    private var city = ""
    private var province = ""
    private var invoiceTitle = ""
    private var taxCode = ""
    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    /**
     * Ceiling for amount; a larger entry in buy_self is rewritten to this value.
     */
    private var maxValue = 1000

    /**
     * Shared by every submit; the progress dialog shown by the submit click is dismissed first on
     * both success and failure.
     */
    private val buyCallback = object : Callback<ApiResponse<ApiResponse.BuyGiftCardResult>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.BuyGiftCardResult>>?, response: Response<ApiResponse<ApiResponse.BuyGiftCardResult>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val result = response.body()!!.result_code
                // A result_code of 0 means an order was created; any other code shows the server's
                // result text in the toast.
                if (result == 0) {
                    val intent = Intent(this@GiftOrderSubmitActivity, GiftOrderPayActivity::class.java)
                    // finish() after starting the pay screen means Back from payment does not
                    // return to this form.
                    startActivity(intent.putExtra("order_no", response.body()?.data!!.order_no).putExtra("new_order", true))
                    finish()
                } else {
                    toast.show(response.body()!!.result)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.BuyGiftCardResult>>?, t: Throwable?) {
            progressDialog.dismiss()
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.getName())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_order_submit)
        // handleRouter runs only when from_router is present and true.
        if (intent.hasExtra("from_router")) {
            val router = intent.getBooleanExtra("from_router", false)
            if (router) {
                ActivityHelper.handleRouter(this@GiftOrderSubmitActivity)
            }
        }
        val outMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(outMetrics)
        val screenWidth = outMetrics.widthPixels

        // Card height follows the screen width at a 345:510 ratio, e.g. 1080 px wide gives 1080 *
        // 345 / 510 = 730 px after integer division.
        val giftCardHeight = screenWidth * 345 / 510

        // 10dp is added to the card height; at density 3 that is 730 + 30 = 760 px.
        val layoutParams = LinearLayout.LayoutParams(screenWidth, (giftCardHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, outMetrics)).toInt())

        val giftCardImg = findViewById<ImageView>(R.id.gift_card)
        giftCardImg.layoutParams = layoutParams

        val dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)
        val submitBtn = findViewById<Button>(R.id.commit_order_btn)
        submitBtn.isEnabled = false
        val numText = findViewById<EditText>(R.id.num_text)
        // Filters run in array order, so RangeInputFilter sees the raw typed text before
        // DigitKeyListener strips non-digits and leading zeros.
        numText.filters = arrayOf(RangeInputFilter(1, 99), DigitKeyListener())
        findViewById<EditText>(R.id.num_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val num = findViewById<EditText>(R.id.num_text)

                // Filters cannot block a deletion, so the field can become empty; quantity then
                // keeps its previous value.
                if (num.text.toString().length > 0) {
                    quantity = s.toString().trim().toInt()
                }
                findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = true
                findViewById<ImageButton>(R.id.num_add_btn).isEnabled = true
                if (quantity <= 1) {
                    quantity = 1
                    findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = false
                }
                if (quantity >= 99) {
                    quantity = 99
                    findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
                }
                // Every price update in this class uses the same rule: quantity × amount, plus 10
                // when an invoice title is set.
                if (invoiceTitle.length > 0) {
                    findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount + 10}元"
                } else {
                    findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount}元"
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // setText runs the watcher above once, which sets the initial label and disables the minus
        // button because quantity is 1.
        findViewById<EditText>(R.id.num_text).setText("$quantity")
        findViewById<EditText>(R.id.num_text).requestFocus()

        val buySelf = findViewById<EditText>(R.id.buy_self)
        buySelf.filters = arrayOf(DigitKeyListener())
        findViewById<EditText>(R.id.buy_self).addTextChangedListener(object : TextWatcher {
            private var exceeded = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val length = s.length
                if (length > 0) {
                    // Text too long to fit an Int parses as null and becomes Int.MAX_VALUE, so it
                    // is also caught as exceeding maxValue.
                    amount = s.toString().toIntOrNull() ?: Int.MAX_VALUE
                    if (amount > maxValue) exceeded = true
                    // Submit is allowed only for a face value of at least 50; emptying the field
                    // leaves the button and amount as they were.
                    findViewById<Button>(R.id.commit_order_btn).isEnabled = amount >= 50
                    if (invoiceTitle.length > 0) {
                        findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount + 10}元"
                    } else {
                        findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount}元"
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                if (exceeded) {
                    exceeded = false
                    // exceeded is cleared before replace because replace fires this watcher again
                    // with "1000", which then sets amount to 1000 without looping.
                    s.replace(0, s.length, "$maxValue")
                }
            }
        })
        findViewById<LinearLayout>(R.id.layout_invoice).setOnClickListener {
            val intent = Intent(this, GiftCardInvoiceActivity::class.java)
            intent.putExtra("invoice_name", invoiceName)
            intent.putExtra("invoice_tel", invoiceTel)
            intent.putExtra("invoice_address", invoiceAddress)
            intent.putExtra("district", district)
            intent.putExtra("city", city)
            intent.putExtra("province", province)
            intent.putExtra("title", invoiceTitle)
            intent.putExtra("invoice_type", invoiceType)
            intent.putExtra("tax_code", taxCode)
            // 655 is the request code matched in onActivityResult.
            startActivityForResult(intent, 655)
        }
        findViewById<Button>(R.id.commit_order_btn).setOnClickListener {
            progressDialog.show()
            // Parts are joined with no separator, e.g. province, city, district, then the street
            // text.
            val address = "$province$city$district$invoiceAddress"
            // The last argument is amount × quantity, e.g. 100 × 3 = 300.
            userApi.buyGiftCard(DataManager(this).token(), amount, quantity, invoiceType, invoiceTitle, taxCode, invoiceName, invoiceTel, address, amount * quantity).enqueue(buyCallback)
        }
        val priceClickLayout = findViewById<LinearLayout>(R.id.price_click_layout)
        // The safe call tolerates a layout that has no price_click_layout.
        priceClickLayout?.setOnClickListener {
            priceDialog.setGiftCardOrder(quantity, amount, invoiceType, 10)
            priceDialog.show()
        }

        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Takes a View so it can serve as the click handler for both +/- buttons, telling them apart
     * by id.
     */
    fun giftNumSel(view: View) {
        when (view.id) {
            R.id.num_add_btn -> quantity++
            R.id.num_dec_btn -> quantity--
        }
        findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = true
        findViewById<ImageButton>(R.id.num_add_btn).isEnabled = true
        if (quantity <= 1) {
            quantity = 1
            findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = false
        }
        // Example: at 99, pressing plus gives 100, which is clamped back to 99 and disables the
        // plus button.
        if (quantity >= 99) {
            quantity = 99
            findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
        }
        // setText re-enters the num_text watcher, which recomputes the price label; setSelection
        // then puts the cursor after the last digit.
        findViewById<EditText>(R.id.num_text).setText("$quantity")
        findViewById<EditText>(R.id.num_text).setSelection(findViewById<EditText>(R.id.num_text).text.length)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 655) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                invoiceName = data.getStringExtra("invoice_name")
                invoiceAddress = data.getStringExtra("invoice_address")
                invoiceTel = data.getStringExtra("invoice_tel")
                invoiceType = data.getStringExtra("invoice_type")
                district = data.getStringExtra("district")
                city = data.getStringExtra("city")
                province = data.getStringExtra("province")
                invoiceTitle = data.getStringExtra("title")
                taxCode = data.getStringExtra("tax_code")
                // With an empty title the invoice label is left unchanged and the 10 is not added.
                if (invoiceTitle.length > 0) {
                    findViewById<TextView>(R.id.invoice_text).text = invoiceTitle
                    findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount + 10}元"
                } else {
                    findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount}元"
                }
            } else {
                invoiceName = ""
                invoiceAddress = ""
                invoiceTel = ""
                invoiceType = ""
                district = ""
                city = ""
                province = ""
                invoiceTitle = ""
                taxCode = ""
                findViewById<TextView>(R.id.invoice_text).text = ""
                findViewById<TextView>(R.id.order_price_text).text = "${quantity * amount}元"
            }

        }
        // Focus moves to the invoice row, away from the number fields.
        findViewById<LinearLayout>(R.id.layout_invoice).requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs are dismissed so none stays attached to the destroyed window.
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * Accepts an edit only if the whole resulting text parses to a number in range, e.g. typing 9
     * after "9" gives 99 and is kept, while typing 0 after "99" gives 990 and is dropped.
     */
    internal inner class RangeInputFilter(private val minValue: Int, private val maxValue: Int) : InputFilter {

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {

            return try {
                // The candidate text is the part of dest before the edit, plus the new source,
                // plus the part after it.
                val input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length))
                if (inRange(minValue, maxValue, input)) {
                    // Null keeps the edit as typed; an empty string discards the inserted text.
                    null
                } else {
                    ""
                }
            } catch (nfe: NumberFormatException) {
                ""
            }

        }

        private fun inRange(min: Int, max: Int, value: Int): Boolean {
            // The bounds may be given in either order.
            return if (max > min) value in min..max else value in max..min
        }
    }

    /**
     * Accepts only the digits 0-9 and removes leading zeros from text inserted at the start of the
     * field.
     */
    private inner class DigitKeyListener : NumberKeyListener() {
        private val digits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        private val nonZeroDigits = charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9')

        override fun getAcceptedChars(): CharArray {
            return digits
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            Utils.log("source = $source start = $start end = $end dest = $dest dstart = $dstart dend = $dend")
            // NumberKeyListener returns null when nothing was removed, so the original slice of
            // source is used instead.
            var filter: CharSequence? = super.filter(source, start, end, dest, dstart, dend)
            if (filter == null) {
                filter = source.subSequence(start, end)
            }

            // Leading zeros are dropped from text inserted at the start
            return if (dstart == 0) {
                // An insert at the start made only of zeros, such as "00", is dropped entirely,
                // while "007" becomes "7".
                if (filter.indexOfAny(nonZeroDigits) == -1) {
                    ""
                } else {
                    filter.subSequence(filter.indexOfAny(nonZeroDigits), filter.length)
                }
            } else {
                filter
            }
        }

        override fun getInputType(): Int {
            // Reports a plain number input type, so the soft keyboard shows digits.
            return InputType.TYPE_CLASS_NUMBER
        }
    }

    /**
     * Each lifecycle and key override below calls the NBS agent around the matching super call.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.getName())
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.getName())
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.getName())
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.getName())
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.getName())
        super.onStop()
    }
}
