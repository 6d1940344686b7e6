/*
 * Screen where the user types an identifier and submits it through the user API, with submission
 * possible only once the input has at least 15 characters. A text watcher switches the clear
 * button's visibility and the confirm button's enabled state. Confirm shows a progress dialog and
 * sends the request with the stored token. The shared UpdateCallback dismisses that dialog and
 * reports the outcome in a toast; on result code 0 it sets RESULT_OK and finishes. Both dialogs
 * are dismissed in onDestroy.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.text.HtmlCompat
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse

import kotlinx.android.synthetic.main.activity_update_ctf.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateCtfActivity : BaseActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog

    /**
     * One instance serves every submit; as an inner class it uses the activity's dialogs, which
     * onCreate sets up before any request can be sent.
     */
    private val callback = UpdateCallback()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_ctf)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)

        // Starts disabled because the field starts empty; the watcher below enables it.
        ctf_yes_btn.isEnabled = false
        ctf_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    ctf_del_btn.visibility = View.GONE
                } else {
                    ctf_del_btn.visibility = View.VISIBLE
                }
                // Example: 14 characters keep confirm disabled and 15 enable it; no upper length
                // is checked here.
                ctf_yes_btn.isEnabled = s.length >= 15
            }

            override fun afterTextChanged(s: Editable) {

            }

        })
        ctf_del_btn.setOnClickListener { ctf_input.setText("") }
        ctf_yes_btn.setOnClickListener {
            progressDialog.show()
            // The token is read on each click, and the request runs asynchronously, so its result
            // arrives only in the callback.
            userApi.postUpdateUserCode(dataManager.getToken(), ctf_input.text.toString()).enqueue(callback)
        }

        txt_update_ctf_tips.text = HtmlCompat.fromHtml("""会员证件信息必须与本人真实证件一致，否则无法开启钱包支付及享受会员权益，如有疑问请联系客服<a href='tel:000-0000'><red>000-0000</red></a>""", HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Without this the tel link in the HTML tips text would not respond to taps.
        txt_update_ctf_tips.movementMethod = LinkMovementMethod.getInstance()
    }


    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    private inner class UpdateCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // Only result_code 0 counts as success; a null body makes the safe call yield
                // null, so it falls to the else branch.
                if (response.body()?.result_code == 0) {
                    // RESULT_OK and finish are passed to the toast as a lambda rather than run
                    // here.
                    toast.show(response.body()?.result) {
                        setResult(Activity.RESULT_OK)
                        this@UpdateCtfActivity.finish()
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                // A missing or non-2xx response shows the same generic label as onFailure.
                toast.show(R.string.label_api_no_response)

            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

    }
}
