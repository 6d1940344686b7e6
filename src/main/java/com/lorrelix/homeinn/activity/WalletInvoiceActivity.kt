/*
 * Lets the user fill in where a wallet invoice is sent and how it is headed, then asks for the
 * invoice in two chained requests. onCreate sets up a blank Delivery, wires every input to it, and
 * starts a fetch of the saved delivery; deliveryFetchCallback then fills the views from the
 * result. Pressing the done button checks the form with isDeliveryComplete. If it passes,
 * postAddDelivery saves the delivery, and only when that succeeds does postGetInvoice ask for the
 * invoice, using the amount and log_seq of the TradeItem passed in the intent. The content
 * ScrollView is hidden while a request runs and shown again when it ends.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.Delivery
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.Province
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.TradeItem
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletInvoiceActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService

    private lateinit var dataManager: DataManager

    private lateinit var toast: HomeInnToastDialog

    private lateinit var inflater: LayoutInflater

    /**
     * Shared form state for the whole screen. The text watchers, the type and express selectors,
     * the city dialog and the fetch callback all write into it, and both requests read from it. It
     * is created in onCreate before any listener is attached, and the fetch callback may later
     * replace it with the server's copy.
     */
    private lateinit var delivery: Delivery

    /**
     * Read once in onCreate from DataManager. Its balance decides whether the special express
     * option can be chosen.
     */
    private var walletInfo: UserInfo? = null

    /**
     * This field and the next two are refreshed through CityRepository each time the area changes,
     * whether from the fetched delivery or from the picker dialog.
     */
    private var selectedProvince: Province? = null

    private var selectedCity: City2? = null

    private var selectedDistrict: District? = null

    private lateinit var cityDialog: CityPickerDialog

    /**
     * Taken from the "trade_item" intent extra. It supplies invoice_money and log_seq, but only
     * for the second request after the delivery is saved.
     */
    private var tradeItem: TradeItem? = null

    /**
     * The label-plus-warning texts for the two express options. They are built once in onCreate,
     * with styling spans applied to their tails.
     */
    private var normalDeliveryText: SpannableStringBuilder = SpannableStringBuilder()

    private var sfDeliveryText: SpannableStringBuilder = SpannableStringBuilder()

    /**
     * The success and failure paths both end the progress state and reveal the form. So even when
     * the fetch fails, the views are filled from the blank Delivery made in onCreate.
     */
    private val deliveryFetchCallback = object : Callback<ApiResponse<Delivery>> {
        override fun onResponse(call: Call<ApiResponse<Delivery>>, response: Response<ApiResponse<Delivery>>?) {
            showStatus(STATUS_DONE)
            val content = findViewById<ScrollView>(R.id.invoice_content_layout)
            content?.visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                if (response.body()?.data != null) {
                    // Only a non-null data payload replaces the current delivery. An unsuccessful
                    // response or a missing body leaves the existing object in place.
                    delivery = response.body()?.data as Delivery
                }
            }
            // The EditText watchers are already attached when this runs. Each setText inside
            // fillDeliveryViews therefore writes a trimmed copy back into delivery, and a null
            // value comes back as an empty string.
            fillDeliveryViews()
        }

        override fun onFailure(call: Call<ApiResponse<Delivery>>, t: Throwable) {
            showStatus(STATUS_DONE)
            val content = findViewById<ScrollView>(R.id.invoice_content_layout)
            content?.visibility = View.VISIBLE
            fillDeliveryViews()
        }
    }

    // true when every required delivery field is filled in; invoice type 0 also needs a tax code
    private fun isDeliveryComplete(): Boolean {
        if (delivery.name.isNullOrEmpty()) {
            return false
        }
        if (delivery.mobile.isNullOrEmpty()) {
            return false
        }
        if (delivery.address.isNullOrEmpty()) {
            return false
        }
        if (delivery.city.isNullOrEmpty()) {
            return false
        }
        if (delivery.province.isNullOrEmpty()) {
            return false
        }
        if (delivery.zip_code.isNullOrEmpty()) {
            return false
        }
        if (delivery.express_type.isNullOrEmpty()) {
            return false
        }
        if (delivery.invoice_head.isNullOrEmpty()) {
            return false
        }
        if (delivery.invoice_content.isNullOrEmpty()) {
            return false
        }
        // The tax code is required only for invoice type 0, the one selected through
        // special_type_text. Type 1 skips this check.
        if (delivery.invoice_type == 0) {
            if (delivery.tax_code.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Copies delivery into the inputs and looks up the matching province, city and district. It
     * also mirrors invoice_type onto the two type selectors, the tax row and the header hint.
     * Finally it resets the express choice to normal, whatever the server returned.
     */
    private fun fillDeliveryViews() {
        findViewById<EditText>(R.id.invoice_name_input)?.setText(delivery.name)
        findViewById<EditText>(R.id.invoice_contact_input)?.setText(delivery.mobile)
        findViewById<TextView>(R.id.invoice_area_text)?.text =
                "${delivery.province} ${delivery.city} ${delivery.district}"
        findViewById<EditText>(R.id.invoice_address_input)?.setText(delivery.address)
        findViewById<EditText>(R.id.invoice_tag_input)?.setText(delivery.tax_code)
        findViewById<EditText>(R.id.invoice_header_input)?.setText(delivery.invoice_head)
        selectedProvince = CityRepository.findProvince(this, delivery.province)
        selectedCity = CityRepository.getCity(this, delivery.city)
        selectedDistrict = CityRepository.findDistrict(this, delivery.district)
        if (delivery.invoice_type == 1) {
            findViewById<TextView>(R.id.special_type_text)?.isSelected = false
            findViewById<TextView>(R.id.normal_type_text)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input)?.hint = getString(R.string.invoice_header_self)
        } else {
            findViewById<TextView>(R.id.special_type_text)?.isSelected = true
            findViewById<TextView>(R.id.normal_type_text)?.isSelected = false
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input)?.hint = getString(R.string.invoice_header_comp)
        }

        findViewById<TextView>(R.id.delivery_special)?.isSelected = false
        findViewById<TextView>(R.id.delivery_normal)?.isSelected = false
        // The express type is forced to "01", the normal option, so the saved express_type is
        // never restored into the form. The normal selector is marked selected at the end to
        // match.
        delivery.express_type = "01"
        // A balance below 10 disables the special option and greys it, for example 9 gives a
        // disabled option and 10 leaves it as it is. Nothing here re-enables it.
        if (walletInfo!!.balance < 10) {
            findViewById<TextView>(R.id.delivery_special)?.isEnabled = false
            findViewById<TextView>(R.id.delivery_special)?.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        }
        findViewById<TextView>(R.id.delivery_normal)?.isSelected = true
    }

    /**
     * This is the first step of the submit chain. A successful save with result_code 0 immediately
     * starts the invoice request and keeps the progress state showing. Any other outcome ends
     * progress, shows the form again, and shows the server's result text or a generic no-response
     * message.
     */
    private val addDeliveryCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    val args = HashMap<String, String?>()
                    args["auth_token"] = dataManager.authToken()
                    args["name"] = delivery.name
                    args["mobile"] = delivery.mobile
                    args["province"] = delivery.province
                    args["city"] = delivery.city
                    args["district"] = delivery.district
                    args["address"] = delivery.address
                    args["zip_code"] = delivery.zip_code
                    // The screen keeps invoice_type as 0 or 1, but the request sends a code: 0
                    // becomes "02" and anything else becomes "01".
                    args["invoice_type"] = if (delivery.invoice_type == 0) "02" else "01"
                    args["invoice_head"] = delivery.invoice_head
                    args["invoice_content"] = delivery.invoice_content
                    if (delivery.invoice_type == 0)
                        args["tax_code"] = delivery.tax_code
                    args["express_type"] = delivery.express_type
                    // tradeItem comes only from the intent. Its new_value is sent as a string,
                    // together with the log_seq that identifies the trade.
                    args["invoice_money"] = tradeItem!!.new_value.toString()
                    args["log_seq"] = tradeItem!!.log_seq
                    // The nullable-valued map is handed over through an unchecked cast. Any null
                    // field, such as a district that was never set, goes into the request as a
                    // null entry.
                    userApi.postGetInvoice(args as Map<String, String>).enqueue(getInvoiceCallback)
                } else {
                    showStatus(STATUS_DONE)
                    findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.show(response.body()?.result)
                    } else {
                        toast.show(R.string.label_api_no_response)
                    }
                }
            } else {
                showStatus(STATUS_DONE)
                findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * This is the second step of the submit chain. It always ends the progress state first. Only
     * result_code 0 leads to the wallet detail screen, and that happens from the toast's
     * completion block, so navigation waits for the message.
     */
    private val getInvoiceCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    toast.show(response.body()?.result) {
                        val intent = Intent(this@WalletInvoiceActivity, UserWalletDetailActivity::class.java)
                        intent.putExtra("special", true)
                        intent.putExtra("sel_side", R.id.cashing_list)
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing wallet detail activity
                        // and finishes the activities above it in the task. The extras choose the
                        // special view and the cashing_list side.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                } else {
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.show(response.body()?.result)
                    } else {
                        toast.show(R.string.label_api_no_response)
                    }
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            toast.show(R.string.label_api_no_response)
        }

    }

    /**
     * Keeps one delivery field in step with one EditText. mType chooses the field, and every
     * change stores the trimmed text.
     */
    private inner class InvoiceFieldWatcher(private val mType: String) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // An mType value not listed here is ignored without any error.
            when (mType) {
                "name" -> delivery.name = s.toString().trim()
                "mobile" -> delivery.mobile = s.toString().trim()
                "address" -> delivery.address = s.toString().trim()
                "head" -> delivery.invoice_head = s.toString().trim()
                "tax" -> delivery.tax_code = s.toString().trim()
            }
        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    /**
     * The order matters here. delivery, toast, userApi and cityDialog must all exist before any
     * listener or callback can fire. The fetch is started last, so its callback finds every view
     * and listener in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // This is null when the extra is missing. The invoice step later dereferences it.
        tradeItem = intent.getSerializableExtra("trade_item") as TradeItem?
        setContentView(R.layout.activity_wallet_invoice)
        // These display metrics are used only to turn 24dp into pixels for the checker drawables.
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        dataManager = DataManager(this)
        inflater = LayoutInflater.from(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        delivery = Delivery()
        walletInfo = dataManager.userInfo()

        // Runs when the user picks an area. It updates the area text, the cached lookups and the
        // address fields of delivery. zip_code falls back to an empty string when the city has no
        // zipcode, and an empty zip_code then fails isDeliveryComplete.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom) { province, city, county ->
            findViewById<TextView>(R.id.invoice_area_text).text = "$province $city $county"
            selectedProvince = CityRepository.findProvince(this, province)
            selectedCity = CityRepository.getCity(this, city)
            selectedDistrict = CityRepository.findDistrict(this, county)
            delivery.city = city
            delivery.province = province
            delivery.district = county
            delivery.zip_code = selectedCity?.zipcode ?: ""
        }

        // Each selector gets its own drawable instance, because the two selectors hold separate
        // selected states. Bounds must be set because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws using the bounds already set.
        val normalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        normalDrawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt())

        val normalDrawable2 = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        normalDrawable2?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt())

        findViewById<TextView>(R.id.special_type_text).setCompoundDrawables(null, null, normalDrawable, null)
        findViewById<TextView>(R.id.normal_type_text).setCompoundDrawables(null, null, normalDrawable2, null)

        // Type 0, the special selector, is the default until the fetched delivery says otherwise.
        findViewById<TextView>(R.id.normal_type_text).isSelected = false
        findViewById<TextView>(R.id.special_type_text).isSelected = true
        findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
        findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)
        delivery.invoice_type = 0

        findViewById<TextView>(R.id.normal_type_text).setOnClickListener {
            findViewById<TextView>(R.id.special_type_text).isSelected = false
            findViewById<TextView>(R.id.normal_type_text).isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split).visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_self)
            delivery.invoice_type = 1
        }
        findViewById<TextView>(R.id.special_type_text).setOnClickListener {
            findViewById<TextView>(R.id.normal_type_text).isSelected = false
            findViewById<TextView>(R.id.special_type_text).isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)
            delivery.invoice_type = 0
        }

        // Submitting first saves the delivery. The invoice itself is requested from
        // addDeliveryCallback. invoice_type and money are not part of this first request.
        findViewById<Button>(R.id.btn_done).setOnClickListener {

            if (isDeliveryComplete()) {
                val args = HashMap<String, String?>()
                args["name"] = delivery.name
                args["mobile"] = delivery.mobile
                args["province"] = delivery.province
                args["city"] = delivery.city
                args["district"] = delivery.district
                args["address"] = delivery.address
                args["express_type"] = delivery.express_type
                args["zip_code"] = delivery.zip_code
                args["invoice_head"] = delivery.invoice_head
                // The tax code is sent only for type 0, matching the rule in isDeliveryComplete.
                if (delivery.invoice_type == 0) {
                    args["tax_code"] = delivery.tax_code
                }
                args["invoice_content"] = delivery.invoice_content
                args["auth_token"] = dataManager.authToken()
                // The form is hidden until one of the callbacks shows it again, which keeps the
                // done button from being pressed twice while a request is running.
                showStatus(STATUS_PROGRESS)
                findViewById<ScrollView>(R.id.invoice_content_layout).visibility = View.GONE
                userApi.postAddDelivery(args as Map<String, String>).enqueue(addDeliveryCallback)
            } else {
                // Picks the most specific message it can. A missing header comes first, then, for
                // type 0, a missing tax code. Any other gap, such as an empty mobile, gets the
                // general warning.
                if (delivery.invoice_type == 0) {
                    if (delivery.invoice_head.isNullOrEmpty()) {
                        toast.show(R.string.invoice_no_header)
                    } else if (delivery.tax_code.isNullOrEmpty()) {
                        toast.show(R.string.invoice_no_tax_code)
                    } else {
                        toast.show(R.string.invoice_delivery_input_warning)
                    }
                } else {
                    if (delivery.invoice_head.isNullOrEmpty()) {
                        toast.show(R.string.invoice_no_header)
                    } else {
                        toast.show(R.string.invoice_delivery_input_warning)
                    }
                }
            }
        }

        // The tag input feeds tax_code. Each input has its own watcher instance, keyed by the
        // field name.
        findViewById<EditText>(R.id.invoice_name_input).addTextChangedListener(InvoiceFieldWatcher("name"))
        findViewById<EditText>(R.id.invoice_contact_input).addTextChangedListener(InvoiceFieldWatcher("mobile"))
        findViewById<EditText>(R.id.invoice_address_input).addTextChangedListener(InvoiceFieldWatcher("address"))
        findViewById<EditText>(R.id.invoice_header_input).addTextChangedListener(InvoiceFieldWatcher("head"))
        findViewById<EditText>(R.id.invoice_tag_input).addTextChangedListener(InvoiceFieldWatcher("tax"))

        // The same size and color span objects are applied to both express texts.
        val textSizeSpan = RelativeSizeSpan(0.8F)
        val colorSpan = ForegroundColorSpan(Color.parseColor("#4C313336"))

        normalDeliveryText.append(getString(R.string.delivery_normal_text))
                .append("  ").append(getString(R.string.delivery_normal_warning))
        // The spans cover everything from index 3 to the end, so only the first three characters
        // keep their default style. For example, with a three-character label, "abc  warn" has
        // length 9, and the span covering 3 to 9 shrinks and colors just the two spaces and the
        // warning.
        normalDeliveryText.setSpan(textSizeSpan, 3, normalDeliveryText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        normalDeliveryText.setSpan(colorSpan, 3, normalDeliveryText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        sfDeliveryText.append(getString(R.string.delivery_sf_text))
                .append("  ").append(getString(R.string.delivery_sf_warning))
        sfDeliveryText.setSpan(textSizeSpan, 3, sfDeliveryText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sfDeliveryText.setSpan(colorSpan, 3, sfDeliveryText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val normalDrawable3 = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        normalDrawable3?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt())
        val normalDrawable4 = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        normalDrawable4?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, metrics).toInt())

        findViewById<TextView>(R.id.delivery_special).text = sfDeliveryText
        findViewById<TextView>(R.id.delivery_normal).text = normalDeliveryText

        findViewById<TextView>(R.id.delivery_special).setCompoundDrawables(null, null, normalDrawable3, null)
        findViewById<TextView>(R.id.delivery_normal).setCompoundDrawables(null, null, normalDrawable4, null)

        findViewById<TextView>(R.id.delivery_normal).setOnClickListener {
            findViewById<TextView>(R.id.delivery_special).isSelected = false
            findViewById<TextView>(R.id.delivery_normal).isSelected = true
            delivery.express_type = "01"
        }
        // Any balance of 10 or more enables the special express option, for example 10 enables it
        // and 9 disables it. fillDeliveryViews later applies the same threshold and also greys the
        // text.
        findViewById<TextView>(R.id.delivery_special).isEnabled = walletInfo!!.balance >= 10

        // Selecting special express sets express_type to "02". This choice is lost again if
        // fillDeliveryViews runs afterwards.
        findViewById<TextView>(R.id.delivery_special).setOnClickListener {
            findViewById<TextView>(R.id.delivery_normal).isSelected = false
            findViewById<TextView>(R.id.delivery_special).isSelected = true
            delivery.express_type = "02"
        }

        // The area is only ever changed through the picker dialog, whose callback is set up above.
        findViewById<LinearLayout>(R.id.invoice_province_layout).setOnClickListener {
            cityDialog.show()
        }

        // The form stays hidden until deliveryFetchCallback reveals it, on either outcome.
        showStatus(STATUS_PROGRESS)
        findViewById<ScrollView>(R.id.invoice_content_layout).visibility = View.GONE
        userApi.getDelivery(dataManager.authToken()).enqueue(deliveryFetchCallback)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the toast dialog so it is not left attached to a destroyed activity.
        toast.dismiss()
    }

    /**
     * This and the remaining lifecycle overrides only add instrumentation calls around the base
     * behavior, and do not change what the screen does.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,javaClass.name)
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
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name);
        super.onStop()
    }
}
