/*
 * Lets the user type a 6- or 8-character activation code and posts it, with a signed device id and
 * the saved user token, through UserAPIService. A click handler wired in setupViews checks and
 * splits the code, disables the host activity's tabs and enqueues the call.
 * ActivationResponseCallback later re-enables the tabs, returns to the idle state and picks a
 * toast or an alert dialog from result_code. The toast helper is built in onCreate and the dialog
 * in setupViews, so both exist before a response can arrive. onDestroyView cancels a pending call,
 * and each callback returns early on a cancelled call.
 */
package com.lorrelix.homeinn.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ActivationInfo
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.activity.ActivationActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.fragment.BaseFragment
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationInputFragment : BaseFragment() {
    private lateinit var userApi: UserAPIService
    private var activationCode: String? = null
    private lateinit var toast: ToastHelper
    private lateinit var actDialog: HomeInnAlertDialog
    /**
     * One callback instance serves every request; being an inner class, it reaches the fragment's
     * toast, dialog, state and activity.
     */
    private val responseCallback: ActivationResponseCallback = ActivationResponseCallback()
    /**
     * Kept only so onDestroyView can cancel the request that is still in flight.
     */
    private var activationCall: Call<ApiResponse<ActivationInfo>>? = null

    inner class ActivationResponseCallback : Callback<ApiResponse<ActivationInfo>> {
        override fun onResponse(call: Call<ApiResponse<ActivationInfo>>?, response: Response<ApiResponse<ActivationInfo>>?) {
            // A cancelled call means the view is gone, so nothing below may touch the UI.
            if (call?.isCanceled == true) return
            setState(idleState())
            (activity as ActivationActivity?)?.setTabsEnabled(true)
            if (response != null && response.isSuccessful) {
                // The body is read again for each check, so a null body falls through to the final
                // else branch and shows nothing.
                if (response.body()?.result_code == 0) {
                    UserPrefs.setActivated()
                    // Inside apply, android_url and content refer to the ActivationInfo fields.
                    response.body()?.data?.apply {
                        // Only a non-empty URL leads to the dialog. The return then skips the
                        // plain success toast, although activation is already saved.
                        if (!android_url.isNullOrEmpty()) {
                            val url = android_url
                            actDialog.setContent(content)
                                    .setSecondButton(R.string.label_yes, View.OnClickListener {
                                        // The web page opens with the event-detail title and
                                        // need_token set, and the dialog closes after it starts.
                                        startActivity(Intent(activity, WebViewActivity::class.java)
                                                .putExtra("web_title", getString(R.string.title_event_detail))
                                                .putExtra("url_data", url)
                                                .putExtra("need_token", true)
                                        )
                                        actDialog.dismiss()
                                    })
                            actDialog.show()
                            return
                        }
                    }
                    toast.showMessage(R.string.label_activation_success)
                } else if (response.body()?.result_code == 1) {
                    // Code 1 also saves the activated flag, but it shows its own message instead
                    // of the success one.
                    toast.showMessage(R.string.label_activation_over)
                    UserPrefs.setActivated()
                } else {
                    // For any other code, the server's result text is shown only when it is
                    // non-empty; otherwise the user sees nothing.
                    if (!response.body()?.result.isNullOrEmpty())
                        toast.showMessage(response.body()?.result)
                }
            } else {
                // Covers HTTP error statuses and a null response.
                toast.showMessage(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<ActivationInfo>>?, t: Throwable?) {
            // Retrofit reports a cancelled call through onFailure, so the same early return
            // applies here.
            if (call?.isCanceled == true) return
            setState(idleState())
            (activity as ActivationActivity?)?.setTabsEnabled(true)
            toast.showMessage(R.string.label_api_no_response)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userApi = ApiFactory.create(UserAPIService::class.java)
        // The fragment must be attached here, or activity!! throws.
        toast = ToastHelper(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_activation_input, container, false)
    }

    override fun setupViews() {
        view!!.findViewById<Button>(R.id.code_btn).setOnClickListener({
            MobclickAgent.onEvent(activity, "activation_confirm")
            // The predicate trims spaces and control characters from both ends, not only plain
            // whitespace.
            activationCode = view!!.findViewById<EditText>(R.id.code_input).text.toString().trim { it <= ' ' }
            // For example, "ABC12345" gives key "ABC123" and nums "45", while "ABC123" gives key
            // "ABC123" and empty nums.
            if (activationCode!!.length == 8 || activationCode!!.length == 6) {
                val nums: String
                val key: String
                key = activationCode!!.substring(0, 6)
                if (activationCode!!.length == 6)
                    nums = ""
                else nums = activationCode!!.substring(6, 8)
                setState(busyState())
                (activity as ActivationActivity?)?.setTabsEnabled(false)
                // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission.
                var imei: String? = (activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                // two random digits followed by their distance from 10, prefixed to the device id
                val firstDigit: Int = (Math.random() * 10).toInt()
                val secondDigit: Int = (Math.random() * 10).toInt()
                var nonce = "$firstDigit$secondDigit"
                val m = firstDigit + secondDigit
                // For example, digits 3 and 4 give m = 7 and nonce "343", and digits 8 and 9 give
                // m = 17 and nonce "897".
                if (m <= 10) nonce += 10 - m
                else nonce += m - 10
                // With a null deviceId, String concatenation appends the text "null" after the
                // nonce.
                imei = nonce + imei
                val sign: String = AppUtils.getPubPar(imei)
                activationCall = userApi.postActivation(sign, nums, key, UserPrefs.getUserToken(), "android")
                activationCall?.enqueue(responseCallback)
                // The code is cleared from both the field and the input right after enqueueing, so
                // a second tap needs fresh input.
                activationCode = ""
                view!!.findViewById<EditText>(R.id.code_input).setText("")
            } else {
                toast.showMessage(R.string.warning_right_input)
                activationCode = ""
                view!!.findViewById<EditText>(R.id.code_input).setText("")
            }
        })
        // Returning false lets the touch still reach the EditText for focus and the keyboard; the
        // listener only logs an analytics event.
        view!!.findViewById<EditText>(R.id.code_input).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                MobclickAgent.onEvent(activity, "activation_input")
                return false
            }
        })
        // Built once with only the cancel button; each URL response adds its own second button.
        // cancelable(false) means only the buttons close it.
        actDialog = HomeInnAlertDialog(activity!!)
                .setFirstButton(R.string.label_cancel, View.OnClickListener {
                    actDialog.dismiss()
                }).cancelable(false)
        setState(initialState())
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(pageName)

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    override fun onDestroyView() {
        // Cancelling before super makes any late callback hit the isCanceled guard instead of the
        // destroyed views.
        activationCall?.cancel()
        activationCall = null
        super.onDestroyView()
    }

    companion object {
        private var pageName = "ActivationInputFragment"
    }
}
