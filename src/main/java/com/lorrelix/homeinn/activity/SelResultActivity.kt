/*
 * Shows the outcome of a room selection for one order, fetched by the order code that arrives in
 * the launching intent. onCreate builds the back-confirmation dialog and calls loadData, which
 * requests the order detail with orderCallback as the handler. On a successful response the
 * callback stores the order and calls loadFestivalProgress to fill the texts and the next button.
 * The order status then also decides what onBackPressed does. The lifecycle overrides wrap their
 * super calls with tracing instrumentation.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import kotlinx.android.synthetic.main.activity_sel_result.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelResultActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    /**
     * Built once in onCreate. It is shown whenever back is pressed and the order is not in status
     * "P".
     */
    private lateinit var backAlert: HomeInnAlertDialog
    private var orderCode: String = ""
    /**
     * Stays null until a response with result_code 0 arrives. While it is null, every status check
     * below treats the order as not "P".
     */
    private var order: OrderInfo? = null
    private lateinit var dataManager: DataManager
    private lateinit var orderApi: OrderAPIService


    // Fills the result texts and the next button according to the order status and check-in contacts
    private fun loadFestivalProgress() {
        // Built on every call but only shown when the order allows can_zizhu. The span colours
        // just the bracketed segment red.
        val desSb = SpannableStringBuilder()
        desSb.append("酒店配置")
                .append("「自助机」", ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_red, theme)), 33)
                .append("，全程无接触办理入住服务，欢迎体验。")
        // Only "P" counts as done. Any other status, including a null order, falls into the unpaid
        // branch with the pay button.
        if(order?.order_status == "P") {
            // The elvis default makes a null order or a null contact list count as zero contacts,
            // so the plain "selected" text is used.
            if((order?.checkin_contacts?.size?:0) > 0) {
                val sb = SpannableStringBuilder()
                sb.append("您的入住手续已在线办理成功").append("\n").append("到达酒店后仅需核对身份即可快速").append("领取房卡",
                        ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_red, theme)), 33)
                sel_des?.visibility = View.VISIBLE
                sel_des?.text = sb
                sel_tips?.visibility = View.GONE
                if (order?.can_zizhu == true) {
                    sel_des_des?.visibility = View.VISIBLE
                    sel_des_des?.text = desSb
                } else {
                    sel_des_des?.visibility = View.GONE
                }
            } else {
                sel_des?.visibility = View.VISIBLE
                sel_des?.text =  "选房成功"
                sel_tips?.visibility = View.GONE
                sel_des_des?.visibility = View.GONE
            }
            next_btn?.background = ContextCompat.getDrawable(this, R.drawable.gray_round_btn)
            next_btn?.text = "完成"
            // For a "P" order, onBackPressed navigates home, so this button finishes the flow
            // rather than showing the alert.
            next_btn?.setOnClickListener{onBackPressed()}
        } else {
            if((order?.checkin_contacts?.size?:0) > 0) {
                val sb = SpannableStringBuilder()
                // Status "W" or must_pay selects the message that the whole order will be
                // cancelled. Otherwise the text says only the chosen room is released after 30
                // minutes.
                if(order?.order_status == "W" || order?.must_pay == true) {
                    sb.append("您的订单尚未支付，请尽快完成支付，逾期订单将自动取消。")
                } else {
                    sb.append("您的订单尚未支付，请于30分钟内完成支付，逾期所选房号将自动取消，订单保留。")
                }
                sel_tips?.visibility = View.GONE
                if (order?.can_zizhu == true) {
                    sb.append("\n").append("在线完成支付，到达酒店后仅需核对身份即可快速").append("领取房卡",
                            ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_red, theme)), 33)
                    sel_des_des?.visibility = View.VISIBLE
                    sel_des_des?.text = desSb
                } else {
                    sel_des_des?.visibility = View.GONE
                }
                sel_des?.visibility = View.VISIBLE
                sel_des?.text = sb
            } else {
                val sb = SpannableStringBuilder()
                if(order?.order_status == "W" || order?.must_pay == true) {
                    sb.append("您的订单尚未支付，请尽快完成支付，逾期订单将自动取消")
                } else {
                    sb.append("您的订单尚未支付，请于30分钟内完成支付，逾期所选房号将自动取消，订单保留")
                }
                sel_des?.visibility = View.VISIBLE
                sel_des?.text = sb
                sel_tips?.visibility = View.GONE
                sel_des_des?.visibility = View.GONE
            }
            next_btn?.background = ContextCompat.getDrawable(this, R.drawable.red_round_btn)
            next_btn?.text = "去支付"
            // Opens the payment dialog for the same orderCode that was used to load the order.
            next_btn?.setOnClickListener{ OrderPayDialog(this, orderCode, true).show()}
        }
    }

    /**
     * A single handler is reused for every request, including retries started from retry_btn.
     */
    private val orderCallback = object : Callback<ApiResponse<OrderInfo>> {
        override fun onResponse(call: Call<ApiResponse<OrderInfo>>, response: Response<ApiResponse<OrderInfo>>) {
            if(response.isSuccessful) {
                // STATUS_DONE is set before result_code is checked. A non-zero code then replaces
                // it with the server-error status right away.
                showStatus(STATUS_DONE)
                if(response.body()?.result_code == 0) {
                    // The data may still be null here. In that case loadFestivalProgress renders
                    // the unpaid, no-contact texts.
                    order = response.body()?.data
                    loadFestivalProgress()
                    main_content?.visibility = View.VISIBLE
                } else {
                    main_content?.visibility = View.GONE
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, this@SelResultActivity.getString(R.string.warning_order_request_faild), 0)
                }
            } else {
                main_content?.visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, this@SelResultActivity.getString(R.string.warning_order_request_faild), 0)
            }
        }

        // Transport failures such as no connection get the network-error status rather than the
        // server-error one.
        override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable) {
            main_content?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    override fun loadData() {
        // Hidden first so stale content from an earlier load is not visible while the request is
        // pending.
        main_content.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        orderApi.getOrderDetail(orderCode, dataManager.user_id).enqueue(orderCallback)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.getName())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sel_result)
        dataManager = DataManager(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        // A missing extra becomes an empty code, and the detail request is still sent with it.
        orderCode = intent.getStringExtra("order_code")?:""
        backAlert = HomeInnAlertDialog(this).cancelable(true).cancelOutside(true).setContent(R.string.label_sel_room_unpay)
                .setFirstButton(R.string.label_back, View.OnClickListener {
                    val intent = Intent(this, MainActivity::class.java)
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                    // MainActivity instead of stacking a new one on top of them.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                })
                .setSecondButton(R.string.label_to_pay, View.OnClickListener {
                    OrderPayDialog(this, orderCode, true).show()
                })
        // The retry button simply repeats the whole load, reusing the same orderCode and
        // orderCallback.
        retry_btn?.setOnClickListener{loadData()}
        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onBackPressed() {
        // Before the order loads, or after a failed load, order is null, so back always opens the
        // alert instead of leaving the screen.
        if(order?.order_status != "P") {
            backAlert.show()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            // super.onBackPressed finishes this activity after MainActivity has been brought
            // forward.
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only records the key press. The event is still handled by the default implementation,
        // whose result is returned.
        NBSActionInstrumentation.onKeyDownAction(keyCode,javaClass.getName());
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // In each lifecycle override, the begin hook runs before super and the end hook after it,
        // so the measured span covers the framework call.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.getName());
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.getName());
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns();
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.getName());
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.getName());
        super.onStop()
    }
}
