/*
 * Confirms a finished gift card payment by showing the price extra, which defaults to 0 when
 * absent. It also opens the order detail for the order_no extra. The done menu item and Back both
 * go to GiftCardActivity and finish this screen, so the user never returns to the payment flow.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.lorrelix.homeinn.R

import kotlinx.android.synthetic.main.activity_giftcard_success.*

class GiftCardSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_success)

        pay_price.text = "支付金额：${intent.getIntExtra("price", 0)}元"
        // This may be null if the extra is missing, and it is passed on unchanged.
        val orderNo = intent.getStringExtra("order_no")

        order_detail.setOnClickListener {
            startActivity(Intent(this, GiftCardOrderDetailActivity::class.java).putExtra("order_no", orderNo))
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_pay_success, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.done) {
            // Routing through onBackPressed gives both exits the same navigation.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // There is no super call, so the default back behaviour is replaced entirely.
        startActivity(Intent(this, GiftCardActivity::class.java))
        finish()
    }

}
