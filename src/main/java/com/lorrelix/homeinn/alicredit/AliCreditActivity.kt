/*
 * Shows the result of an Alipay credit booking, reading `isSuccess` and `errorCode` from the query
 * string of the launching intent's data URI. `onCreate` fills a map from reason codes to localized
 * messages, then sets the icon, texts and buttons for either the success or the failure layout.
 * Both branches route `next_btn` through `onBackPressed`. That method closes this screen and, only
 * after a success, reopens `UserOrderActivity`, so the `success` flag set in `onCreate` decides
 * where the user lands.
 */
package com.lorrelix.homeinn.alicredit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.UserOrderActivity

class AliCreditActivity : BaseActivity() {

    /**
     * Read again by `onBackPressed`, so it must be set in `onCreate` before any button can be
     * tapped.
     */
    private var success = false
    /**
     * Maps each reason code the caller may send to its localized message; filled on every
     * `onCreate` because `getString` needs the activity's resources.
     */
    private val errorMessages = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_suc)
        // A missing data URI or a missing parameter falls back to `false`, so the failure layout
        // is the default.
        success = intent?.data?.getBooleanQueryParameter("isSuccess", false) ?: false
        // An absent code becomes an empty string, which matches no key in `errorMessages`.
        val errorCode = intent?.data?.getQueryParameter("errorCode") ?: ""
        errorMessages["REASON_CODE_NO_CERTIFIE"] = getString(R.string.label_alicredit_error_01)
        errorMessages["REASON_CODE_ALIPAY_SESAME_SCORE_NOT_ENOUGH"] = getString(R.string.label_alicredit_error_02)
        errorMessages["REASON_CODE_NO_BOUND_FAST_PAYMENT"] = getString(R.string.label_alicredit_error_03)
        errorMessages["REASON_CODE_TRADE_CHECK_IN_NAME_BLACK_USER"] = getString(R.string.label_alicredit_error_04)
        errorMessages["REASON_CODE_REMAINING_AMOUNT_NOT_ENOUGH"] = getString(R.string.label_alicredit_error_05)
        errorMessages["REASON_CODE_UNSETTLE_ORDER"] = getString(R.string.label_alicredit_error_06)
        errorMessages["REASON_CODE_RISK_USER"] = getString(R.string.label_alicredit_error_07)
        errorMessages["REASON_CODE_ERROR_USER"] = getString(R.string.label_alicredit_error_08)
        errorMessages["REASON_CODE_ERROR_HOTEL"] = getString(R.string.label_alicredit_error_09)
        errorMessages["REASON_CODE_SYSTEM_ERROR"] = getString(R.string.label_alicredit_error_10)
        errorMessages["REASON_CODE_CREATE_ORDER_FAIL"] = getString(R.string.label_alicredit_error_11)
        errorMessages["REASON_CODE_TOKEN_CHECK_FAIL"] = getString(R.string.label_alicredit_error_12)
        errorMessages["REASON_CODE_EXCEED_UPPER_BOOKING_NIGHTS"] = getString(R.string.label_alicredit_error_13)
        // Success shows both buttons; failure hides the button that returns to the main screen.
        if (success) {
            (findViewById<ImageView>(R.id.result_icon)).setImageResource(R.drawable.ic_success_100dp)
            findViewById<TextView>(R.id.top_title).setText(R.string.label_alicredit_success)
            findViewById<TextView>(R.id.pay_des).setText(R.string.label_alicredit_success_title)
            findViewById<TextView>(R.id.pay_des_des).setText(R.string.label_alicredit_success_des)
            findViewById<Button>(R.id.back_main_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.back_main_btn).setOnClickListener {
                val intent = Intent(this, MainActivity::class.java)
                // Tells `MainActivity` which tab to select; `FLAG_ACTIVITY_CLEAR_TOP` drops the
                // activities above an existing `MainActivity` instead of stacking a new copy.
                intent.putExtra("frag_type", R.id.main_tab_home)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            findViewById<Button>(R.id.next_btn).text = getString(R.string.label_to_order_detail)
            findViewById<Button>(R.id.next_btn).setOnClickListener {
                // With `success` true, this closes the screen and then opens the order list, as
                // `onBackPressed` does below.
                onBackPressed()
            }
        } else {
            (findViewById<ImageView>(R.id.result_icon)).setImageResource(R.drawable.failed_icon)
            findViewById<TextView>(R.id.top_title).setText(R.string.label_alicredit_failed)
            findViewById<TextView>(R.id.pay_des).setText(R.string.label_alicredit_failed_title)
            // An unknown or empty code leaves the description blank instead of showing a generic
            // message.
            findViewById<TextView>(R.id.pay_des_des).setText(errorMessages[errorCode] ?: "")
            findViewById<Button>(R.id.back_main_btn).visibility = View.GONE
            findViewById<Button>(R.id.next_btn).text = getString(R.string.label_to_pay_again)
            findViewById<Button>(R.id.next_btn).setOnClickListener {
                // With `success` false, `onBackPressed` only finishes, returning the user to the
                // previous screen to pay again.
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        // The superclass call finishes this activity first; the order list is then started on top
        // of what remains.
        super.onBackPressed()
        if (success) {
            val intent1 = Intent(this, UserOrderActivity::class.java)
            // Flags the order list that it was reached from this result, not from normal
            // navigation.
            intent1.putExtra("special_back", true)
            intent1.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent1)
        }
    }
}
