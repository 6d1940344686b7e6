/*
 * Reacts to a Retrofit reply by its body's result_code on the shared OrderPayDialog, and every
 * path first calls showStatus(1048709). Codes 0 and 1999 each raise a HomeInnAlertDialog showing
 * the body's result text, whose second button opens WalletPasswordResetActivity with type 1 or
 * UpdateCtfActivity. Any other code, an unsuccessful or null response and a network failure all
 * open the dialog's pwdDialog instead.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UpdateCtfActivity
import com.lorrelix.homeinn.activity.WalletPasswordResetActivity
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class OrderPayDialogCheckCallback(private val dialog: OrderPayDialog, private val context: Context) : Callback<ApiResponse<Any>> {

    override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
        // A null or unsuccessful response is handled like a failure, so the status shown before
        // the request is cleared.
        if (response != null && response.isSuccessful) {
            // result_code is read through a safe call, so a missing body yields null, matches
            // neither 0 nor 1999, and falls through to the pwdDialog branch below.
            if (response.body()?.result_code == 0) {
                dialog.showStatus(1048709)
                dialog.isLoading = false
                HomeInnAlertDialog(context)
                        .setContent(response.body()?.result)
                        .setFirstButton(R.string.label_cancel) {}
                        .setSecondButton(R.string.label_set) {
                            context.startActivity(Intent(context, WalletPasswordResetActivity::class.java)
                                    .putExtra("type", 1))
                        }
                        .show()
            } else if (response.body()?.result_code == 1999) {
                dialog.showStatus(1048709)
                HomeInnAlertDialog(context)
                        .setContent(response.body()?.result)
                        .setFirstButton(R.string.label_cancel) {}
                        .setSecondButton(R.string.label_set) {
                            context.startActivity(Intent(context, UpdateCtfActivity::class.java))
                        }
                        .show()
            } else {
                dialog.showStatus(1048709)
                // Both branches show pwdDialog; groupPay only decides whether isLoading is cleared
                // first, and onFailure repeats the same split.
                if (!dialog.groupPay) {
                    dialog.isLoading = false
                    dialog.pwdDialog.show()
                } else {
                    dialog.pwdDialog.show()
                }
            }
        } else onFailure(call, null)
    }

    /**
     * Also called from onResponse with a null throwable; t is never read.
     */
    override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
        dialog.showStatus(1048709)
        if (!dialog.groupPay) {
            dialog.isLoading = false
            dialog.pwdDialog.show()
        } else {
            dialog.pwdDialog.show()
        }
    }
}
