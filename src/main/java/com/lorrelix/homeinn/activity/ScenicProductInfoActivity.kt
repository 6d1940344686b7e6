/*
 * Shows one scenic product with its list of goods, lets the user pick dates and counts for them,
 * and returns the chosen order as JSON to the activity that started it. The data moves in a fixed
 * order. loadProducts fills the TicketAdapter, and clicking a goods row sets selectedProduct and
 * calls loadStock. The stock response calls setupToolbar, which builds the date pager and the
 * add/confirm handlers. The add label stores selectedTicket into selectedProducts, keyed by
 * goods_id. The confirm label opens TravelerAddActivity, and onActivityResult turns every stored
 * ticket into a goods entry and finishes. The button text ("添加" or "确认") doubles as the mode flag
 * that the buy handler branches on.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CalendarPager
import com.lorrelix.homeinn.adapter.TicketAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.ProductTicketDescDialog
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Product
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.view.RoundImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity driving the ticket selection flow; the NBS calls around the lifecycle methods bracket
 * each callback for tracing and have no effect on the selection logic.
 */
class ScenicProductInfoActivity : BaseActivity() {

    private lateinit var apiService: OrderAPIService
    private lateinit var infoDialog: ProductTicketDescDialog

    private var productId = ""
    private var productName = ""
    private var goodsId = ""
    private var goodsName = ""
    /**
     * Date/stock entry picked in the calendar pager; its count is filled in from the number field
     * when added.
     */
    private var selectedTicket: Ticket? = null
    private var selectedProduct: Product? = null
    private var stockTickets = arrayOf<Ticket>()
    /**
     * Insertion-ordered map from goods_id to the product holding the tickets chosen for it, so the
     * JSON goods array follows the order goods were first added.
     */
    private var selectedProducts = LinkedHashMap<String, Product>()
    private var products = arrayOf<Product>()

