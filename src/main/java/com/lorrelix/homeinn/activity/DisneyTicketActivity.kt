/*
 * Loads ticket prices for a date from the hotel API, shows them as rows with count buttons, and
 * turns the user's choice into an order for OrderSubmitActivity. The response callback splits
 * tickets into single and couple groups by type prefix, builds one row per ticket and resets the
 * selection maps; click listeners on the rows then write counts into those maps.
 * calculateTotalPrice, updateAddButtons, isMissingAdultTicket and the order builder all read the
 * same maps, always for the group checked in ticket_type_group. The next button moves from ticket
 * selection (step 0) to the visitor form (step 1), and back returns to step 0. The launching
 * intent must carry a RoomInfo under "info_item", whose first entry supplies the starting date.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.DisneyOrder
import com.lorrelix.homeinn.model.DisneyTicket
import com.lorrelix.homeinn.model.DailyPrices as RoomInfo
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.dialog.SingleDateDialog

import kotlin.math.max
import kotlin.math.min

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds two screens in one layout, the ticket list and the visitor form, and switches between them
 * by visibility rather than by starting new activities.
 */
class DisneyTicketActivity : BaseActivity() {
    /**
     * 0 while the ticket list is shown, 1 while the visitor form is shown; the next button and
     * onBackPressed branch on it.
     */
    private var step = 0
    /**
     * Toggled by invoice_checker; when true, the next button in step 1 also requires invoice
     * header, area and address before starting the order screen.
     */
    private var invoiceVisible = false
    private lateinit var inflater: LayoutInflater
    private lateinit var dateChoiceDialog: SingleDateDialog
    private lateinit var cityDialog: CityPickerDialog
    private lateinit var hotelApi: HotelAPIService
    private lateinit var toast: ToastHelper
    /**
     * Rebuilt on each successful response from the tickets whose type starts with "1";
     * coupleTickets below takes those starting with "2".
     */
    private var singleTickets = arrayOf<DisneyTicket.Ticket>()
    private var coupleTickets = arrayOf<DisneyTicket.Ticket>()
    /**
     * Maps a ticket to its chosen count. An entry appears only after that ticket's add or decrease
     * button is clicked, so a missing entry means zero.
     */
    private val singleSelTickets = HashMap<DisneyTicket.Ticket, Int>()
    private val coupleSelTickets = HashMap<DisneyTicket.Ticket, Int>()
    /**
     * Add buttons of priced rows, kept so updateAddButtons can enable or disable a whole group at
     * once.
     */
    private var singleAddButtons = arrayOf<View>()
    private var coupleAddButtons = arrayOf<View>()


