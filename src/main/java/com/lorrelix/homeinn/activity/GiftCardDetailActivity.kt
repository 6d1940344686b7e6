/*
 * Shows a single gift card's details, taken entirely from the launching intent's extras: its
 * number, type, value and a date. A card type of V shows the e-card label, and any other value,
 * including a missing extra, shows the plain card label. A missing value extra displays as 0.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R

class GiftCardDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_card_detail)
        val card_no = intent.getStringExtra("card_no")
        var card_type = intent.getStringExtra("card_type")
        var value = intent.getIntExtra("value", 0)
        val end_date = intent.getStringExtra("card_date")

        findViewById<TextView>(R.id.card_no).text = card_no

        if (card_type == "V")
            findViewById<TextView>(R.id.card_type).text = getString(R.string.label_e_card)
        else
            findViewById<TextView>(R.id.card_type).text = getString(R.string.label_card)
        findViewById<TextView>(R.id.card_value).text = "${value}元"
        // The password row, the use-status row and the receive button are hidden, and the date
        // field is relabelled as the receive date.
        findViewById<LinearLayout>(R.id.layout_pwd).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_use_status).visibility = View.GONE
        findViewById<TextView>(R.id.btn_receive).visibility = View.GONE
        findViewById<TextView>(R.id.use_date).text = end_date
        findViewById<TextView>(R.id.end_date_text).text = getString(R.string.label_receive_date)
    }

}