    private lateinit var adapter: TicketAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenic_product_info)
        productId = intent.getStringExtra("product_id")
        productName = intent.getStringExtra("product_name")
        val productAddress = intent.getStringExtra("product_address")
        val productImg = intent.getStringExtra("product_img")
        val txtTitle = findViewById<TextView>(R.id.txt_scenic_product_info_name)
        txtTitle.text = productName
        val txtAddress = findViewById<TextView>(R.id.txt_scenic_product_info_address)
        txtAddress.text = productAddress
        // The placeholder and error images use the same tinted default icon, so a failed load
        // looks like a still-loading one.
        Glide.with(this).load(productImg)
            .placeholder(
                PlaceholderDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.default_app_icon,
                        theme
                    ), Color.parseColor("#cdcdcd"), 0F, 0.6F
                )
            )
            .error(
                PlaceholderDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.default_app_icon,
                        theme
                    ), Color.parseColor("#cdcdcd"), 0F, 0.6F
                )
            )
            .into(findViewById<RoundImageView>(R.id.img_scenic_product_info))
        infoDialog = ProductTicketDescDialog(this)
        apiService = ApiFactory.create(
            OrderAPIService::class.java,
            DataManager(this), true
        )
        // Must run after apiService is created, because it starts the product request right away.
        loadFestivalProgress()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun loadFestivalProgress() {
        val btnAdd = findViewById<Button>(R.id.btn_scenic_product)
        // The buy button stays disabled until a goods row is picked or tickets are selected.
        btnAdd.isEnabled = false
        val rvTickets = findViewById<XRecyclerView>(R.id.rv_scenic_product_ticket)
        rvTickets.setPullLoadMoreEnable(false)
        rvTickets.setPullRefreshEnable(false)
        rvTickets.layoutManager = LinearLayoutManager(this)

        // The three lambdas are, in order: show the goods description, open the stock calendar for
        // a goods, and recompute the total.
        adapter = TicketAdapter(
            this,
            {
                //show product ticket desc
                infoDialog.setData(it)
                infoDialog.show()
            },
            {
                //show calendar
                goodsId = it.goods_id
                goodsName = it.name
                // The previous date choice and the open overlay are cleared before loading new
                // stock, so a date from one goods can't be added under another, and setupToolbar's
                // visibility check lets it rebuild the pager.
                selectedTicket = null
                findViewById<FrameLayout>(R.id.layout_ticket_date).visibility = View.GONE
                loadStock(productId, it.goods_id)
                // Set after loadStock only starts the request, so the callback that reads
                // selectedProduct sees the goods just clicked.
                selectedProduct = it
                findViewById<Button>(R.id.btn_scenic_product).isEnabled = true
            },
            {
                //update total count and price
                updateTotal()
            }
        )
        rvTickets.adapter = adapter
        loadProducts(productId)
        val btnClose = findViewById<ImageView>(R.id.btn_close)
        // Closing the overlay resets to the add mode and disables buying, unlike back, which
        // switches to the confirm mode.
        btnClose.setOnClickListener {
            val btnBuy = findViewById<Button>(R.id.btn_scenic_product)
            btnBuy.isEnabled = false
            val layout = findViewById<FrameLayout>(R.id.layout_ticket_date)
            layout.visibility = View.GONE
            findViewById<Button>(R.id.btn_scenic_product).text = "添加"
        }
    }

    private fun setupToolbar() {
        // A visible overlay means a pager is already set up, so a second stock response does not
        // rebuild it or re-register the listeners.
        if (isCalendarVisible()) return
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout_month)
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.tabGravity = TabLayout.GRAVITY_CENTER
        val viewPager = findViewById<ViewPager>(R.id.vp_calendar)
        viewPager.offscreenPageLimit = 1
        // Each date tap replaces selectedTicket and links it to the current product, which
        // onActivityResult later reads through ticket.goods_id and ticket.name.
        val calendarAdapter = CalendarPager(supportFragmentManager, stockTickets) {
            Analytics.logEvent("book_hotel_submit_ticket_list_date")
            selectedTicket = it
            selectedTicket?.ticket = selectedProduct
        }
        findViewById<ViewPager>(R.id.vp_calendar).adapter = calendarAdapter
        tabLayout.setupWithViewPager(findViewById(R.id.vp_calendar))
        showCalendar()

        val btnAddNumber = findViewById<ImageView>(R.id.btn_add)
        // Increment only; the field is read back from its text each time, so the text is the
        // single source of the count.
        btnAddNumber.setOnClickListener {
            val ticketNumber = findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
            if (ticketNumber >= 0) {
                findViewById<TextView>(R.id.txt_ticket_num).text = (ticketNumber + 1).toString()
            }
        }
        val btnDecNumber = findViewById<ImageView>(R.id.btn_dec)
        // Decrements only from 1 or more, so these buttons never push the count below 0.
        btnDecNumber.setOnClickListener {
            val ticketNumber = findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
            if (ticketNumber >= 1) {
                findViewById<TextView>(R.id.txt_ticket_num).text = (ticketNumber - 1).toString()
            }
        }
        val btnBuy = findViewById<Button>(R.id.btn_scenic_product)
        // The label decides the action: "添加" commits the current date and count, "确认" moves on to
        // traveller entry.
        btnBuy.setOnClickListener {
            if (btnBuy.text.toString().contentEquals("添加")) {
                val ticketNumber =
                    findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
                // Nothing is added without a picked date and a count above zero; the overlay then
                // stays open.
                if (selectedTicket != null) {
                    if (ticketNumber > 0) {
                        selectedTicket!!.count = ticketNumber
                        // A goods already in the map gets the new date appended to its existing
                        // list, so picking two dates for one goods gives two entries; otherwise
                        // the product starts a fresh list and is stored.
                        if (selectedProducts.containsKey(selectedProduct!!.goods_id)) {
                            selectedProducts[selectedProduct!!.goods_id]!!.selectedTickets?.add(
                                selectedTicket!!
                            )
                        } else {
                            selectedProduct!!.selectedTickets = ArrayList()
                            selectedProduct!!.selectedTickets?.add(selectedTicket!!)
                            selectedProducts[selectedProduct!!.goods_id] = selectedProduct!!
                        }
                        // After a successful add, the total is refreshed, the list is redrawn, and
                        // hideCalendar flips the label to "确认" for the next tap.
                        updateTotal()
                        adapter.updateProducts(products)
                        adapter.notifyDataSetChanged()
                        hideCalendar()
                    }
                }
            } else if (btnBuy.text.toString().contentEquals("确认")) {
                Analytics.logEvent("book_hotel_submit_ticket_sure")
                val intent = Intent(this, TravelerAddActivity::class.java)
                // Request code 801 is matched in onActivityResult to build the order.
                startActivityForResult(intent, 801)
            }
        }
    }

    /**
     * Sums count and count times price over every stored ticket. For example, 2 tickets at 50 and
     * 1 at 30 give count 3 and price 130.0, shown as "已选 3 张, 共¥130.0 ".
     */
    private fun updateTotal() {
        var count = 0
        var price = 0.0
        selectedProducts.values.forEach {
            it.selectedTickets?.forEach {
                count += it.count
                price += it.count * it.price.toDouble()
            }
        }
        // With nothing selected, or only zero-priced tickets, the text is left plain and the
        // button goes back to a disabled add mode.
        if (count > 0 && price > 0) {
            val txtTotal = findViewById<TextView>(R.id.txt_scenic_product_total)
            txtTotal.text = highlightPrice("已选 $count 张, 共¥$price ")
        } else {
            val txtTotal = findViewById<TextView>(R.id.txt_scenic_product_total)
            txtTotal.text = "已选 $count 张,共¥$price "
            findViewById<Button>(R.id.btn_scenic_product).text = "添加"
            findViewById<Button>(R.id.btn_scenic_product).isEnabled = false
        }
    }

    /**
     * Colours everything from the first ¥ to the end of the string, so the amount and the trailing
     * space are tinted; a string without ¥ comes back unstyled.
     */
    private fun highlightPrice(price: String): Spannable {
        val spanString = SpannableString(price)
        val idx = price.indexOf("¥")
        if (idx >= 0) {
            spanString.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.price_text_color,
                        theme
                    )
                ), idx, price.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spanString
    }

    /**
     * The overlay's visibility is the only record of whether the calendar is open.
     */
    private fun isCalendarVisible(): Boolean {
        val layout = findViewById<FrameLayout>(R.id.layout_ticket_date)
        return layout.visibility == View.VISIBLE
    }

    private fun showCalendar() {
        val layout = findViewById<FrameLayout>(R.id.layout_ticket_date)
        layout.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_scenic_product).text = "添加"
    }

    /**
     * Hiding the overlay also arms the confirm action, which is why back from an open calendar
     * leads to "确认".
     */
    private fun hideCalendar() {
        val layout = findViewById<FrameLayout>(R.id.layout_ticket_date)
        layout.visibility = View.GONE
        findViewById<Button>(R.id.btn_scenic_product).text = "确认"
    }

    /**
     * Runs each time a goods row is clicked; the progress status stays up until one of the
     * callbacks replaces it.
     */
    private fun loadStock(productId: String, goodsId: String) {
        showStatus(STATUS_PROGRESS)
        apiService.getScenicGoodsInfo(productId, goodsId)
            .enqueue(object : Callback<ApiResponse<Array<Ticket>>> {
                // Network failures only set the error status; stockTickets and the pager keep
                // their previous state.
                override fun onFailure(p0: Call<ApiResponse<Array<Ticket>>>?, p1: Throwable?) {
                    p1?.printStackTrace()
                    showStatus(STATUS_ERROR_NETWORK)
                }

                override fun onResponse(
                    p0: Call<ApiResponse<Array<Ticket>>>?,
                    p1: Response<ApiResponse<Array<Ticket>>>?
                ) {
                    showStatus(STATUS_DONE)
                    // Stock is used only when the response has a body with data. stockTickets is
                    // replaced before the pager reads it.
                    stockTickets = p1?.body()?.data ?: return
                    setupToolbar()
                }
            })
    }

    /**
     * Also called by loadData, so a retry asks again for the same productId; a blank id sends no
     * request.
     */
    private fun loadProducts(id: String) {
        if (id.isBlank()) return
        showStatus(STATUS_PROGRESS)
        apiService.getScenicProductInfo(id).enqueue(object : Callback<ApiResponse<Array<Product>>> {
            override fun onFailure(p0: Call<ApiResponse<Array<Product>>>?, p1: Throwable?) {
                p1?.printStackTrace()
                showStatus(STATUS_ERROR_NETWORK)
            }

            override fun onResponse(
                p0: Call<ApiResponse<Array<Product>>>,
                p1: Response<ApiResponse<Array<Product>>>
            ) {
                showStatus(STATUS_DONE)
                // Non-2xx responses, or bodies without data, leave products and the adapter as
                // they were, after the status is already set to done.
                if (p1.isSuccessful) {
                    products = p1.body()?.data ?: return
                    // products is kept so the add handler can hand the same array back to the
                    // adapter.
                    adapter.updateProducts(products)
                }
            }
        })
    }

    /**
     * Only request 801 is handled here; other result codes for it leave this activity open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 801) {
            if (resultCode == Activity.RESULT_OK) {
                // Top-level order fields pair the traveller details from the returned intent with
                // this product's id and name.
                val json = JsonObject()
                json.addProperty("phone", data?.getStringExtra("traveller_phone"))
                json.addProperty("name", data?.getStringExtra("traveller_name"))
                json.addProperty("card_no", data?.getStringExtra("traveller_credential"))
                json.addProperty("card_type", data?.getStringExtra("traveller_credential_type"))
                json.addProperty("product_id", productId)
                json.addProperty("product_name", productName)
                val array = JsonArray()
                // Every selected ticket becomes one goods object, with goods id and name taken
                // from the product it was linked to in the date callback.
                selectedProducts.values.forEach {
                    it.selectedTickets?.forEach {
                        val obj = JsonObject()
                        obj.addProperty("goods_id", it.ticket!!.goods_id)
                        obj.addProperty("goods_name", it.ticket!!.name)
                        obj.addProperty("price", it.price)
                        obj.addProperty("amount", it.count)
                        obj.addProperty("visit_date", it.date)
                        // The traveller phone and name are repeated in each goods entry as well as
                        // at the top level.
                        obj.addProperty("phone", data?.getStringExtra("traveller_phone"))
                        obj.addProperty("name", data?.getStringExtra("traveller_name"))
                        array.add(obj)
                    }
                }
                json.add("goods", array)
                // The JSON is attached to the intent from TravelerAddActivity and passed back with
                // RESULT_OK; if that intent is null, the caller gets no data.
                data?.putExtra("json", json.toString())
                setResult(resultCode, data)
                finish()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setResult(resultCode)
                finish()
            }
        }
    }

    /**
     * Back first closes an open calendar, and only leaves the activity when no calendar is shown.
     */
    override fun onBackPressed() {
        if (isCalendarVisible()) {
            hideCalendar()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * BaseActivity hook that reloads the goods list.
     */
    override fun loadData() {
        loadProducts(productId)
    }

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name);
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name);
        super.onStop()
    }
}
