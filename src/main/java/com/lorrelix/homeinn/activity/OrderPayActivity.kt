/*
 * Shows a pending order's amount and payment choices, then starts the chosen payment, including a
 * split between wallet balance and another method. loadData fetches the order into currentOrder
 * through OrderRefreshCallback, and bindOrder passes it to PayMethodAdapter, which holds the
 * selected pay type, wallet amount and installment. The commit button either checks the wallet
 * password first or fetches the order again through OrderDetailCallback, which opens a payment
 * activity or chains into the card-list and UnionPay requests. A successful wallet payment sets
 * autoPay and reloads, so OrderRefreshCallback can go straight on to the rest of the payment.
 * Mutable fields such as needPwd, payType, order and pendingPay carry state from one asynchronous
 * callback to the next.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View

import com.google.gson.JsonObject
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.unionpay.UPPayAssistEx
import com.unionpay.UPQuerySEPayInfoCallback
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.PayMethodAdapter
import com.lorrelix.homeinn.alicredit.AliCreditWebActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.DescDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.UnionCardInfo
import com.lorrelix.homeinn.model.UnionInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_order_pay.*

import retrofit2.Call
import retrofit2.Response

@Deprecated("8.2.0统一弹窗模式支付了")
class OrderPayActivity : BaseActivity() {

    private lateinit var inflater: LayoutInflater
    private lateinit var dataManager: DataManager
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var unionApi: UnionAPIService
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var priceDetailDialog: PriceDetailDialog
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var pwdDialog: WalletPwdDialog
    private lateinit var descDialog: DescDialog
    private lateinit var adapter: PayMethodAdapter

    /**
     * Order code for every order request made by this screen; its intent key depends on whether
     * the screen was opened through the router.
     */
    private var orderCode: String? = ""
    /**
     * Order from the latest loadData response; the commit button, the password dialog and the back
     * alert read it, so they depend on a successful load first.
     */
    private var currentOrder: OrderInfo? = null

    /**
     * The four flags below come only from intent extras; isNew together with isSubmit, or
     * isRenewOrder alone, makes back press show backAlert instead of closing.
     */
    private var isNew: Boolean = false
    private var isSubmit: Boolean = false
    private var isRenewOrder = false
    private var fromList = false

    /**
     * Filled just before paying by OrderDetailCallback, or from currentOrder in the autoPay path;
     * the wallet, card-list and UnionPay activities receive this copy.
     */
    private var order: OrderInfo? = null//点击支付按钮后的订单
    /**
     * Amount still owed, copied from pay_info on each bind and refetch; it is shown in the title
     * and sent as the price to the payment screens.
     */
    private var pendingPay: Int = 0
    private var isLoading = false

    /**
     * Secure-element type reported to onResume; it is passed back to the SDK only for the
     * "android_pay" UnionPay request.
     */
    private var sePayType: String = ""
    /**
     * true when the wallet password check started from the commit button, so WalletPwdCallback
     * opens pwdDialog; false when it started from the 8195 branch, so WalletPayActivity opens
     * instead.
     */
    private var needPwd = false
    private var payType = ""
    /**
     * Set only after a wallet payment succeeds; the next OrderRefreshCallback reads it to continue
     * with the selected pay type, then clears it.
     */
    private var autoPay = false
    private var user: UserInfo? = null

    /**
     * One callback object per request type, reused for every call of that type, so the fields
     * above are their only shared state.
     */
    private val walletPwdCallback = WalletPwdCallback()
    private val unionInfoCallback = UnionInfoCallback()
    private val orderDetailCallback = OrderDetailCallback()
    private val orderRefreshCallback = OrderRefreshCallback()
    private val walletPayCallback = WalletPayCallback()
    private val userInfoCallback = UserInfoCallback()
    private val unionPayCallback = UnionPayCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_pay)

        val context = this
        dataManager = DataManager(context)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
        unionApi = ApiFactory.create(UnionAPIService::class.java, dataManager, true)
        progressDialog = HomeInnProgressDialog(context)
        toast = HomeInnToastDialog(context)
        priceDetailDialog = PriceDetailDialog(context)

        // Launch extras; flags missing from the intent default to false.
        isNew = intent.getBooleanExtra("is_new_order", false)
        isSubmit = intent.getBooleanExtra("is_submit_order", false)
        isRenewOrder = intent.getBooleanExtra("is_renew_order", false)
        fromList = intent.getBooleanExtra("from_list", false)

        // Router launches carry the code under "ordercode" and also go to
        // ActivityHelper.handleRouter; other launches use "order_code".
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            orderCode = intent.getStringExtra("ordercode")
            ActivityHelper.handleRouter(this)
        } else {
            orderCode = intent.getStringExtra("order_code")
        }
        user = dataManager.userInfo()
        inflater = LayoutInflater.from(context)
        descDialog = DescDialog(context, R.style.AppDialog_White_Bottom)
        // Password dialog handler: the lambda gets the entered password and posts the wallet part
        // of the payment for the loaded order, with the amount selected in the adapter.
        pwdDialog = WalletPwdDialog(context, R.style.AppDialog_White_Bottom) {
            progressDialog.show()
            needPwd = true
            // currentOrder must already be loaded here; the result goes to WalletPayCallback,
            // which shows errors inside this dialog.
            orderApi.postHomeinnPay(currentOrder!!.order_code, currentOrder!!.hotel_code, adapter.selectedAmount(), it, user?.auth_token ?: "").enqueue(walletPayCallback)
        }
        backAlert = HomeInnAlertDialog(context)
                .cancelable(true)
                .cancelOutside(true)
                .setContent(R.string.warning_pay_normal_back)
                .setFirstButton(R.string.label_order_pay_back_ok, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // A newly submitted order leaves to MainActivity on the user tab, with
                        // CLEAR_TOP and the order's popup flag; any other case just closes this
                        // screen.
                        if (isNew && isSubmit) {
                            val intent = Intent(this@OrderPayActivity, MainActivity::class.java)
                            intent.putExtra("frag_type", R.id.main_tab_user)
                            intent.putExtra("index_page_popup_on", currentOrder?.index_page_popup_on)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        } else {
                            finish()
                        }
                    }
                })
                .setSecondButton(R.string.label_order_pay_back_cancel, null)

        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        // The adapter takes the display metrics for its own layout; its three handlers switch the
        // button label, open the order detail without cancel or pay buttons, and show the wallet
        // help text.
        adapter = PayMethodAdapter(context, metrics)
                .onPayTypeChanged {
                    // Only pay type 8197 uses the authorize label, matching the 8197 branch that
                    // opens AliCreditWebActivity instead of a pay screen.
                    if (it != 8197) {
                        commit_order_btn.text = getString(R.string.label_pay_now)
                    } else {
                        commit_order_btn.text = getString(R.string.label_authorize_now)
                    }
                }
                .onOrderClick {
                    Analytics.track("pay_order_detail")
                    val intent = Intent(this@OrderPayActivity, OrderDetailActivity::class.java)
                    intent.putExtra("is_new_order", true)
                    intent.putExtra("order_code", it.order_code)
                    intent.putExtra("is_has_cancel_btn", false)
                    intent.putExtra("is_has_pay_btn", false)
                    intent.putExtra("show_page_popup_on", it.show_page_popup_on)
                    startActivity(intent)
                }
                .onDescClick {
                    descDialog.title("钱包使用说明")
                            .desc(Utils.html(it))
                            .show()
                }

        // The list is used as a plain list, with pull-to-refresh and load-more both turned off.
        pay_rv.layoutManager = LinearLayoutManager(context)
        pay_rv.setPullLoadMoreEnable(false)
        pay_rv.setPullRefreshEnable(false)
        pay_rv.setHeaderBackgroundColor(ResourcesCompat.getColor(
                resources, R.color.gray_bg_color, theme))
        pay_rv.adapter = adapter

        // The commit handler needs currentOrder to be loaded, because it reads pay_info without a
        // null check.
        commit_order_btn.setOnClickListener {
            Analytics.track("pay_button")
            // A group-pay order with the wallet ticked is checked in three steps. Example:
            // pending_pay 300, wallet 100 and no other method picked gives "select a method";
            // wallet 300 and no other method goes on to the password check.
            if (currentOrder!!.pay_info.is_group_pay && adapter.isWalletChecked()) {
                if (adapter.selectedAmount() == 0) {
                    toast.show("钱包支付金额不能小于1元")
                } else {
                    // A wallet amount below the amount owed needs a second method to cover the
                    // rest; -1 means the adapter has nothing selected.
                    if (adapter.selectedAmount() < currentOrder!!.pay_info.pending_pay && adapter.selectedPayType() == -1) {
                        toast.show("请选择支付方式")
                    } else {
                        //需要判断用户是否设置了钱包密码，输入密码后支付，支付成功后请求订单数据
                        if (adapter.selectedAmount() > 0) {
                            // Any positive wallet amount goes through the password check first;
                            // the else branch only runs for a negative amount, since zero was
                            // rejected above.
                            progressDialog.show()
                            needPwd = true
                            userApi.checkWalletPwd(dataManager.token()).enqueue(walletPwdCallback)
                        } else {
                            progressDialog.show()
                            isLoading = true
                            orderApi.getOrderDetail(currentOrder!!.order_code,
                                    dataManager.token()).enqueue(orderDetailCallback)
                        }
                    }
                }
            } else {
                // Without the wallet split, the order is fetched again so the payment uses the
                // server's current state and pending_pay, not the values shown on screen.
                if (adapter.selectedPayType() != -1) {
                    progressDialog.show()
                    isLoading = true
                    orderApi.getOrderDetail(currentOrder!!.order_code,
                            dataManager.token()).enqueue(orderDetailCallback)
                } else {
                    toast.show("请选择支付方式")
                }
            }
        }

        btn_pay_close.setOnClickListener {
            finish()
        }

        loadFestivalProgress()
    }

    /**
     * Each resume reloads the order, because returning from a payment activity may have changed
     * its status.
     */
    override fun onResume() {
        super.onResume()
        // The secure-element query runs in parallel with the loadData call below, and either
        // outcome reloads once more, so the order is fetched twice per resume.
        UPPayAssistEx.getSEPayInfo(this, object : UPQuerySEPayInfoCallback {
            override fun onResult(seName: String?, type: String?, cardNumbers: Int, reserved: Bundle?) {
                // Both nullable results are asserted non-null here, so this path expects the SDK
                // to report a type and a name.
                sePayType = type!!
                adapter.setSecureElement(type, seName!!)
                loadData()
            }

            override fun onError(seName: String?, type: String?, errorCode: String?, errorDesc: String?) {
                Utils.log("errorCode-->$errorCode-->$errorDesc")
                loadData()
            }
        })
        loadData()
    }

    /**
     * Handles the pay_result extra returned after UPPayAssistEx.startPay or startSEPay;
     * requestCode and resultCode are not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result with no data intent is ignored, and the progress dialog stays as it was.
        data ?: return
        progressDialog.dismiss()
        val str: String = data.extras?.getString("pay_result") ?: ""
        // Compared without regard to case; success opens PaySuccessActivity and closes this
        // screen, and values other than the three listed do nothing beyond closing the progress
        // dialog.
        if (str.equals("success", true)) {
            val intent = Intent(this, PaySuccessActivity::class.java)
            intent.putExtra("order_code", orderCode)
            startActivity(intent)
            finish()
        } else if (str.equals("fail", true)) {
            toast.show("支付失败")
        } else if (str.equals("cancel", true)) {
            toast.show("用户取消了支付")
        }
    }

    /**
     * Hides the content and shows the loading state until OrderRefreshCallback reports; an absent
     * order code is sent as an empty string.
     */
    override fun loadData() {
        main_content.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        isLoading = true
        orderApi.getOrderDetail(orderCode ?: "", dataManager.token()).enqueue(orderRefreshCallback)
    }

    /**
     * Does nothing for a null order; otherwise it rebinds the adapter, resets the back alert text,
     * and rebuilds the amount title.
     */
    private fun bindOrder(order: OrderInfo?) {
        order?.let {
            adapter.bind(it, isNew)
            // The button is enabled only if the adapter chose a pay type while binding; the safe
            // call allows for the view not being found.
            commit_order_btn?.isEnabled = (adapter.selectedPayType() != -1)
            // Status "W" switches to the must-back warning; flag 2 then overrides either message,
            // because it is applied second.
            if (it.order_status == "W") {
                backAlert.setContent(R.string.warning_pay_must_back)
            } else {
                backAlert.setContent(R.string.warning_pay_normal_back)
            }
            if (it.flag == 2) {
                backAlert.setContent(R.string.warning_pay_origin_back)
            }
            // A renew order replaces backAlert with a new dialog on every bind, so the content set
            // above is dropped. Its back button clears CalendarHelper before closing.
            if (isRenewOrder) {
                backAlert = HomeInnAlertDialog(this)
                        .cancelable(true)
                        .cancelOutside(true)
                        .setTitles("续住办理中")
                        .setContent(intent.getStringExtra("renew_alert"))
                        .setFirstButton(R.string.label_back, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                CalendarHelper.clear()
                                finish()
                            }
                        })
                        .setSecondButton(R.string.label_renew_submit_back_cancel, NoOpRenewCancelClickListener)
            }
            pendingPay = it.pay_info.pending_pay
            // Example: pendingPay 268 gives "订单金额  ¥268"; indexOf("268") is 7 and the length is
            // 10, so the spans cover only the digits.
            val amountTitle = "订单金额  ¥$pendingPay"
            val sps = SpannableStringBuilder(amountTitle)

            val sizeSpan = RelativeSizeSpan(1.9f)
            // Both spans start at the first place the number's text appears; the label before the
            // ¥ has no digits, so that match is the amount.
            sps.setSpan(sizeSpan, amountTitle.indexOf(pendingPay.toString()),
                    amountTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val styleSpan = StyleSpan(Typeface.BOLD)
            sps.setSpan(styleSpan, amountTitle.indexOf(pendingPay.toString()),
                    amountTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            txt_pay_title?.setText(sps)
        }
    }

    /**
     * Reports the key event to the NBS instrumentation, then keeps the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.getName())
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Same conditions as the back alert's first button: a new submitted order or a renew order
     * must confirm before leaving, and any other order closes at once.
     */
    override fun onBackPressed() {
        if (isNew && isSubmit) {
            backAlert.show()
        } else if(isRenewOrder){
            backAlert.show()
        }else {
            finish()
        }
    }

    /**
     * Records only a page-view event with GrowingIO; it loads nothing.
     */
    private fun loadFestivalProgress() {
        GrowingIO.getInstance().track("zfddanPageview")
    }

    /**
     * Runs after WalletPayCallback confirms payment; it refreshes the saved profile, then reloads
     * the order with autoPay set, even if the profile request fails.
     */
    inner class UserInfoCallback : retrofit2.Callback<ApiResponse<UserInfo>> {
        /**
         * The wallet payment has already gone through, so a failed profile request still reports
         * success and continues to the reload.
         */
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            progressDialog.dismiss()
            pwdDialog.dismiss()
            toast.show("钱包支付成功") {
                autoPay = true
                loadData()
            }
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>?) {
            progressDialog.dismiss()
            pwdDialog.dismiss()

            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val superAuthToken = dataManager.token()
                    var userInfo = response.body()?.data
                    // A profile that comes back without a token keeps the current session token,
                    // so the merge below still saves it.
                    if (userInfo != null && superAuthToken != null && userInfo.auth_token.isEmpty()) {
                        userInfo.auth_token = superAuthToken
                    }
                    // Saved only with a non-empty token; DataManager keeps the merge of the stored
                    // profile and the new one.
                    if (userInfo != null && !userInfo.auth_token.isEmpty()) {
                        val mergedUserInfo = Utils.mergeUserInfo(dataManager.userInfo(), userInfo, 0)
                        dataManager.saveUserInfo(mergedUserInfo)
                    }
                }
            }
            // Reached on every response, whatever its status, so the flow continues after the
            // toast is dismissed.
            toast.show("钱包支付成功") {
                autoPay = true
                loadData()
            }
        }
    }

    /**
     * Handles the wallet password check; needPwd picks between entering a password in pwdDialog
     * and opening WalletPayActivity with order.
     */
    inner class WalletPwdCallback : retrofit2.Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            // A failed request is handled like an unrecognized result code: password dialog or
            // wallet screen, depending on needPwd.
            if (!needPwd) {
                isLoading = false
                val intent = Intent()
                val bundle = Bundle()
                bundle.putSerializable("order_item", order)
                intent.putExtras(bundle)
                intent.setClass(this@OrderPayActivity, WalletPayActivity::class.java)
                startActivity(intent)
            } else {
                pwdDialog.show()
            }
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                when (response.body()?.result_code) {
                    // Code 0 shows the server message and an option to open
                    // WalletPasswordResetActivity with type 1; no payment is started.
                    0 -> {
                        progressDialog.dismiss()
                        isLoading = false
                        HomeInnAlertDialog(this@OrderPayActivity)
                                .setContent(response.body()?.result)
                                .setFirstButton(R.string.label_cancel, NoOpClickListener)
                                .setSecondButton(R.string.label_set, object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        startActivity(Intent(this@OrderPayActivity, WalletPasswordResetActivity::class.java).putExtra("type", 1))
                                    }
                                }).show()
                    }
                    // Code 1999 shows the server message and an option to open UpdateCtfActivity;
                    // no payment is started.
                    1999 -> {
                        progressDialog.dismiss()
                        HomeInnAlertDialog(this@OrderPayActivity)
                                .setContent(response.body()?.result)
                                .setFirstButton(R.string.label_cancel, NoOpCancelClickListener)
                                .setSecondButton(R.string.label_set, object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        startActivity(Intent(this@OrderPayActivity, UpdateCtfActivity::class.java))
                                    }
                                })
                                .show()
                    }
                    else -> {
                        // Any other code continues the payment, the same way as onFailure above.
                        progressDialog.dismiss()
                        if (!needPwd) {
                            isLoading = false
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putSerializable("order_item", order)
                            intent.putExtras(bundle)
                            intent.setClass(this@OrderPayActivity, WalletPayActivity::class.java)
                            startActivity(intent)
                        } else {
                            pwdDialog.show()
                        }
                    }
                }
            } else {
                // A non-2xx or missing response ends the flow with the no-response toast.
                progressDialog.dismiss()
                isLoading = false
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Result of the password-protected wallet payment; success moves on to UserInfoCallback, and
     * most errors stay in pwdDialog so the user can try again.
     */
    inner class WalletPayCallback : retrofit2.Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                // Code 0 keeps the progress dialog up; UserInfoCallback closes it together with
                // pwdDialog.
                if (response.body()?.result_code == 0) {
                    userApi.getUserInfo(dataManager.token()).enqueue(userInfoCallback)
                } else if (response.body()?.result_code == 1022) {
                    progressDialog.dismiss()
                    pwdDialog.dismiss()
                    toast.show(response.body()?.result) {
                        loadData()
                    }
                } else {
                    // Other server codes keep pwdDialog open and show the message as its tip.
                    progressDialog.dismiss()
                    pwdDialog.showTip(response.body()?.result)
                }
            } else {
                progressDialog.dismiss()
                pwdDialog.showTip(getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            pwdDialog.showTip(getString(R.string.label_api_no_response))
        }
    }

    /**
     * Handles the fetch the commit button makes right before paying; it stores the fresh order and
     * pending_pay, then dispatches on the adapter's selected pay type.
     */
    private inner class OrderDetailCallback : retrofit2.Callback<ApiResponse<OrderInfo>> {
        override fun onResponse(call: Call<ApiResponse<OrderInfo>>?, response: Response<ApiResponse<OrderInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    order = response.body()?.data
                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putSerializable("order_item", order)
                    intent.putExtras(bundle)
                    // The fresh pending_pay replaces the value from bindOrder, so the launched
                    // screen gets the current amount.
                    pendingPay = order!!.pay_info.pending_pay
                    // Each branch either starts a payment activity with order_item attached, or
                    // starts another request; the request branches (8195, 8196, 8198, 8199) leave
                    // the next callback to handle the progress dialog or loading state.
                    when (adapter.selectedPayType()) {
                        8193 -> {
                            progressDialog.dismiss()
                            isLoading = false
                            intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                            startActivity(intent)
                        }
                        8194 -> {
                            progressDialog.dismiss()
                            isLoading = false
                            intent.setClass(this@OrderPayActivity, WechatPayActivity::class.java)
                            startActivity(intent)
                        }
                        8195 -> {
                            progressDialog.dismiss()
                            needPwd = false
                            userApi.checkWalletPwd(dataManager.token()).enqueue(walletPwdCallback)
                        }
                        8196 -> {
                            // No dismiss here: the progress dialog stays until UnionInfoCallback
                            // closes it.
                            orderApi.getUnionInfo(dataManager.token()).enqueue(unionInfoCallback)
                        }
                        8197 -> {
                            progressDialog.dismiss()
                            isLoading = false
                            intent.setClass(this@OrderPayActivity, AliCreditWebActivity::class.java)
                            intent.putExtra("web_title", getString(R.string.title_ali_credit))
                            intent.putExtra("order_code", order!!.order_code)
                            intent.putExtra("price", pendingPay)
                            startActivity(intent)
                        }
                        8198 -> {
                            // payType is kept in a field because UnionPayCallback reads it to
                            // choose between startPay and startSEPay.
                            payType = "yun_pay"
                            unionApi.postUnipay(dataManager.token(), order!!.order_code, pendingPay, payType).enqueue(unionPayCallback)
                        }
                        8199 -> {
                            payType = "android_pay"
                            unionApi.postUnipay(dataManager.token(), order!!.order_code, pendingPay, payType).enqueue(unionPayCallback)
                        }
                        8200 -> {
                            progressDialog.dismiss()
                            isLoading = false
                            intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                            intent.putExtra("pay_type", "huabei")
                            // Passes the installment term the adapter holds, or "3" when none is
                            // selected.
                            val term = adapter.selectedInstallment()?.term ?: "3"
                            intent.putExtra("pay_times", term)
                            startActivity(intent)
                        }
                        else -> {
                            progressDialog.dismiss()
                            isLoading = false
                        }
                    }
                } else {
                    // Non-zero codes or a missing body show the server message and stop.
                    toast.show(response.body()?.result)
                    progressDialog.dismiss()
                    isLoading = false
                }
            } else {
                toast.show(R.string.label_api_no_response)
                progressDialog.dismiss()
                isLoading = false
            }
        }

        override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            isLoading = false
        }
    }

    /**
     * Sends the user to card payment when saved cards come back, or to card verification when the
     * list is empty; in both cases pendingPay is passed as both the shown and the paid price.
     */
    inner class UnionInfoCallback : retrofit2.Callback<ApiResponse<Array<UnionCardInfo>>> {
        override fun onResponse(call: Call<ApiResponse<Array<UnionCardInfo>>>?, response: Response<ApiResponse<Array<UnionCardInfo>>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val uns = response.body()?.data
                    val intent = Intent()
                    if (uns != null) {
                        // An empty array opens UnionVerifyActivity; a null array or an error code
                        // opens nothing and only clears the dialogs.
                        if (uns.isNotEmpty()) {
                            intent.setClass(this@OrderPayActivity, UnionPayActivity::class.java)
                            val bundle = Bundle()
                            val unionInfo = UnionInfo()
                            unionInfo.uns = uns
                            bundle.putSerializable("union_info", unionInfo)
                            bundle.putSerializable("order_item", order)
                            intent.putExtras(bundle)
                            //订单总金额
                            intent.putExtra("show_price", pendingPay)
                            //实际支付金额
                            intent.putExtra("order_price", pendingPay)
                        } else {
                            // No saved cards: only the order and prices are passed, with no
                            // union_info extra.
                            intent.setClass(this@OrderPayActivity, UnionVerifyActivity::class.java)
                            val bundle = Bundle()
                            bundle.putSerializable("order_item", order)
                            intent.putExtras(bundle)
                            //订单总金额
                            intent.putExtra("show_price", pendingPay)
                            //实际支付金额
                            intent.putExtra("order_price", pendingPay)
                        }
                        startActivity(intent)
                    }
                }
            }
            // Runs after every branch above, including the ones that launch nothing.
            isLoading = false
        }

        override fun onFailure(call: Call<ApiResponse<Array<UnionCardInfo>>>, t: Throwable) {
            progressDialog.dismiss()
            isLoading = false
        }
    }

    /**
     * Handles the UnionPay order request; a zero code gives a "tn" value in data, which goes to
     * the SDK.
     */
    private inner class UnionPayCallback : retrofit2.Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(getString(R.string.label_api_no_response))
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    Utils.log("response-->" + response.body()!!.data)
                    // Code 0 is expected to carry a "tn" string in data; it is read with non-null
                    // assertions.
                    val tn = response.body()!!.data!!.get("tn").asString
                    Utils.log("response-->$tn")
                    // "android_pay" uses the secure-element call with sePayType from onResume;
                    // "yun_pay" uses the plain call. Both return through onActivityResult.
                    if (payType == "android_pay") {
                        //全闪付
                        UPPayAssistEx.startSEPay(this@OrderPayActivity, null, null, tn, "00", sePayType)
                    } else {
                        UPPayAssistEx.startPay(this@OrderPayActivity, null, null, tn, "00")
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(getString(R.string.label_api_no_response))
            }
        }
    }

    /**
     * Handles every loadData result; it stores currentOrder, redirects finished orders, and with
     * autoPay set continues the rest of a split payment.
     */
    inner class OrderRefreshCallback : retrofit2.Callback<ApiResponse<OrderInfo>> {
        override fun onResponse(call: Call<ApiResponse<OrderInfo>>?, response: Response<ApiResponse<OrderInfo>>?) {
            // The loading state ends on every response; failures below replace it with an error
            // state.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // With code 0, data is treated as present: it is bound, then asserted non-null
                    // in the status check below.
                    currentOrder = response.body()?.data
                    main_content?.visibility = View.VISIBLE
                    bindOrder(currentOrder)

                    // Cancelled ("C") closes after the toast; "D" and "P" both open
                    // PaySuccessActivity, and only "D" adds pay_type 9. Each returns early, so
                    // isLoading is reset inside the branch.
                    when (currentOrder!!.order_status) {
                        "C" -> {
                            toast.show("订单已取消") { finish() }
                            isLoading = false
                            return
                        }
                        "D" -> {
                            val intent = Intent(this@OrderPayActivity, PaySuccessActivity::class.java)
                            intent.putExtra("pay_type", 9)
                            intent.putExtra("order_code", currentOrder!!.order_code)
                            startActivity(intent)
                            finish()
                            isLoading = false
                            return
                        }
                        "P" -> {
                            val intent = Intent(this@OrderPayActivity, PaySuccessActivity::class.java)
                            intent.putExtra("order_code", currentOrder!!.order_code)
                            startActivity(intent)
                            finish()
                            isLoading = false
                            return
                        }
                    }

                    // Only statuses "R", "W" and "B" continue the payment; the wallet check branch
                    // is not repeated here, because the wallet part was just paid.
                    if (autoPay) {
                        val orderStatus = currentOrder?.order_status ?: ""
                        if (orderStatus == "R" || orderStatus == "W" || orderStatus == "B") {
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putSerializable("order_item", currentOrder)
                            intent.putExtras(bundle)
                            pendingPay = currentOrder!!.pay_info.pending_pay
                            when (adapter.selectedPayType()) {
                                8193 -> {
                                    isLoading = false
                                    intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                                    startActivity(intent)
                                }
                                8194 -> {
                                    isLoading = false
                                    intent.setClass(this@OrderPayActivity, WechatPayActivity::class.java)
                                    startActivity(intent)
                                }
                                // The card-list flow reads order, so it is set from currentOrder
                                // before the request.
                                8196 -> {
                                    order = currentOrder
                                    orderApi.getUnionInfo(dataManager.token()).enqueue(unionInfoCallback)
                                }
                                8197 -> {
                                    isLoading = false
                                    intent.setClass(this@OrderPayActivity, AliCreditWebActivity::class.java)
                                    intent.putExtra("web_title", getString(R.string.title_ali_credit))
                                    intent.putExtra("order_code", currentOrder!!.order_code)
                                    intent.putExtra("price", pendingPay)
                                    startActivity(intent)
                                }
                                8198 -> {
                                    payType = "yun_pay"
                                    unionApi.postUnipay(dataManager.token(), currentOrder!!.order_code, pendingPay, payType).enqueue(unionPayCallback)
                                }
                                8199 -> {
                                    payType = "android_pay"
                                    unionApi.postUnipay(dataManager.token(), currentOrder!!.order_code, pendingPay, payType).enqueue(unionPayCallback)
                                }
                                8200 -> {
                                    progressDialog.dismiss()
                                    isLoading = false
                                    intent.setClass(this@OrderPayActivity, AliPayActivity::class.java)
                                    intent.putExtra("pay_type", "huabei")
                                    val term = adapter.selectedInstallment()?.term ?: "3"
                                    intent.putExtra("pay_times", term)
                                    startActivity(intent)
                                }
                                else -> {
                                    isLoading = false
                                }
                            }
                        }
                    }
                    // Cleared on every successful response, so only the first reload after a
                    // wallet payment continues automatically.
                    autoPay = false
                } else {
                    // A non-zero code shows the network-error state, and an HTTP failure shows the
                    // server-error state with its own message, so both differ from a successful
                    // load.
                    main_content?.visibility = View.GONE
                    showStatus(STATUS_ERROR_NETWORK)
                }
            } else {
                main_content?.visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), 0)
            }
            isLoading = false
        }

        /**
         * Transport failure hides the content and shows the network-error state; the caught error
         * is only logged.
         */
        override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable) {
            Utils.log("order call" +t)
            main_content?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
            isLoading = false
        }
    }

    /**
     * Click handlers with empty bodies, for dialog buttons that need a listener but have no action
     * of their own.
     */
    companion object {
        private object NoOpRenewCancelClickListener : View.OnClickListener {
            override fun onClick(view: View) {
            }
        }
        private object NoOpClickListener : View.OnClickListener {
            override fun onClick(view: View) {
            }
        }
        private object NoOpCancelClickListener : View.OnClickListener {
            override fun onClick(view: View) {
            }
        }
    }
}
