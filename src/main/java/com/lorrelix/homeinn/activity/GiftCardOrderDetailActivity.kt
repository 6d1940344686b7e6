/*
 * Shows one gift card order: it takes an order number from the launching intent, fetches the order
 * through the order API and fills the screen according to the order's status. onCreate and
 * onNewIntent both pick the number from the router extras or from "order_no", leave when it is
 * missing, and then call loadData. onResume fetches again only when no request is pending, using
 * the isLoading flag that loadData sets and OrderCallback clears. OrderCallback stores the order
 * before calling loadFestivalProgress, which reads it with !! throughout. Buttons open payment,
 * verification, gifting and invoice screens, and the resend action posts through setupToolbar.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.GiftCardOrder
import com.lorrelix.homeinn.util.ActivityHelper

import kotlinx.android.synthetic.main.activity_giftcard_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardOrderDetailActivity : BaseActivity() {
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    /**
     * Empty until onCreate or onNewIntent stores a non-empty extra; loadData sends it unchanged
     * with the user token.
     */
    private var orderNo = ""
    private lateinit var orderApi: OrderAPIService
    /**
     * True from loadData until OrderCallback answers either way, so the first onResume right after
     * onCreate does not send a second fetch.
     */
    private var isLoading = false

    /**
     * The same callback instance serves every fetch, so each response overwrites the single order
     * field.
     */
    private val orderCallback = OrderCallback()
    /**
     * Null until a response with result_code 0 arrives; loadFestivalProgress and every click
     * listener read it with !!, so they depend on that response having been stored first.
     */
    private var order: GiftCardOrder? = null

    /**
     * Progress is shown and content hidden before the request, so the previous order's views stay
     * hidden until OrderCallback decides what to show.
     */
    override fun loadData() {
        isLoading = true
        showStatus(STATUS_PROGRESS)
        main_content.visibility = GONE
        orderApi.getGiftCardShowOrder(dataManager.userToken(), orderNo).enqueue(orderCallback)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Router launches read the number from "ordercode" and also pass through
        // ActivityHelper.handleRouter; other launches use "order_no". A null intent takes the else
        // branch and yields null.
        val orderNoExtra = if (intent != null&&intent.hasExtra("from_router")&&intent.getBooleanExtra("from_router",false)) {
            ActivityHelper.handleRouter(this)
            intent.getStringExtra("ordercode")
        } else {
            intent?.getStringExtra("order_no")
        }
        // A null or empty number closes the screen through onBackPressed, and no fetch is made.
        if (orderNoExtra.isNullOrEmpty()){
            onBackPressed()
            return
        }
        orderNo = orderNoExtra
        loadData()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_detail)
        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        // The same extra selection as in onNewIntent, applied to the launching intent, which is
        // not null-checked here.
        val orderNoExtra = if (intent.hasExtra("from_router")&&intent.getBooleanExtra("from_router",false)) {
            ActivityHelper.handleRouter(this)
            intent.getStringExtra("ordercode")
        } else {
            intent.getStringExtra("order_no")
        }
        if (orderNoExtra.isNullOrEmpty()){
            onBackPressed()
            return
        }
        orderNo = orderNoExtra
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Content is hidden on every resume. When a fetch is still pending, that fetch's callback
        // makes it visible again. Otherwise loadData runs, so returning from the payment, gifting
        // or invoice screens shows the order as the server now reports it.
        showStatus(STATUS_PROGRESS)
        main_content.visibility = GONE
        if (!isLoading) {
            loadData()
        }
    }

    /**
     * Fills every view from order, then sets visibility and button targets by status; the
     * listeners read order when tapped, so they see the latest fetched order.
     */
    private fun loadFestivalProgress() {
        price_text.text = order!!.total_amt.toString()
        order_value_text.text = "${order!!.value}元"
        order_amount_text.text = "${order!!.num}张"
        gift_cancel_tip.visibility = GONE
        // LinkMovementMethod is needed for the ClickableSpan below to receive taps.
        gift_cancel_tip.movementMethod = LinkMovementMethod.getInstance()
        txt_tel.setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550\u20130100")))
        }
        // Characters 15 up to 24 of label_gift_cancel_tip become a red, non-underlined tap target
        // that opens the dialer. The range is fixed, so setSpan accepts it only when the string
        // has at least 24 characters.
        val str = SpannableString(getString(R.string.label_gift_cancel_tip))
        str.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.RED
                ds?.isUnderlineText = false
            }

            override fun onClick(widget: View?) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550\u20130100")))
            }

        }, 15, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        gift_cancel_tip.text = str


        // With empty invoice text, the row stays enabled with an arrow, description and tip, so it
        // can be tapped; with text, it shows that text and is disabled.
        if (order!!.invoice.isEmpty()) {
            gift_invoice_option.text = getString(R.string.label_invoice)
            invoice_title.text = getString(R.string.label_supplemental_invoice)
            img_right.visibility = VISIBLE
            layout_invoice.isEnabled = true
            gift_invoice_des.visibility = VISIBLE
            gift_invoice_tip.visibility = VISIBLE
        } else {
            gift_invoice_option.text = getString(R.string.invoice_text)
            invoice_title.text = order!!.invoice
            img_right.visibility = GONE
            layout_invoice.isEnabled = false
            gift_invoice_des.visibility = GONE
            gift_invoice_tip.visibility = GONE
        }

        // order_tip is shown only when express_fee is non-zero.
        if (order!!.express_fee == 0) {
            order_tip.visibility = GONE
        } else {
            order_tip.visibility = VISIBLE
        }
        order_date.text = order!!.date
        order_num.text = order!!.order_no
        order_price_text.text = "${order!!.total_amt}元"

        // Hidden by default; only the unreceived branch below can show it, and only when exp_date
        // is set.
        gift_time_layout.visibility = GONE

        // "0" is the unpaid branch, "2" and "F" share one branch split by use_status, and every
        // other value, including unexpected ones, gets the canceled label.
        when (order!!.status) {
            "0" -> {
                order_status_text.text = getString(R.string.label_must_pay)
                order_status_text.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.special_text_color,
                        theme
                    )
                )
                layout_btn.visibility = GONE
                layout_price.visibility = VISIBLE
                line.visibility = GONE
                // The invoice row and its shadow appear here only when invoice text exists, even
                // though that row is disabled then.
                if (order!!.invoice.isEmpty()) {
                    layout_invoice.visibility = GONE
                    layout_shadow.visibility = GONE
                } else {
                    layout_invoice.visibility = VISIBLE
                    layout_shadow.visibility = VISIBLE
                }

                commit_order_btn.text = getString(R.string.label_pay_now)
                commit_order_btn.setOnClickListener {
                    startActivity(
                        Intent(this, GiftOrderPayActivity::class.java).putExtra(
                            "order_no",
                            order!!.order_no
                        )
                    )
                }
            }
            "2", "F" -> {

                // use_status "N" gives the receive, look-password and cancel-tip views with the
                // special colour; any other value shows label_receive in the normal colour and
                // hides the receive button.
                if (order!!.use_status == "N") {
                    order_status_text.text = getString(R.string.label_must_receive)
                    order_status_text.setTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.special_text_color,
                            theme
                        )
                    )
                    receive_btn.visibility = VISIBLE
                    look_pwd_btn.visibility = VISIBLE
                    gift_cancel_tip.visibility = VISIBLE
                    layout_price.visibility = GONE

                    // The safe call tolerates a null exp_date, so the expiry row appears only for
                    // a non-empty value.
                    if (order?.exp_date.isNullOrEmpty()) {
                        gift_time_layout.visibility = GONE
                    } else {
                        gift_time_layout.visibility = VISIBLE
                        order_time_text.text = order!!.exp_date
                    }

                    // Gifting is offered only when can_donation is set; the order number is passed
                    // to GiveGiftCardActivity.
                    if (order!!.can_donation) {
                        give_btn.visibility = VISIBLE
                        give_btn.setOnClickListener {
                            startActivity(
                                Intent(
                                    this,
                                    GiveGiftCardActivity::class.java
                                ).putExtra("order_no", order!!.order_no)
                            )
                        }
                    } else {
                        give_btn.visibility = GONE
                    }

                    // can_resend swaps the look-password button for a resend button that posts
                    // through setupToolbar.
                    if (order!!.can_resend) {
                        look_pwd_btn.visibility = GONE
                        resend_btn.visibility = VISIBLE
                        resend_btn.setOnClickListener {
                            setupToolbar()
                        }
                    } else {
                        look_pwd_btn.visibility = VISIBLE
                        resend_btn.visibility = GONE
                    }
                } else {
                    order_status_text.text = getString(R.string.label_receive)
                    order_status_text.setTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.normal_text_color,
                            theme
                        )
                    )
                    receive_btn.visibility = GONE
                    look_pwd_btn.visibility = VISIBLE
                    layout_price.visibility = GONE
                }

                // Both buttons open GiftVerifyActivity with the same order number and differ only
                // by the "type" extra, 0 for receive and 1 for look-password.
                receive_btn.setOnClickListener {
                    startActivity(
                        Intent(this, GiftVerifyActivity::class.java).putExtra("type", 0).putExtra(
                            "order_no",
                            order!!.order_no
                        )
                    )
                }
                look_pwd_btn.setOnClickListener {
                    startActivity(
                        Intent(this, GiftVerifyActivity::class.java).putExtra("type", 1).putExtra(
                            "order_no",
                            order!!.order_no
                        )
                    )
                }

                // Runs after both use_status branches, so can_resend also decides between the
                // look-password and resend buttons when use_status is not "N".
                if (order!!.can_resend) {
                    look_pwd_btn.visibility = GONE
                    resend_btn.visibility = VISIBLE
                    resend_btn.setOnClickListener {
                        setupToolbar()
                    }
                } else {
                    look_pwd_btn.visibility = VISIBLE
                    resend_btn.visibility = GONE
                }
            }
            else -> {
                order_status_text.text = getString(R.string.label_canceled)
                order_status_text.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.gray_text_color,
                        theme
                    )
                )
                layout_btn.visibility = GONE
                line.visibility = GONE
                layout_price.visibility = GONE
                if (order!!.invoice.isEmpty()) {
                    layout_invoice.visibility = GONE
                    layout_shadow.visibility = GONE
                } else {
                    layout_invoice.visibility = VISIBLE
                    layout_shadow.visibility = VISIBLE
                }

            }
        }
        // Tapping the tip view logs the analytics event and dials label_homeinn_tell, a number
        // separate from the span's.
        gift_cancel_tip.setOnClickListener {
            Analytics.logEvent("asset_wallet_gift_order_detail_call")
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${getString(R.string.label_homeinn_tell)}")
            startActivity(intent)
        }

        // The price extra is value times num, not total_amt: for example, a value of 50 and a num
        // of 4 send 200. The result comes back under request code 644.
        layout_invoice.setOnClickListener {
            startActivityForResult(
                Intent(this, GiftInvoiceActivity::class.java).putExtra(
                    "order_no",
                    order!!.order_no
                ).putExtra(
                    "price",
                    order!!.value * order!!.num
                ),
                644
            )
        }

        price_detail_tag.visibility = GONE

        // Opens the gift FAQ static page under ApiFactory.baseUrl() with the normal-problem title.
        layout_answer.setOnClickListener {
            val map = HashMap<String, String>()
            map["type"] = "main"
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("web_title", getString(R.string.text_normal_problem))
                    .putExtra(
                        "url_data", "${ApiFactory.baseUrl()}/api/v4/static_pages/gift_answer"
                    ).putExtra("show_more", false)
            )
        }

        // The gift recipient section is shown only when donation exists and has a non-empty name;
        // otherwise give_layout keeps its visibility from the layout.
        if (order!!.donation != null && order!!.donation!!.name.isNotEmpty()) {
            give_layout.visibility = VISIBLE
            with(order!!.donation!!) {
                txt_give_name.text = this.name
                txt_give_mail.text = this.email
                txt_give_message.text = this.words
                txt_give_status.text = this.status
            }
        }

    }


    /**
     * Shows the progress dialog and posts resendGiftCard with the order number and token. A
     * network failure shows the no-response toast, a 2xx response shows the body's result text,
     * and any other HTTP status only dismisses the dialog.
     */
    private fun setupToolbar() {
        progressDialog.show()
        orderApi.resendGiftCard(order!!.order_no, dataManager.userToken()).enqueue(object :
            Callback<ApiResponse<Any>> {
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                progressDialog.dismiss()
                toast.show(getString(R.string.label_api_no_response))
            }

            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    toast.show(response.body()?.result)
                }
            }

        })
    }

    /**
     * Receives the order fetch started by loadData and decides between showing content and an
     * error status.
     */
    private inner class OrderCallback :
        Callback<ApiResponse<ApiResponse.GiftCardShowOrder>> {
        override fun onResponse(
            call: Call<ApiResponse<ApiResponse.GiftCardShowOrder>>,
            response: Response<ApiResponse<ApiResponse.GiftCardShowOrder>>
        ) {
            // Content is hidden first, so every path except the successful one leaves it hidden.
            main_content?.visibility = GONE
            // Cleared before any branch, so the next onResume can fetch again whatever the
            // outcome.
            isLoading = false
            if (response.isSuccessful) {
                // Success needs result_code 0 and non-null data; any other 2xx body shows its
                // result message with no_data_icon.
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    main_content?.visibility = View.VISIBLE
                    showStatus(STATUS_DONE)
                    val data = response.body()!!.data!!
                    // order is set before loadFestivalProgress, which depends on it being
                    // non-null.
                    order = data.order
                    loadFestivalProgress()
                    return
                }
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
            } else {
                showStatus(STATUS_ERROR_SERVER)
            }
        }

        override fun onFailure(
            call: Call<ApiResponse<ApiResponse.GiftCardShowOrder>>,
            t: Throwable
        ) {
            // A network failure clears the loading flag and shows the generic server error status.
            main_content?.visibility = GONE
            isLoading = false
            showStatus(STATUS_ERROR_SERVER)

        }
    }

}
