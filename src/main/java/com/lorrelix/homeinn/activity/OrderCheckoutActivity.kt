/*
 * Shows an order's checkout bill fetched from the order API and lets the guest confirm checkout,
 * optionally attaching an invoice chosen in UserInvoiceActivity. onCreate reads the order and
 * hotel codes from the intent, builds the API services and calls loadData, which the retry button
 * and every checkout attempt also use to refetch. The "status" field of the response drives the
 * fee rows' colors, the invoice row, the status label and the confirm button. invoiceData is
 * shared state: onActivityResult sets it from the invoice picker, loadData prefers it over the
 * server's invoice title, and the confirm click posts its fields.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.drawable.DividerDrawable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderCheckoutActivity : BaseActivity(){

  companion object
  private lateinit var orderApi: OrderAPIService
  private lateinit var userApi: UserAPIService
  private lateinit var dataManager: DataManager
  private lateinit var inflater: LayoutInflater
  private lateinit var toast: HomeInnToastDialog
    /**
     * Null means no invoice was picked on this screen; loadData never resets it, so a pick
     * survives every reload.
     */
    var invoiceData : Invoice? = null//发票信息

    /**
     * Both codes start empty, are filled from intent extras in onCreate and are sent with every
     * request.
     */
    private var orderCode = ""
    private var hotelCode = ""
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (intent.hasExtra("from_router")){
      orderCode = intent.getStringExtra("order_code")
      hotelCode = intent.getStringExtra("hotel_code")
    } else {
      orderCode = intent.getStringExtra("order_code")
      hotelCode = intent.getStringExtra("hotel_code")
    }
    // The "closed" extra only chooses the title string; the fetch and layout are the same either
    // way.
    val closed = intent.getBooleanExtra("closed", false)
    // The screen closes only when both codes are empty; with just one empty the request is still
    // made.
    if (orderCode.isEmpty() && hotelCode.isEmpty()) {
      onBackPressed()
      return
    }
    inflater = LayoutInflater.from(this)
    dataManager = DataManager(this)
    toast = HomeInnToastDialog(this)
    // The services are set up before loadData runs, because the lateinit fields would throw if the
    // request used them first.
    orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
    userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
    setContentView(R.layout.activity_order_checkout)
    if (closed) {
      changeTitle(R.string.title_order_check_close)
    } else {
      changeTitle(R.string.title_order_check_open)
    }
    loadData()
    // Retry re-runs the whole fetch, which also rebuilds every view from scratch.
    findViewById<Button>(R.id.retry_btn).setOnClickListener { loadData() }
  }

  override fun loadData() {
    // Each fetch ends in exactly one state: the no-data error, the network error, or done.
    showStatus(STATUS_PROGRESS)// 加载中
    orderApi.getOrderCheckInfo(orderCode, hotelCode, dataManager.getAuthToken())
      .enqueue(object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(
          call: Call<ApiResponse<JsonObject>>,
          response: Response<ApiResponse<JsonObject>>?
        ) {
          // An HTTP error, an empty body or a nonzero result_code all show the no-data state, with
          // the server's result text if present, else a fixed message.
          if (response == null || !response.isSuccessful || response.body() == null || response.body()!!.result_code != 0) {
              showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon,response?.body()?.result?:"订单信息获取失败,请稍后重试", 0)
            return
          }
          // A missing or non-primitive status becomes "", which takes every else branch below:
          // prices in price color, label "未结算", button hidden.
          val status: String = response.body()?.data?.get("status")?.takeIf { it.isJsonPrimitive }?.asString ?:""
          val priceContainer: LinearLayout? = findViewById<LinearLayout?>(R.id.price_container)
          // Old rows are removed so a reload does not append a second copy of the fees.
          priceContainer?.removeAllViews()
          if (response.body()?.data?.has("fee_details") == true) {
            if (response.body()?.data!!.get("fee_details").isJsonArray){
              if (response.body()?.data!!.get("fee_details").asJsonArray.size()>0){
              response.body()?.data!!.get("fee_details").asJsonArray.forEach {
                val priceItem = inflater.inflate(R.layout.item_checkout_price, findViewById<LinearLayout?>(R.id.price_container), false)
                    // A missing or non-primitive name or value is shown as empty text instead of
                    // failing the row.
                    priceItem.findViewById<TextView>(R.id.check_title).text = it?.asJsonObject?.takeIf { it.has("name") }?.get("name")?.takeIf { it.isJsonPrimitive }?.asString?:""
                priceItem.findViewById<TextView>(R.id.check_price).text = it?.asJsonObject?.takeIf { it.has("value") }?.get("value")?.takeIf { it.isJsonPrimitive }?.asString?:""
                // The three sizes are given in dp and converted to whole pixels; at density 2.0
                // they become 4, 4 and 2 px.
                priceItem.findViewById<TextView>(R.id.check_split).background = DividerDrawable(
                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt(),
                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt(),
                  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt(),
                  ContextCompat.getColor(this@OrderCheckoutActivity, R.color.divider)
                )
                // Settled bills ("2") show amounts in the normal text color, all others in the
                // price color.
                if (status == "2") {
                  priceItem.findViewById<TextView>(R.id.check_price).setTextColor(ContextCompat.getColor(this@OrderCheckoutActivity, R.color.normal_text_color))
                }else{
                  priceItem.findViewById<TextView>(R.id.check_price).setTextColor(ContextCompat.getColor(this@OrderCheckoutActivity, R.color.price_text_color))
                }
                priceContainer?.addView(priceItem)
              }
            }}
          }
          //从UserInvoiceActivity回录数据修改invoice_layout中文本
          var newInvoiceText = ""
          // A locally picked invoice wins over the server's invoice.title, so a refetch after
          // picking still shows the chosen head.
          if (invoiceData != null){
            newInvoiceText = invoiceData?.invoice_head ?: ""
          }else{
              newInvoiceText = response.body()?.data?.get("invoice")?.takeIf { it.isJsonObject }?.asJsonObject?.get("title")?.takeIf { it.isJsonPrimitive }?.asString?:""
          }
            findViewById<TextView?>(R.id.invoice_content)?.text = newInvoiceText
          //status不为1时，不允许点击,有发票抬头情况显示，没有发票抬头不显示此视图
          if (status == "1"){
              findViewById<LinearLayout?>(R.id.invoice_layout)?.visibility = View.VISIBLE
            // With status "1", a server title and no local pick, the tag is hidden and no listener
            // is set here; otherwise the tag shows and a click opens the picker under request code
            // 279.
            if (newInvoiceText.isNotEmpty() && invoiceData == null){
                findViewById<ImageView?>(R.id.invoice_tag)?.visibility = View.GONE//非最新新建的
            }else{
                findViewById<ImageView?>(R.id.invoice_tag)?.visibility = View.VISIBLE
              findViewById<LinearLayout?>(R.id.invoice_layout)?.setOnClickListener {
                Analytics.trackEvent("hotel_checkout_invoice")
                val intent = Intent(this@OrderCheckoutActivity, UserInvoiceActivity::class.java)
                intent.putExtra("sel_model",true)
                startActivityForResult(intent, 279)
              }
            }
          }else{
              // For any other status the row appears only when there is a title to show, and is
              // marked not clickable with the tag hidden.
              if (newInvoiceText.isEmpty()){
                  findViewById<LinearLayout?>(R.id.invoice_layout)?.visibility = View.GONE
              }else{
                  findViewById<LinearLayout?>(R.id.invoice_layout)?.visibility = View.VISIBLE//有发票抬头情况显示
              }
            findViewById<LinearLayout?>(R.id.invoice_layout)?.isClickable = false
              findViewById<ImageView?>(R.id.invoice_tag)?.visibility = View.GONE
          }


            findViewById<TextView?>(R.id.check_status_txt)?.text = if (status == "2") {
            "已结算"
          } else {
            "未结算"
          }
          if (status == "2") {
            findViewById<TextView?>(R.id.check_status_txt)?.setTextColor(ContextCompat.getColor(this@OrderCheckoutActivity,R.color.normal_text_color))
          }else{
              findViewById<TextView?>(R.id.check_status_txt)?.setTextColor(
                      ContextCompat.getColor(this@OrderCheckoutActivity,
                              R.color.price_text_color))
          }
          // The tip area starts hidden; a non-empty "note" fills it with a background and price
          // color.
          findViewById<LinearLayout>(R.id.check_tip_layout).visibility = View.GONE
          if (response.body()?.data?.has("note") == true) {
            val ele = response.body()?.data?.get("note")
            if (ele != null && ele.isJsonPrimitive) {
              val eleStr = response.body()?.data?.get("note")?.asString
              if (!eleStr.isNullOrEmpty()) {
                  findViewById<LinearLayout>(R.id.check_tip_layout).visibility = View.VISIBLE
                  findViewById<LinearLayout>(R.id.check_tip_layout).setBackgroundResource(R.drawable.bg_check_tip)
                  findViewById<TextView>(R.id.tv_check_content).text = response.body()?.data?.get("note")?.asString
                  findViewById<TextView?>(R.id.tv_check_content)?.setTextColor(
                          ContextCompat.getColor(this@OrderCheckoutActivity,
                                  R.color.price_text_color))
              }
            }
          }
          // "tips" is used only when no note was shown; for example note "" and tips "x" shows "x"
          // with no background in the normal color.
          if (findViewById<LinearLayout>(R.id.check_tip_layout).visibility == View.GONE) {
            if (response.body()?.data?.has("tips") == true) {
              val ele = response.body()?.data?.get("tips")
              if (ele != null && ele.isJsonPrimitive) {
                val eleStr = response.body()?.data?.get("tips")?.asString
                if (!eleStr.isNullOrEmpty()) {
                    findViewById<LinearLayout>(R.id.check_tip_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.check_tip_layout).setBackgroundResource(0)
                    findViewById<TextView>(R.id.tv_check_content).text = response.body()?.data?.get("tips")?.asString
                    findViewById<TextView?>(R.id.tv_check_content)?.setTextColor(
                            ContextCompat.getColor(this@OrderCheckoutActivity,
                                    R.color.normal_text_color))
                }
              }
            }
          }
          // Status "2" shows a disabled confirmed label, "1" an enabled checkout button, and
          // anything else hides the button.
          when (status) {
            "2" -> {
                findViewById<TextView>(R.id.check_btn).isEnabled = false
                findViewById<TextView>(R.id.check_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.check_btn).text = "您已确认账单"
            }
            "1" -> {
                findViewById<TextView>(R.id.check_btn).isEnabled = true
                findViewById<TextView>(R.id.check_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.check_btn).text = "确认退房"
            }
            else -> {
                findViewById<TextView>(R.id.check_btn).visibility = View.GONE
            }
          }

            // The listener is set again on each successful load, so it always reads the current
            // invoiceData when clicked.
            findViewById<TextView>(R.id.check_btn).setOnClickListener {
                showStatus(STATUS_PROGRESS)
                // Without a picked invoice only the two codes and the token are posted.
                val map = HashMap<String, String?>()
                map["hotel_code"] = hotelCode
                map["order_code"] = orderCode
                map["auth_token"] = dataManager.getAuthToken()
                if (invoiceData != null){
                    // Every space is removed from the head, so "A B Co" is sent as "ABCo".
                    map["title"] = Regex(" ").replace(invoiceData!!.invoice_head, "")
                    map["type"] = invoiceData?.type.toString()
                    map["tax"] = invoiceData?.tax_code
                    map["bank"] = invoiceData?.bank_name
                    map["bank_no"] = invoiceData?.bank_acc
                    map["address"] = invoiceData?.address
                    map["tel"] = invoiceData?.mobile
                }
                orderApi.postOrderCheck(map).enqueue(object : Callback<ApiResponse<JsonObject>> {
                    override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>?) {
                        val message = StringBuilder()
                        // The message comes from the first matching case: HTTP failure gives the
                        // fixed text, a nonzero code gives the server result or the fixed text,
                        // otherwise success.
                        if (response == null || !response.isSuccessful ) {
                            message.append("自助退房失败,请稍后重试")
                        }else
                            if (response.body() == null || response.body()!!.result_code != 0){
                            if (response.body()?.result.isNullOrEmpty()) {
                                message.append("自助退房失败,请稍后重试")
                            } else {
                                message.append(response.body()?.result)
                            }
                        } else {
                            //退房成功且选择了发票时，将其设为默认发票
                            if(invoiceData != null && invoiceData?.invoice_id != null && (invoiceData?.invoice_id?.length ?: 0) > 0 ){
                                orderApi.postDefaultInvoice(invoiceData?.invoice_id ?: "",dataManager.getAuthToken())
                                        .enqueue(object : Callback<String> {
                                            override fun onResponse(call: Call<String>, response: Response<String>?) {
                                            }

                                            override fun onFailure(call: Call<String>, t: Throwable) {
                                            }
                                        })
                            }
                            message.append("自助退房成功")
                        }
                        // Every branch, success or failure, passes loadData to the toast as its
                        // callback, so the same refresh path follows each attempt.
                        toast.show(message.toString()) { loadData() }
                    }

                    override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
                        // A failed call shows the no-response string and uses the same loadData
                        // callback.
                        toast.show(R.string.label_api_no_response) { loadData() }
                    }
                })
            }
          showStatus(STATUS_DONE)// 显示内容
        }

        // A network failure shows its own error state, from which the retry button refetches.
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            showStatus(STATUS_ERROR_NETWORK)// 加载失败
        }
      })
  }
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // 279 matches the request code used when opening the invoice picker.
    if (requestCode == 279) {
      // A cancel or missing data sets invoiceData to null, dropping any earlier pick, so the next
      // load falls back to the server's title.
      val newInvoice = if (data != null && resultCode == Activity.RESULT_OK) {
            data.getSerializableExtra("invoice_data") as Invoice
      } else {
          null
      }
        invoiceData = newInvoice
        // The label is updated at once without a refetch; the invoice tag and the click listener
        // stay as the last load left them.
        findViewById<TextView?>(R.id.invoice_content)?.text = invoiceData?.invoice_head?:""
    }
  }
}
