/*
 * Lists the hotels the user has browsed, read once from local storage through
 * CityRepository.getHotelHistory in onCreate. Tapping a row opens HotelRoomActivity for that
 * hotel. A clear icon asks for confirmation and then wipes the stored history. The adapter is
 * built before the list is checked, so the clear handler can use it even when the history was
 * empty on opening.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.support.v7.widget.LinearLayoutManager

import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelHistoryAdapter
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.util.CityRepository
import kotlinx.android.synthetic.main.activity_user_hotel_history.*

class UserHotelHistoryActivity : BaseActivity() {

    // Assigned in onCreate before any click listener can run.
    private lateinit var adapter: HotelHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_hotel_history)
        rv_hotel_history.layoutManager = LinearLayoutManager(this)
        // The list is a one-time local snapshot, so pull-to-refresh, load-more and swipe are all
        // switched off.
        rv_hotel_history.setPullLoadMoreEnable(false)
        rv_hotel_history.setPullRefreshEnable(false)
        rv_hotel_history.setSwipeEnable(false)
        // Display metrics are read first because the adapter's constructor takes them.
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)

        // The click lambda receives the tapped history item and forwards its hotel_code and name
        // as intent extras.
        adapter = HotelHistoryAdapter(this, metric) {
            Analytics.logEvent("user_history_list")
            val intent = Intent(this@UserHotelHistoryActivity, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", it.hotel_code)
            intent.putExtra("hotel_name", it.name)
            startActivity(intent)
        }

        val items = CityRepository.getHotelHistory(this)
        // With no history the adapter is never attached, and an empty-state status with the
        // no-data icon is shown instead.
        if (items.isNotEmpty()) {
            adapter.setItems(items)
            rv_hotel_history.adapter = adapter
        } else {
            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_user_hotel_history_empty),
                    View.GONE)
        }
        img_hotel_history_clear.setOnClickListener {
            Analytics.logEvent("user_history_del")
            val dialog = HomeInnAlertDialog(this)
            dialog.setContent("是否删除浏览记录")
            dialog.setCanceledOnTouchOutside(true)
            dialog.setSecondButton("否") {
                dialog.dismiss()
            }
            dialog.setFirstButton("是") {
                // Storage is cleared first, then the adapter is emptied and reattached.
                // Reattaching covers the case where history was empty on opening and the adapter
                // was never set.
                CityRepository.clearHotelHistory(this)
                adapter.clear()
                rv_hotel_history.adapter = adapter
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_user_hotel_history_empty),
                        View.GONE)
            }
            dialog.show()
        }
    }
}