    /**
     * Shared by the first load in onCreate and by every reload after the date dialog is dismissed.
     */
    private val responseCallback = object : Callback<ApiResponse<DisneyTicket>> {
        override fun onFailure(call: Call<ApiResponse<DisneyTicket>>, t: Throwable) {
            // On a network failure the content stays hidden and the error status replaces it.
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showStatus(STATUS_ERROR)
        }

        override fun onResponse(call: Call<ApiResponse<DisneyTicket>>?, response: Response<ApiResponse<DisneyTicket>>?) {
            // Content is hidden and the success status shown first; the content is revealed again
            // only when result_code is 0 and data is present, otherwise the no-data or error
            // status replaces it.
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showStatus(STATUS_SUCCESS)
            if (null != response && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.VISIBLE
                    findViewById<ScrollView>(R.id.disney_ticket_layout)?.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.single_ticket_container)?.visibility = View.VISIBLE
                    val disneyTicket = response.body()!!.data!!
                    // Clearing both maps and arrays makes a reload start every count at zero, so
                    // the total never includes tickets from the previous date.
                    singleSelTickets.clear()
                    coupleSelTickets.clear()
                    singleTickets = arrayOf()
                    coupleTickets = arrayOf()
                    // Each ticket is matched against both prefixes; a type beginning with neither
                    // "1" nor "2" lands in no group and gets no row.
                    disneyTicket.prices.forEach { ticket ->
                        if (ticket.type.startsWith("1", true))
                            singleTickets += ticket
                        if (ticket.type.startsWith("2", true))
                            coupleTickets += ticket
                    }
                    // Drops the rows of the previous load before the new rows are added.
                    findViewById<LinearLayout>(R.id.single_ticket_container).removeAllViews()
                    singleTickets.forEach { ticket ->
                        val productView = inflater.inflate(R.layout.item_product, null, false)
                        // Only tickets with a positive price get count buttons; the rest show a
                        // text line with name and description and never enter a selection map, so
                        // they add nothing to the total.
                        if (ticket.price > 0) {
                            productView.findViewById<TextView>(R.id.product_name_text).text = getString(R.string.disney_ticket_format, ticket.name, ticket.price)
                            productView.findViewById<TextView>(R.id.product_desp_text)
                                    .apply { visibility = View.VISIBLE }
                                    .apply { text = ticket.desc }
                            productView.findViewById<View>(R.id.product_price_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_desp_btn).visibility = View.GONE
                            // The ticket and its count view are stored as tags on the buttons, so
                            // the shared listeners read them from the clicked view instead of
                            // capturing loop variables.
                            val numText = productView.findViewById<View>(R.id.product_num_text) as TextView
                            val decBtn = productView.findViewById<View>(R.id.dec_btn)
                            // Starts disabled because every row starts at a count of zero.
                            decBtn.apply { setTag(R.id.tag_first, ticket) }
                                    .apply { setTag(R.id.tag_second, numText) }
                                    .apply { isEnabled = false }
                                    .setOnClickListener {
                                        val tic = it.getTag(R.id.tag_first) as DisneyTicket.Ticket
                                        val view = it.getTag(R.id.tag_second) as TextView
                                        // A ticket that was never clicked has no entry and counts
                                        // as zero.
                                        var num = singleSelTickets[tic] ?: 0
                                        // Count never goes below zero; at zero the button disables
                                        // itself, e.g. 1 → 0 disables it.
                                        if (num > 0) num--
                                        num = max(num, 0)
                                        if (num <= 0) it.isEnabled = false
                                        singleSelTickets[tic] = num
                                        view.text = num.toString()
                                        // Refreshes the total and re-runs the group cap, since the
                                        // group sum may have dropped below five and the add
                                        // buttons must come back.
                                        findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
                                        updateAddButtons(0)
                                    }
                            val addBtn = productView.findViewById<View>(R.id.add_btn)
                            // The add button also carries the decrease button under tag_thread so
                            // it can enable it once the count leaves zero.
                            addBtn.apply { setTag(R.id.tag_first, ticket) }
                                    .apply { setTag(R.id.tag_second, numText) }
                                    .apply { setTag(R.id.tag_thread, decBtn) }
                                    .setOnClickListener {
                                        val tic = it.getTag(R.id.tag_first) as DisneyTicket.Ticket
                                        val view = it.getTag(R.id.tag_second) as TextView
                                        val dec = it.getTag(R.id.tag_thread) as View
                                        var num = singleSelTickets[tic] ?: 0
                                        // Caps one ticket at five; the cap on the group as a whole
                                        // comes from updateAddButtons, e.g. counts 3 and 2 sum to
                                        // 5 and disable every add button of the group.
                                        if (num < 5) num++
                                        num = min(num, 5)
                                        // Any count of one or more makes decreasing possible
                                        // again.
                                        if (num > 0) dec.isEnabled = true
                                        singleSelTickets[tic] = num
                                        view.text = num.toString()
                                        findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
                                        updateAddButtons(0)
                                    }
                            singleAddButtons += addBtn
                            // Shows zero to match the missing map entry.
                            numText.text = "0"
                        } else {
                            // Unpriced row: only product_price_text stays visible, filled with
                            // name and description, and all count controls are hidden.
                            productView.findViewById<View>(R.id.product_name_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_desp_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_price_text).visibility = View.VISIBLE
                            productView.findViewById<View>(R.id.product_desp_btn).visibility = View.GONE
                            productView.findViewById<View>(R.id.dec_btn).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_num_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.add_btn).visibility = View.GONE
                            productView.findViewById<TextView>(R.id.product_price_text).text = getString(R.string.disney_no_ticket_format, ticket.name, ticket.desc)
                        }
                        findViewById<LinearLayout>(R.id.single_ticket_container).addView(productView)
                    }
                    findViewById<LinearLayout>(R.id.couple_ticket_container).removeAllViews()
                    // Builds the couple rows the same way as the single rows, but writes to
                    // coupleSelTickets and passes group 1 to updateAddButtons.
                    coupleTickets.forEach { ticket ->
                        val productView = inflater.inflate(R.layout.item_product, null, false)
                        if (ticket.price > 0) {
                            productView.findViewById<TextView>(R.id.product_name_text).text = getString(R.string.disney_ticket_format, ticket.name, ticket.price)
                            productView.findViewById<TextView>(R.id.product_desp_text)
                                    .apply { visibility = View.VISIBLE }
                                    .apply { text = ticket.desc }
                            productView.findViewById<View>(R.id.product_price_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_desp_btn).visibility = View.GONE
                            val numText = productView.findViewById<View>(R.id.product_num_text) as TextView
                            val decBtn = productView.findViewById<View>(R.id.dec_btn)
                            decBtn.apply { setTag(R.id.tag_first, ticket) }
                                    .apply { setTag(R.id.tag_second, numText) }
                                    .apply { isEnabled = false }
                                    .setOnClickListener {
                                        // Same decrease rules as the single rows, applied to
                                        // coupleSelTickets.
                                        val tic = it.getTag(R.id.tag_first) as DisneyTicket.Ticket
                                        val view = it.getTag(R.id.tag_second) as TextView
                                        var num = coupleSelTickets[tic] ?: 0
                                        if (num > 0) num--
                                        num = max(num, 0)
                                        if (num <= 0) it.isEnabled = false
                                        coupleSelTickets[tic] = num
                                        view.text = num.toString()
                                        findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
                                        updateAddButtons(1)
                                    }
                            val addBtn = productView.findViewById<View>(R.id.add_btn)
                            addBtn.apply { setTag(R.id.tag_first, ticket) }
                                    .apply { setTag(R.id.tag_second, numText) }
                                    .apply { setTag(R.id.tag_thread, decBtn) }
                                    .setOnClickListener {
                                        val tic = it.getTag(R.id.tag_first) as DisneyTicket.Ticket
                                        val view = it.getTag(R.id.tag_second) as TextView
                                        val dec = it.getTag(R.id.tag_thread) as View
                                        // Same per-ticket cap of five as the single rows, applied
                                        // to coupleSelTickets.
                                        var num = coupleSelTickets[tic] ?: 0
                                        if (num < 5) num++
                                        num = min(num, 5)
                                        if (num > 0) dec.isEnabled = true
                                        coupleSelTickets[tic] = num
                                        view.text = num.toString()
                                        findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
                                        updateAddButtons(1)
                                    }
                            coupleAddButtons += addBtn
                            numText.text = "0"
                        } else {
                            productView.findViewById<View>(R.id.product_name_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_desp_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_price_text).visibility = View.VISIBLE
                            productView.findViewById<View>(R.id.product_desp_btn).visibility = View.GONE
                            productView.findViewById<View>(R.id.dec_btn).visibility = View.GONE
                            productView.findViewById<View>(R.id.product_num_text).visibility = View.GONE
                            productView.findViewById<View>(R.id.add_btn).visibility = View.GONE
                            productView.findViewById<TextView>(R.id.product_price_text).text = getString(R.string.disney_no_ticket_format, ticket.name, ticket.desc)
                        }
                        findViewById<LinearLayout>(R.id.couple_ticket_container).addView(productView)
                    }
                    // Both containers were forced visible or hidden during loading, so visibility
                    // is set again to match the group currently checked.
                    if (findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId == R.id.single_check) {
                        findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.VISIBLE
                    }
                    // Both maps were just cleared, so this shows 0.
                    findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
                } else showStatus(STATUS_NO_DATA, R.drawable.no_data_icon, response.body()?.result, 0)
            } else showStatus(STATUS_ERROR)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casting fails if "info_item" is absent or of another type; the first element of info
        // provides the date used for loading and for the initial date text.
        val item = intent.getSerializableExtra("info_item") as RoomInfo
        setContentView(R.layout.activity_disney_ticket)
        dateChoiceDialog = SingleDateDialog(this)
        toast = ToastHelper(this)
        // The picker writes province, city and county, space-separated, into disney_area_text,
        // which the invoice check later reads as the area.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom) { selectProvince, selectCity, selectCounty ->
            findViewById<TextView>(R.id.disney_area_text).text = "$selectProvince $selectCity $selectCounty"
        }
        hotelApi = ApiFactory.create(HotelAPIService::class.java)
        inflater = LayoutInflater.from(this)
        // Every dismissal of the date dialog shows its date and reloads tickets, hiding all
        // content and showing the loading status until responseCallback answers.
        dateChoiceDialog.setOnDismissListener {
            findViewById<TextView>(R.id.date_text).text = dateChoiceDialog.getDate()
            findViewById<ScrollView>(R.id.disney_info_layout).visibility = View.GONE
            findViewById<ScrollView>(R.id.disney_ticket_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.GONE
            showStatus(STATUS_LOADING)
            // The request passes the first room entry's date and the date picked in the dialog.
            hotelApi.getDisneyTicket(UserPrefs.getUserToken(), (item.info[0] as RoomInfo.RoomInfoItem).date, dateChoiceDialog.getDate())
                    .enqueue(responseCallback)
        }
        findViewById<LinearLayout>(R.id.invoice_area_layout).setOnClickListener {
            cityDialog.show()
        }
        // Before any date is picked, the first room entry's date is shown.
        findViewById<TextView>(R.id.date_text).text = (item.info[0] as RoomInfo.RoomInfoItem).date
        findViewById<LinearLayout>(R.id.ticket_date_layout).setOnClickListener {
            dateChoiceDialog.show()
        }
        // Each click flips invoiceVisible and shows or hides the invoice fields with a matching
        // open or closed image.
        findViewById<ImageButton>(R.id.invoice_checker).setOnClickListener {
            invoiceVisible = !invoiceVisible
            findViewById<LinearLayout>(R.id.invoice_info_layout).visibility = if (invoiceVisible) View.VISIBLE else View.GONE
            findViewById<ImageButton>(R.id.invoice_checker).setImageResource(if (invoiceVisible) R.drawable.check_btn_open else R.drawable.check_btn_close)
        }
        // Switching groups keeps both maps intact; only the visible container and the total
        // change, since calculateTotalPrice reads the checked group.
        findViewById<RadioGroup>(R.id.ticket_type_group).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.single_check) {
                findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
        }
        findViewById<Button>(R.id.next_btn).setOnClickListener {
            if (step == 0) {
                // Counts only the checked group, so selections kept in the other group do not let
                // the user go on.
                val num = if (findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId == R.id.single_check) {
                    singleSelTickets.values.sum()
                } else {
                    coupleSelTickets.values.sum()
                }
                if (num > 0) {
                    // Runs only after num > 0 is known, so the empty case never reaches
                    // isMissingAdultTicket here.
                    if (isMissingAdultTicket()) {
                        toast.show(R.string.warning_disney_no_adult_ticket)
                    } else {
                        // Entering step 1 hides the ticket list and shows the visitor form;
                        // onBackPressed reverses this.
                        step = 1
                        findViewById<ScrollView>(R.id.disney_ticket_layout).visibility = View.GONE
                        findViewById<ScrollView>(R.id.disney_info_layout).visibility = View.VISIBLE
                    }
                } else {
                    toast.show(R.string.warning_disney_no_ticket)
                }
            } else {
                // In step 1 the order is filled from the checked group's map before the form is
                // validated.
                val name = findViewById<EditText>(R.id.disney_name_input).text.toString().trim()
                val code = findViewById<EditText>(R.id.disney_code_input).text.toString().trim()
                val phone = findViewById<EditText>(R.id.disney_phone_input).text.toString().trim()
                val type = findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId
                val disneyOrder = DisneyOrder()
                disneyOrder.selTicket = if (type == R.id.single_check) singleSelTickets else coupleSelTickets
                var counts = 0
                val builder = StringBuilder()
                // Each ticket with a positive count adds one line with its name and count; counts
                // sums every entry, zeros included.
                disneyOrder.selTicket.forEach { (k, v) ->
                    if (v > 0) {
                        builder.append("${k.name} 共${v}张").append("\n")
                    }
                    counts += v
                }
                disneyOrder.counts = counts
                // Removes the newline appended after the last line.
                val typeStr = builder.substring(0, builder.length - 1)
                disneyOrder.tickets_type = typeStr
                // day_type is "1" when the single group is checked and "2" otherwise.
                disneyOrder.day_type = if (type == R.id.single_check) "1" else "2"
                disneyOrder.enter_date = dateChoiceDialog.getDate()
                // Checks run in order and stop at the first failure, each showing its own toast:
                // name, id code presence, id code validity via AppUtils.isValidIdCard, phone
                // presence, phone format.
                if (name.isEmpty())
                    toast.show(R.string.disney_name_hint)
                else if (code.isEmpty())
                    toast.show(R.string.disney_code_hint)
                else if (!AppUtils.isValidIdCard(code))
                    toast.show(R.string.disney_code_right)
                else if (phone.isEmpty())
                    toast.show(R.string.disney_phone_hint)
                else if (!(phone.length == 11 && phone.startsWith("1")))
                    toast.show(R.string.disney_phone_right)
                else {
                    disneyOrder.name = name
                    disneyOrder.id = code
                    disneyOrder.phone = phone
                    val intent = Intent(this, OrderSubmitActivity::class.java)
                    // Copies every extra of the incoming intent, "info_item" included, to the
                    // order screen before the order itself is added.
                    intent.putExtras(getIntent())
                    // With the invoice turned on, header, area and detail address must each be
                    // non-empty, checked in that order, before the order screen starts.
                    if (invoiceVisible) {
                        val title = findViewById<EditText>(R.id.disney_invoice_header_input).text.toString().trim()
                        val address = findViewById<TextView>(R.id.disney_area_text).text.toString().trim()
                        val content = findViewById<EditText>(R.id.disney_invoice_address_text).text.toString().trim()
                        if (title.isEmpty())
                            toast.show(R.string.disney_invoice_deader_hint)
                        else if (address.isEmpty())
                            toast.show(R.string.disney_area_hint)
                        else if (content.isEmpty())
                            toast.show(R.string.disney_address_hint)
                        else {
                            disneyOrder.title = title
                            // Joins the picked area and the typed detail address with a newline.
                            disneyOrder.addr = "$address\n$content"
                            val bundle = Bundle()
                            bundle.putSerializable("disney", disneyOrder)
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }
                    } else {
                        val bundle = Bundle()
                        bundle.putSerializable("disney", disneyOrder)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                }
            }
        }
        // Initial state: total 0, every content area hidden and the first-loading status shown
        // until the first response arrives.
        findViewById<TextView>(R.id.price).text = calculateTotalPrice().toString()
        findViewById<ScrollView>(R.id.disney_info_layout).visibility = View.GONE
        findViewById<ScrollView>(R.id.disney_ticket_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
        findViewById<LinearLayout>(R.id.single_ticket_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.couple_ticket_container).visibility = View.GONE
        showStatus(STATUS_FIRST_LOADING)
        // The first request uses the first room entry's date for both date arguments.
        hotelApi.getDisneyTicket(UserPrefs.getUserToken(), (item.info[0] as RoomInfo.RoomInfoItem).date, (item.info[0] as RoomInfo.RoomInfoItem).date)
                .enqueue(responseCallback)
    }


    // Add buttons stay enabled only while fewer than five tickets of the type are selected
    fun updateAddButtons(type: Int) {
        // Group 0 is single; any other value is couple.
        if (type == 0) {
            val num = singleSelTickets.values.sum()
            // All add buttons of the group follow the group sum, e.g. a sum of 4 enables them and
            // a sum of 5 disables them.
            singleAddButtons.forEach { it.isEnabled = num < 5 }
        } else {
            val num = coupleSelTickets.values.sum()
            coupleAddButtons.forEach { it.isEnabled = num < 5 }
        }
    }


    /**
     * Sums price × count over the checked group's map only; if neither radio button is checked the
     * total is 0. Rows that were never clicked have no entry and add nothing.
     */
    fun calculateTotalPrice(): Int {
        var price = 0
        if (findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId == R.id.single_check) {
            singleSelTickets.keys.forEach {
                // The key comes from the same map, so the lookup always finds an entry.
                price += it.price * singleSelTickets[it]!!
            }
        } else if (findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId == R.id.couple_check) {
            coupleSelTickets.keys.forEach {
                price += it.price * coupleSelTickets[it]!!
            }
        }
        return price
    }


    /**
     * In step 1 back returns to the ticket list and keeps the selections; only in step 0 does it
     * leave the activity.
     */
    override fun onBackPressed() {
        if (step == 0) {
            super.onBackPressed()
        } else {
            findViewById<ScrollView>(R.id.disney_ticket_layout).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.disney_info_layout).visibility = View.GONE
            step = 0
        }
    }


    /**
     * Sums the checked type's counts and, separately, the child tickets' counts (type "13" for
     * single, "23" for couple). Child tickets alone miss an adult ticket.
     */
    private fun isMissingAdultTicket(): Boolean {
        var total = 0
        var childTicket = 0
        if (findViewById<RadioGroup>(R.id.ticket_type_group).checkedRadioButtonId == R.id.single_check) {
            singleSelTickets.forEach {
                if (it.key.type == "13") childTicket += it.value
                total += it.value
            }
        } else {
            coupleSelTickets.forEach {
                if (it.key.type == "23") childTicket += it.value
                total += it.value
            }
        }
        // E.g. two child tickets alone give total 2 ≤ 2, so true; adding one other ticket gives 3
        // > 2, so false. An empty selection gives 0 ≤ 0 and also counts as missing.
        return total <= childTicket
    }

}
