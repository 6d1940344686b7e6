/*
 * Redeems a gift card from a number and password the user types, each field showing its clear
 * button only while it holds text. The receive button passes both values through Utils.getPubPar
 * and sends them with the stored user token through the UserAPIService recharge call. The pending
 * request is kept in rechargeCall so onDestroy can cancel it, and the failure that cancelling
 * produces is ignored. When result_code is 0, an alert offers to open GiftCardDetailActivity with
 * the returned card fields or to clear the form for another card. Any other outcome shows the
 * server's result text in a toast.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BalanceInfo
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_giftcard_receive.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardReceiveActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    /**
     * Holds the values last sent, overwritten on every receive tap after getPubPar has transformed
     * them.
     */
    private var cardNumber = ""
    private var cardPassword = ""

    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var backAlert: HomeInnAlertDialog
    /**
     * Replaced on every tap, so onDestroy cancels only the most recent request.
     */
    private var rechargeCall: Call<ApiResponse<BalanceInfo>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_receive)

        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        // The user can cancel the spinner, but the request keeps running and its callback still
        // dismisses the dialog.
        progressDialog.cancelable(true)

        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))

        // Shows the clear button only while the field is non-empty, including after the field is
        // cleared in code.
        card_num.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    num_del_btn.visibility = View.GONE
                } else {
                    num_del_btn.visibility = View.VISIBLE
                }
            }
        })
        num_del_btn.setOnClickListener {
            card_num.setText("")
        }

        card_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    pwd_del_btn.visibility = View.GONE
                } else {
                    pwd_del_btn.visibility = View.VISIBLE
                }
            }
        })
        pwd_del_btn.setOnClickListener {
            card_pwd.setText("")
        }

        receive_btn.setOnClickListener {
            // Dismissed in both callbacks, except when the failure comes from cancelling the call.
            progressDialog.show()
            cardNumber = Utils.getPubPar(card_num.text.toString())
            cardPassword = Utils.getPubPar(card_pwd.text.toString())
            // also stores the call before enqueue, so onDestroy can cancel it even if no reply has
            // arrived.
            userApi.recharge(DataManager(this).userToken(), cardNumber, cardPassword).also { rechargeCall = it }.enqueue(object : Callback<ApiResponse<BalanceInfo>> {
                override fun onFailure(call: Call<ApiResponse<BalanceInfo>>?, t: Throwable?) {
                    // Cancelling in onDestroy reports a failure, and returning here keeps the code
                    // from touching the dialogs of a destroyed activity.
                    if (call?.isCanceled == true) return
                    progressDialog.dismiss()
                    toast.show(R.string.label_api_no_response)
                }

                override fun onResponse(call: Call<ApiResponse<BalanceInfo>>?, b: Response<ApiResponse<BalanceInfo>>?) {
                    progressDialog.dismiss()
                    if (b != null && b.isSuccessful) {
                        // body and data are asserted non-null, so a successful reply is expected
                        // to carry both.
                        if (b.body()!!.result_code == 0) {
                            // Joins the amount and the result text with no separator; for example,
                            // amt 100 and result "OK" give "100OK".
                            val msg = StringBuilder().append(b.body()!!.data!!.amt.toString()).append(b.body()!!.result).toString()
                            // Assigned only here, and the second button's handler reads it, so it
                            // exists only after a successful redeem.
                            backAlert = HomeInnAlertDialog(this@GiftCardReceiveActivity)
                                    .cancelable(true)
                                    .cancelOutside(false)
                                    .setContent(msg)
                                    .setFirstButton(R.string.label_card_detail, View.OnClickListener {
                                        val intent = Intent(this@GiftCardReceiveActivity, GiftCardDetailActivity::class.java)
                                        // These extra keys are the ones GiftCardDetailActivity
                                        // receives.
                                        intent.putExtra("card_no", b.body()!!.data!!.card_no)
                                        intent.putExtra("card_type", b.body()!!.data!!.card_attr)
                                        intent.putExtra("value", b.body()!!.data!!.amt)
                                        intent.putExtra("card_date", b.body()!!.data!!.date)
                                        startActivity(intent)
                                        // Finishing means Back from the detail screen skips this
                                        // form.
                                        finish()
                                    })
                                    .setSecondButton(R.string.label_next_receive, View.OnClickListener {
                                        // Clearing both fields fires the text watchers, which hide
                                        // the clear buttons again.
                                        card_num.setText("")
                                        card_pwd.setText("")
                                        backAlert.dismiss()
                                    })
                            backAlert.show()
                        } else {
                            toast.show(b.body()?.result)
                        }
                    } else {
                        // Error responses usually carry no parsed body
                        toast.show(b?.body()?.result)
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling comes first so the pending callback takes the early return instead of showing
        // anything.
        rechargeCall?.cancel()
        toast.dismiss()
        progressDialog.dismiss()
    }

}
