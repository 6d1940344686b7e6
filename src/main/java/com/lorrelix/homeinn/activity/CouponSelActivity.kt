/*
 * Lets the user pick at most one coupon per stay date and returns the updated picks to its caller.
 * The intent supplies the dates, the tickets of each date, all coupons by ticket, the current
 * picks by date, the running coupon total and the coupons grouped by date. CouponUseActivity edits
 * one date at a time through request 120. onActivityResult folds its answer into these maps and
 * the total, and onBackPressed sends the maps and the total back with RESULT_OK. With a single
 * date the list screen is skipped and that date's answer is returned at once.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponDateAdapter
import com.lorrelix.homeinn.model.Coupon
import kotlinx.android.synthetic.main.activity_coupon_sel.*

class CouponSelActivity : BaseActivity() {

    // Coupons keyed by ticket number; after an edit, the entry for each changed ticket is the same
    // object as the one held in couponsByDate.
    private var couponItems = hashMapOf<String, Coupon>()
    private var dateTickets = hashMapOf<String, Array<String>>()
    private var dates = arrayListOf<String>()
    private lateinit var inflater: LayoutInflater
    private lateinit var adapter: CouponDateAdapter
    // Selected ticket number per date; a date with no key has no coupon chosen.
    private var selTickets = hashMapOf<String, String>()
    private var couponsByDate = hashMapOf<String, HashMap<String, Coupon>>()
    // Sum of actual_price over the selected coupons, kept up to date by onActivityResult; it
    // starts from the caller's value, or 0 if that extra is absent.
    private var couponPrice: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(this)
        // Each cast throws if its extra is missing or of another type, so a caller must send all
        // five serializable extras.
        dates = intent.getSerializableExtra("ticket_date")
            as ArrayList<String>
        dateTickets = intent.getSerializableExtra("date_ticket")
            as HashMap<String, Array<String>>
        couponItems = intent.getSerializableExtra("coupon_item")
            as HashMap<String, Coupon>
        selTickets = intent.getSerializableExtra("sel_ticket")
                as HashMap<String, String>
        couponPrice = intent.getIntExtra("coupon_price", 0)
        couponsByDate = intent.getSerializableExtra("coupons_by_date")
                as HashMap<String, HashMap<String, Coupon>>
        // with a single date, go straight to the coupon list of that date
        if (dates.size == 1) {
            val intent = Intent(this, CouponUseActivity::class.java)
            intent.putExtra("time", dates[0])
            val bundle = Bundle()
            bundle.putSerializable("date_ticket", dateTickets)
            bundle.putSerializable("coupon_item", couponItems)
            bundle.putSerializable("sel_ticket", selTickets)
            intent.putExtras(bundle)
            // The child starts before setContentView and the adapter setup below, and both run
            // before any result or resume callback uses the adapter. The grouped coupons are not
            // passed to the child.
            startActivityForResult(intent, 120)
        }


        setContentView(R.layout.activity_coupon_sel)
        adapter = CouponDateAdapter(this)
        coupon_date_list.adapter = adapter
        coupon_date_list.layoutManager = LinearLayoutManager(this)
        coupon_date_list.setPullLoadMoreEnable(false)
        coupon_date_list.setPullRefreshEnable(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than an OK answer to request 120 leaves the picks untouched, but still
        // reaches the return-or-refresh step below.
        if ((requestCode == 120) and (resultCode == Activity.RESULT_OK)
                and (data != null)
        ) {
            val type = data!!.getIntExtra("type", -1)
            val time = data.getStringExtra("time")
            if (type == 1) {
                val ticket = data.getStringExtra("ticket_no")
                // When a pick is switched, the old coupon is cleared and its price is taken off
                // before the new one is added. For example, a total of 100 with an old coupon of
                // 30 and a new one of 50 becomes 70, then 120. Picking the same ticket again nets
                // zero.
                val preTicket = selTickets[time]
                if (preTicket != null) {
                    // These lookups throw if couponsByDate lacks the date or the ticket, so it
                    // must hold every coupon of every date.
                    val coupon = couponsByDate[time]!![preTicket]!!
                    coupon.sel = false
                    couponItems.remove(preTicket)
                    couponPrice -= coupon.actual_price
                    couponItems[preTicket] = coupon
                    selTickets.remove(time)
                    val newCoupon = couponsByDate[time]!![ticket]!!
                    newCoupon.sel = true
                    couponItems.remove(ticket)
                    couponPrice += newCoupon.actual_price
                    couponItems[ticket] = newCoupon
                    selTickets[time] = ticket
                } else {
                    val coupon = couponsByDate[time]!![ticket]!!
                    coupon.sel = true
                    couponPrice += coupon.actual_price
                    couponItems[ticket] = coupon
                    selTickets[time] = ticket
                }
            } else if (type == 0) {
                // Type 0 means no coupon for this date: the current pick, if any, is cleared and
                // its price is removed; with no pick, nothing changes.
                val ticket = selTickets[time]
                if (ticket != null) {
                    val coupon = couponsByDate[time]!![ticket]!!
                    coupon.sel = false
                    couponItems.remove(ticket)
                    couponItems[ticket!!] = coupon
                    couponPrice -= coupon.actual_price
                    selTickets.remove(time)
                }
            }
        }
        // With one date this screen never showed its list, so it returns the result right away,
        // also after a cancelled child.
        if (dates.size == 1) {
            onBackPressed()
        } else {
            adapter.setData(
                dates.toTypedArray(), dateTickets,
                couponItems, selTickets,
                couponsByDate
            )
        }
    }

    // Hands the adapter the current maps on every return to the screen, so the list reflects the
    // latest picks.
    override fun onResume() {
        super.onResume()
        adapter.setData(
            dates.toTypedArray(), dateTickets,
            couponItems, selTickets,
            couponsByDate
        )
    }

    // Sends back the maps and the total as edited here, always with RESULT_OK, so a back press
    // counts as confirming the picks.
    override fun onBackPressed() {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("coupon_item", couponItems)
        bundle.putSerializable("date_ticket", dateTickets)
        bundle.putSerializable("sel_ticket", selTickets)
        intent.putExtra("coupon_price", couponPrice)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
