/*
 * Shows the coupons usable on one date, sorted from highest price down, and reports the user's
 * choice to the caller. onCreate reads the ticket maps and the date from the intent, finishes at
 * once if that date has no tickets, then fills the list from getCouponsForDate. Picking a coupon
 * answers with type 1 and its ticket number; tapping the no-coupon row answers with type 0. Both
 * answers carry the date as time and leave through onBackPressed.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponAdapter
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_coupon_use.*
import java.util.Arrays
import java.util.Comparator

class CouponUseActivity : BaseActivity() {

    private var dateTickets = hashMapOf<String, Array<String>>()
    private var couponItems = hashMapOf<String, Coupon>()
    private var selTickets = hashMapOf<String, String>()
    private lateinit var inflater: LayoutInflater
    private lateinit var adapter: CouponAdapter
    /**
     * The date being edited; it is set only once the date is known to have tickets.
     */
    private var curDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(this)
        dateTickets = intent.getSerializableExtra("date_ticket")
                as HashMap<String, Array<String>>
        couponItems = intent.getSerializableExtra("coupon_item")
                as HashMap<String, Coupon>
        selTickets = intent.getSerializableExtra("sel_ticket")
                as HashMap<String, String>
        val date = intent.getStringExtra("time")
        Utils.log("time = $date ticket = ${dateTickets[date]}")
        // A missing date, or a date whose ticket list is absent or empty, ends the screen without
        // setting a result.
        if (((date != null)
                        && ((dateTickets[date] != null))
                        && (!dateTickets[date]!!.isEmpty()))
        ) {
            curDate = date
        } else {
            finish()
            return
        }

        setContentView(R.layout.activity_coupon_use)
        // The title shows the date without its first five characters; substring throws if curDate
        // is shorter than five characters.
        changeTitle(getString(R.string.coupon_use_title_format, curDate.substring(5, curDate.length)))
        adapter = CouponAdapter(this, 1,
                object : (Coupon?) -> Unit {
                    fun onCouponSelected(coupon: Coupon?) {
                        // For a null coupon no result is set here before going back.
                        if (coupon != null) {
                            val intent = Intent()
                            intent.putExtra("time", curDate)
                            intent.putExtra("ticket_no", coupon!!.ticket_no)
                            intent.putExtra("type", 1)
                            intent.putExtra("coupon_type", coupon.ticket_type)
                            setResult(Activity.RESULT_OK, intent)
                            coupon.sel = true
                        }
                        onBackPressed()
                    }

                    // The adapter takes a function, so invoke forwards each call to
                    // onCouponSelected.
                    override fun invoke(p1: Coupon?) {
                        onCouponSelected(p1)
                    }
                })
        coupon_list.adapter = adapter
        coupon_list.layoutManager = LinearLayoutManager(this)
        // Type 0 tells the caller to drop this date's pick.
        no_coupon_layout.setOnClickListener {
            val intent = Intent()
            intent.putExtra("time", curDate)
            intent.putExtra("type", 0)
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
        val coupons = getCouponsForDate(date)
        // The array is sorted in place before it reaches the adapter, so the list shows it in that
        // order.
        Arrays.sort(coupons, PriceComparator())
        adapter.setData(coupons)
        coupon_list.setPullLoadMoreEnable(false)
        coupon_list.setPullRefreshEnable(false)
    }

    /**
     * Builds the choices for one date. The ticket currently picked for this date stays listed even
     * though its sel flag is set, while other tickets are kept only if not selected, so coupons
     * marked selected elsewhere are left out. Every ticket must be a key of couponItems, or the
     * lookups throw.
     */
    private fun getCouponsForDate(dateStr: String): Array<Coupon> {
        val coupons = arrayListOf<Coupon>()
        val tickets = dateTickets[dateStr]
        if (tickets != null) {
            for (ticket in tickets) {
                if ((selTickets[dateStr] != null) and
                        (ticket == selTickets[dateStr])
                ) {
                    val coupon = couponItems[ticket]!!
                    coupons.add(coupon)
                } else {
                    if (!couponItems[ticket]!!.sel) {
                        coupons.add(couponItems[ticket]!!)
                    }
                }
            }
        }
        return coupons.toTypedArray()
    }

    // highest actual price first
    private class PriceComparator : Comparator<Coupon> {
        /**
         * Comparing price2 to price1 reverses the natural order: prices 30, 80 and 50 sort as 80,
         * 50, 30, and equal prices compare as 0.
         */
        override fun compare(coupon1: Coupon, coupon2: Coupon): Int {
            val price1 = coupon1.actual_price
            val price2 = coupon2.actual_price
            return price2.compareTo(price1)
        }
    }
}
