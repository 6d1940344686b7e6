/*
 * Runs the payment sheet for one order. It fetches the order by code, shows the amount still owed
 * and a list of pay methods, and starts payment from the submit button or the wallet password
 * dialog. The constructor and init block bind the views and create the API services, the password
 * dialog and the back alert. onStart and every gain of window focus call loadData, which shows the
 * loading view and enqueues the order-detail request with orderCallBack. The callback objects all
 * receive this dialog. They share its order, user, priceValue and flag fields. order must be set
 * before setOrderInfo renders anything or the password dialog pays.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.unionpay.UPPayAssistEx
import com.unionpay.UPQuerySEPayInfoCallback
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.NoOpClickListener
import com.lorrelix.homeinn.adapter.PayMethodAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ProgressLayout

import java.io.File
import java.util.Calendar

/**
 * orderCode selects the order to load; when it is blank, loadData shows the loading view and sends
 * no request. isNew with isSubmit, or isRenew alone, makes back and close open backAlert instead
 * of closing the sheet.
 */
class OrderPayDialog constructor(context: Context, private var orderCode: String = "", private var isNew: Boolean = false, private var isSubmit: Boolean = false, private var isRenew: Boolean = false, private var renewAlert: String = "", theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {

    val res = context.resources
    val preferenceManager = DataManager(context)
    var order: OrderInfo? = null
    var statusOrder: OrderInfo? = null
    /**
     * Shared toast instance that the callbacks holding this dialog can reach.
     */
    var toast: HomeInnToastDialog = HomeInnToastDialog(context)
    private var descDialog: DescDialog = DescDialog(context)
    private var explanationDialog: ExplanationDialog = ExplanationDialog(context)

    /**
     * Amount sent to postHomeinnPay when the wallet password dialog completes.
     */
    var priceValue = 0
    /**
     * Set just before the wallet pay request from order.pay_info.is_group_pay, and false when
     * order or pay_info is null.
     */
    var groupPay = false
    var isLoading = false
    var afterWalletPay = false
    /**
     * Secure-element pay type from the UnionPay query; it keeps its previous value, initially
     * empty, when the query reports an error.
     */
    var seType: String = ""
    var payType: String = ""

    /**
     * Each callback is created once and reused for every request it handles, so repeated loads
     * share the same instance.
     */
    private val orderCallBack = OrderPayDialogOrderCallBack(this, context)
    internal val userCallBack = UserCallback(this)
    internal val shangYinCallback = ShangYinCallback(this, context)
    internal val unCallback = UnCallback(this, context)
    internal val unionCallBack = UnionCallback(this, context)
    private val payCallBack = PayCallBackListener(this)
    internal val checkCallback = OrderPayDialogCheckCallback(this, context)
    internal val statusCallBack = StatusCallback(this, context)
    /**
     * Built during property initialization, before the init block runs. The pay-type handler
     * relabels the submit button through a safe call, so nothing changes while the button is
     * unbound. The two description handlers render HTML into reused dialogs.
     */
    val payAdapter: PayMethodAdapter = PayMethodAdapter(context, metrics, true).onPayTypeChanged {
        // 8197 is the pay type that authorizes instead of paying
        if (it == 8197) {
            paySubmitBtn?.text = res.getString(R.string.label_authorize_now)
        } else {
            paySubmitBtn?.text = res.getString(R.string.label_pay_now)
        }
    }.onWalletDesc {
        // One DescDialog is reused, so each wallet description replaces the previous text under
        // the same fixed title.
        descDialog
                .title("钱包使用说明")
                .desc(Utils.html(it))
                .show()
    }.onExplanation { mode, content ->
        explanationDialog.title(mode).desc(Utils.html(content)).show()
    }

    /**
     * Runs on every start and every focus gain, so the order is fetched again whenever the dialog
     * comes back to the front, for example after another activity has covered it.
     */
    fun loadData() {
        showStatus(1048710)
        if (orderCode.isNotBlank()) {
            orderApi.getOrderDetail(orderCode, preferenceManager.getToken()).enqueue(orderCallBack)
        }
    }

    /**
     * Asks UnionPay for secure-element pay info. A result stores the type in seType and passes
     * type and name to the adapter; an error is only logged.
     */
    private fun checkAndroidPayStatus() {
        UPPayAssistEx.getSEPayInfo(context, object : UPQuerySEPayInfoCallback {
            override fun onResult(seName: String?, type: String?, cardNumbers: Int, reserved: Bundle?) {
                // Both non-null assertions throw if the SDK reports a result with a null type or
                // name.
                seType = type!!
                payAdapter.setSeInfo(type, seName!!)
            }

            override fun onError(seName: String?, type: String?, errorCode: String?, errorDesc: String?) {
                Utils.log("errorCode-->$errorCode-->$errorDesc")
            }
        })

    }

    override fun onStart() {
        super.onStart()
        loadData()
    }

    /**
     * Reloads before calling super, so each focus gain also shows the loading view again until
     * orderCallBack responds.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.d("upsilon", "OrderPayDialog onWindowFocusChanged >$hasFocus")
        if (hasFocus) {
            loadData()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Uses the same three cases as the close button, but the plain case here goes through
     * super.onBackPressed while the close button calls cancel.
     */
    override fun onBackPressed() {
        if (isNew && isSubmit) {
            backAlert.show()
        } else if (isRenew) {
            backAlert.show()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * The three API services and pwdDialog are assigned in the init block, so they are ready
     * before onStart can call loadData.
     */
    lateinit var orderApi: OrderAPIService
    lateinit var userApi: UserAPIService

    lateinit var unionApi: UnionAPIService
    lateinit var pwdDialog: WalletPwdDialog

    private var layoutNotData: ProgressLayout? = null
    private var layoutProcess: ProgressLayout? = null
    private var festivalProgress: ImageView? = null
    private var layoutOrderShow: RelativeLayout? = null
    var user: UserInfo? = null

    private var payTitle: TextView? = null
    private var paySubmitBtn: Button? = null
    /**
     * Created in init with the normal-back text; setOrderInfo later rewrites its content, and in
     * renew mode its title and buttons.
     */
    private lateinit var backAlert: HomeInnAlertDialog

    init {
        Log.d("upsilon", "OrderPayDialog init")
        setBottomStyle("#00000000")
        // The sheet is sized to the full screen width and 525dp high before the content view is
        // set.
        conLay = ViewGroup.LayoutParams(context.resources.displayMetrics.widthPixels, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 525f, context.resources.displayMetrics).toInt())
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_order_pay, null, false)
        setContentViews(view)

        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Fills metrics with the display metrics. payAdapter already received metrics
        // earlier, during property initialization.
        window.defaultDisplay.getMetrics(metrics)

        layoutNotData = view.findViewById<View>(R.id.layout_no_data) as ProgressLayout?
        festivalProgress = view.findViewById<View>(R.id.festival_progress) as ImageView?
        layoutProcess = view.findViewById<View>(R.id.layout_progress) as ProgressLayout?
        layoutOrderShow = view.findViewById(R.id.layout_order_show)

        // The user is read once at construction; the wallet pay request sends its auth token, or
        // an empty string when no user is stored.
        user = preferenceManager.getUser()
        setupProgress()

        val recycleView = view.findViewById<XRecyclerView>(R.id.list_pay_method)
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = payAdapter
        recycleView.setPullLoadMoreEnable(false)
        recycleView.setPullRefreshEnable(false)

        payTitle = view.findViewById<TextView>(R.id.tv_pay_tittle)
        paySubmitBtn = view.findViewById(R.id.btn_pay_submit)
        orderApi = ApiFactory.create(OrderAPIService::class.java, preferenceManager)
        userApi = ApiFactory.create(UserAPIService::class.java, preferenceManager)
        unionApi = ApiFactory.create(UnionAPIService::class.java, preferenceManager)
        // The value the password dialog hands back is sent as the fourth argument together with
        // order code, hotel code and priceValue. order!! throws unless the order has loaded before
        // the user confirms.
        pwdDialog = WalletPwdDialog(context, R.style.AppDialog_White_Bottom) {
            showStatus(1048710)
            groupPay = order?.pay_info?.is_group_pay == true
            orderApi.postHomeinnPay(order!!.order_code, order!!.hotel_code, priceValue, it, user?.auth_token
                    ?: "").enqueue(payCallBack)
        }
        paySubmitBtn?.setOnClickListener(OrderPayDialogClickListener(this, context))
        // The first button of a newly submitted order reopens MainActivity on the user tab with
        // CLEAR_TOP and forwards the order's popup flag. Every other case only dismisses.
        backAlert = HomeInnAlertDialog(context, layout = R.layout.dialog_homeinn_alert_v8)
                .cancelable(true)
                .cancelOutside(true)
                .setContent(R.string.warning_pay_normal_back)
                .setFirstButton(R.string.label_order_pay_back_ok) {
                    if (isNew && isSubmit) {
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("frag_type", R.id.main_tab_user)
                        intent.putExtra("index_page_popup_on", order?.index_page_popup_on)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context.startActivity(intent)
                        dismiss()
                    } else {
                        dismiss()
                    }
                }
                .setSecondButton(R.string.label_order_pay_back_cancel, null)
        view.findViewById<View>(R.id.layout_pay_close).setOnClickListener {
            if (isNew && isSubmit) {
                backAlert.show()
            } else if (isRenew) {
                backAlert.show()
            } else {
                cancel()
            }
        }
    }

    // Uses the festival loading animation while its configured date range is current, else the default one
    private fun setupProgress() {
        // A parse failure leaves jsonObject null, which selects the default animation below.
        var jsonObject: JsonElement? = null
        try {
            val parser = JsonParser()
            jsonObject = parser.parse(PreferenceManager(context).getFestivalConfig())
        } catch (ignored: Exception) {
        }

        val cal = Calendar.getInstance()
        if (festivalProgress != null) {
            // The festival GIF is used only if start_date and end_date are non-empty strings, the
            // current time is after the parsed start and before the parsed end, and file_path is a
            // non-empty string naming an existing file. Any failed check loads the bundled
            // normal_progress GIF.
            if (jsonObject == null || !(jsonObject.isJsonObject && jsonObject.asJsonObject.has("start_date") && (jsonObject.asJsonObject.get("start_date")?.isJsonPrimitive == true) && jsonObject.asJsonObject.get("start_date")?.asString?.isNotEmpty() == true
                            && jsonObject.asJsonObject.has("end_date") && jsonObject.asJsonObject.get("end_date")?.isJsonPrimitive == true && jsonObject.asJsonObject.get("end_date")?.asString?.isNotEmpty() == true
                            && jsonObject.asJsonObject.has("file_path") && cal.after(Utils.parseDate(jsonObject.asJsonObject.get("start_date")?.asString!!, "yyyy-MM-dd"))
                            && cal.before(Utils.parseDate(jsonObject.asJsonObject.get("end_date")?.asString!!, "yyyy-MM-dd")) && (jsonObject.asJsonObject.get("file_path")?.isJsonPrimitive == true) && jsonObject.asJsonObject.get("file_path")?.asString?.isNotEmpty() == true
                            && File(jsonObject.asJsonObject.get("file_path")?.asString!!).isFile)) {
                Glide.with(context).asGif().load(R.drawable.normal_progress).into(festivalProgress!!)
            } else {
                Glide.with(context).asGif().load(jsonObject.asJsonObject.get("file_path")?.asString).into(festivalProgress!!)
            }
        }
    }

    /**
     * The back-alert text is chosen in order of priority: the must-back text for status "W",
     * otherwise the normal text. flag 2 overrides either one. Renew mode finally replaces the
     * content with renewAlert, and its first button then resets DateManager and cancels.
     */
    fun setOrderInfo() {
        showStatus(1048709)
        // The UnionPay query runs on every render, so the adapter's secure-element info is
        // refreshed each time the order loads.
        checkAndroidPayStatus()
        order?.let {
            if (it.order_status == "W") {
                backAlert.setContent(R.string.warning_pay_must_back)
            } else {
                backAlert.setContent(R.string.warning_pay_normal_back)
            }
            if (it.flag == 2) {
                backAlert.setContent(R.string.warning_pay_origin_back)
            }
            if (isRenew) {
                backAlert
                        .setTitles("续住办理中")
                        .setContent(renewAlert)
                        .setFirstButton(R.string.label_back) {
                            DateManager.reset()
                            cancel()
                        }
                        .setSecondButton(R.string.label_renew_submit_back_cancel, NoOpClickListener.instance)
            }
            // pay_info!! throws when the loaded order has no pay info.
            val content = it.pay_info!!.pending_pay.toString()
            val hintWord = "待支付金额  ¥$content"
            val ssb = SpannableStringBuilder(hintWord)
            // With pending_pay 128.5, hintWord is "待支付金额  ¥128.5". Both spans run from the index
            // of "128.5" to the end, so only the number is drawn at 1.9 times size and in bold.
            // The prefix has no digits, so indexOf finds the number itself.
            ssb.setSpan(RelativeSizeSpan(1.9f), hintWord.indexOf(content), hintWord.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), hintWord.indexOf(content), hintWord.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            payTitle?.text = ssb
            payAdapter.setOrder(it)

        }

    }

    // 1048709 shows the order, 1048710 the loading view, 1048711 to 1048713 the no-data view
    fun showStatus(flag: Int, @DrawableRes drawable: Int = R.drawable.no_network_icon, error: String = "", errorCode: Int = 8) {
        // Unlike the other branches, this one asserts that layoutNotData and layoutProcess are
        // non-null, so it throws if either view was not found in the layout.
        if (flag == 1048710) {
            if (layoutOrderShow != null) {
                layoutOrderShow!!.visibility = View.GONE
            }
            layoutNotData!!.visibility = View.GONE
            layoutProcess!!.visibility = View.VISIBLE
        } else if (flag == 1048709) {
            if (layoutOrderShow != null) {
                layoutOrderShow!!.visibility = View.VISIBLE
            }
            if (layoutNotData != null) {
                layoutNotData!!.visibility = View.GONE
            }
            if (layoutProcess != null) {
                layoutProcess!!.visibility = View.GONE
            }
        } else if (flag == 1048711) {
            if (layoutOrderShow != null) {

                layoutOrderShow!!.visibility = View.GONE
            }
            if (layoutProcess != null) {

                layoutProcess!!.visibility = View.GONE

            }
            if (layoutNotData != null) {
                layoutNotData!!.visibility = View.VISIBLE
            }


        } else if (flag == 1048712) {
            if (layoutOrderShow != null) {

                layoutOrderShow!!.visibility = View.GONE
            }
            if (layoutProcess != null) {
                layoutProcess!!.visibility = View.GONE
            }
            if (layoutNotData != null) {

                layoutNotData!!.visibility = View.VISIBLE
            }
        } else if (flag == 1048713) {
            if (layoutOrderShow != null) {
                layoutOrderShow!!.visibility = View.GONE
            }
            if (layoutProcess != null) {
                layoutProcess!!.visibility = View.GONE
            }
            if (layoutNotData != null) {
                layoutNotData!!.visibility = View.VISIBLE
            }
        }
    }
}
