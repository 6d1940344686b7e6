/*
 * Shows a list of activity items in a pull-to-refresh list and switches between a loading panel, a
 * no-data panel, an empty-list panel and the list itself. onCreate builds the adapter from the
 * screen width, and onViewCreated wires the listeners and starts with the loading panel visible.
 * onResume either reuses the item array cached on MainActivity or asks that activity to load it.
 * The list changes only when an array reaches updateList. buildDeviceToken stands apart and puts
 * three random digits in front of the device IMEI.
 */
package com.lorrelix.homeinn.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.adapter.ActAdapter
import com.lorrelix.homeinn.model.ActInfo
import com.lorrelix.homeinn.model.ActItem
import com.lorrelix.homeinn.util.ActRepository
import com.lorrelix.homeinn.view.maxwin.view.XListView
import kotlinx.android.synthetic.main.fragment_act.*

import java.text.SimpleDateFormat
import java.util.Date

class ActFragment : Fragment() {

    private lateinit var listView: XListView

    private var actData: ActInfo? = null

    private val timeFormat = SimpleDateFormat("HH:mm:ss")

    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    private lateinit var adapter: ActAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // The adapter takes the display width in pixels, read from the host activity before any
        // view exists.
        adapter = ActAdapter(activity, metrics.widthPixels)

        actData = ActRepository.getActInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_act, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = act_list
        // Both pull gestures start disabled; only updateList turns pull-to-refresh on, once a
        // non-empty array has been shown.
        listView.setPullRefreshEnable(false)
        listView.setPullLoadEnable(false)
        act_list.setOnItemClickListener(ActItemClickListener(this))
        listView.setXListViewListener(XListViewListenerImpl(this))
        retry_btn.setOnClickListener(RetryClickListener(this))
        val lv = act_list
        lv.adapter = adapter
        // The loading panel stays visible until updateList hides it.
        progress_layout.visibility = View.VISIBLE
        act_nodata_layout.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(TAG)
        // The cast is nullable, so a fragment with no activity skips both branches.
        val mainActivity = activity as MainActivity?
        if (mainActivity != null) {
            // A cached array that is non-null and non-empty is shown straight away; otherwise
            // loading is handed to MainActivity.
            if (mainActivity.actItems != null && mainActivity.actItems!!.size != 0) {
                updateList(mainActivity.actItems)
            } else {
                //加载数据
                mainActivity.loadActData()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(TAG)
    }


    /**
     * Math.random()*10 truncated gives i and j in 0–9. randomNum is the distance of i+j from 10:
     * for i=3 and j=9 the sum is 12, giving 2 and the prefix "392"; for i=4 and j=5 the sum is 9,
     * giving 1 and "451". Because i+j is at most 18, randomNum is 0–8 and always one digit.
     * Reading deviceId needs the phone-state permission.
     */
    fun buildDeviceToken(): String {
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val imei = telephonyManager.deviceId
        val i = (Math.random() * 10).toInt()
        val j = (Math.random() * 10).toInt()

        var randomNum: Int = 0
        if (i + j <= 10) {
            randomNum = 10 - (i + j)
        } else {
            randomNum = (i + j) - 10
        }

        val token = i.toString() + j.toString() + randomNum.toString() + imei

        return token
    }

    /**
     * Each call ends any refresh or load-more animation, stamps the refresh time and hides the
     * loading panel, then picks one of three states. A null array shows no_data_layout, an empty
     * array shows act_nodata_layout, and a non-empty array fills the adapter and shows the list.
     * The safe calls skip any view that is not present.
     */
    fun updateList(data: Array<ActItem>?) {
        act_list?.stopRefresh()
        act_list?.stopLoadMore()
        act_list?.setRefreshTime(timeFormat.format(Date()))
        progress_layout?.visibility = View.GONE
        if (data == null) {
            no_data_layout?.visibility = View.VISIBLE
            act_nodata_layout?.visibility = View.GONE
            act_list?.visibility = View.INVISIBLE
        } else if (data.size > 0) {
            act_nodata_layout?.visibility = View.GONE
            no_data_layout?.visibility = View.GONE
            act_list?.visibility = View.VISIBLE
            act_list?.setPullRefreshEnable(true)
            // notifyDataSetChanged must follow setItems so the list redraws with the new array.
            adapter.setItems(data)
            adapter.notifyDataSetChanged()
        } else {
            act_nodata_layout?.visibility = View.VISIBLE
            no_data_layout?.visibility = View.GONE
            act_list?.visibility = View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "ActFragment"
    }

}
