/*
 * Handles the pay button: after logging an analytics event it checks the choices in the dialog's
 * payAdapter and either shows a toast or starts a request. A group-pay order with the wallet
 * selected stores groupPay and the wallet share in priceValue, then sends a wallet password check
 * to checkCallback. Every other accepted case fetches the order detail into statusCallBack, and
 * pay type 8201 first goes through a BeforePayDialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v4.text.HtmlCompat
import android.view.View
import com.lorrelix.homeinn.Analytics

class OrderPayDialogClickListener(private val dialog: OrderPayDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(v: View) {
        Analytics.onEvent("pay_button")
        // order is dereferenced with !!, so a click throws if the dialog holds no order yet.
        if (dialog.order!!.pay_info.is_group_pay && dialog.payAdapter.isWalletSelected()) {
            if (dialog.payAdapter.walletPayAmount() == 0) {
                dialog.toast.show("钱包支付金额不能小于1元")
            } else if (dialog.payAdapter.walletPayAmount() < dialog.order!!.pay_info.pending_pay &&
                    dialog.payAdapter.selectedPayType() == -1) {
                // Reached when, say, pending_pay is 300, the wallet covers 100 and no second
                // method is picked (selectedPayType is -1). A wallet share of 300 or more skips
                // this toast.
                dialog.toast.show("请选择支付方式")
            } else if (dialog.payAdapter.walletPayAmount() > 0) {
                dialog.showStatus(1048710)
                dialog.groupPay = true
                dialog.priceValue = dialog.payAdapter.walletPayAmount() // the wallet's part, which the password sheet pays
                dialog.userApi.checkWalletPwd(dialog.preferenceManager.getUserToken())
                        .enqueue(dialog.checkCallback)
            } else {
                // Because zero was caught first, this branch runs only for a negative wallet
                // amount.
                dialog.showStatus(1048710)
                dialog.isLoading = true
                dialog.orderApi.getOrderDetail(dialog.order!!.order_code, dialog.preferenceManager.getUserToken())
                        .enqueue(dialog.statusCallBack)
            }
        } else {
            if (dialog.payAdapter.selectedPayType() != -1) {
                if (dialog.payAdapter.selectedPayType() == 8201) {
                    // The detail fetch is placed in the lambda handed to BeforePayDialog rather
                    // than run at once.
                    BeforePayDialog(context) {
                        dialog.showStatus(1048710)
                        dialog.isLoading = true
                        dialog.orderApi.getOrderDetail(dialog.order!!.order_code, dialog.preferenceManager.getUserToken())
                                .enqueue(dialog.statusCallBack)
                    }
                            .title("温馨提示")
                            .desc(HtmlCompat.fromHtml(dialog.payAdapter.selectedPayInfo()?.before_pay_notice ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT))
                            .show()
                } else {
                    dialog.showStatus(1048710)
                    dialog.isLoading = true
                    dialog.orderApi.getOrderDetail(dialog.order!!.order_code, dialog.preferenceManager.getUserToken())
                            .enqueue(dialog.statusCallBack)
                }

            } else {
                dialog.toast.show("请选择支付方式")
            }
        }
    }
}
