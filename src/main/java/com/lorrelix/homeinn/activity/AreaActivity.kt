/*
 * Shows a list of landmark, subway or region names from a passed AreaInfo and turns a tapped name
 * into a hotel search. onCreate reads the type and area extras, builds the adapter with a click
 * callback, loads the matching list, and shows either the list or the empty view depending on what
 * the adapter reports. On a tap the callback either hands the search back to a caller that started
 * this screen for a result, or opens the hotel list directly. The other lifecycle overrides only
 * wrap the base calls with tracing hooks.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.AreaAdapter
import com.lorrelix.homeinn.model.AreaInfo
import kotlinx.android.synthetic.main.activity_area.*

class AreaActivity: BaseActivity() {

    // @JvmField makes this a public Java field with no getter or setter.
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    // Picks both the title and list at startup, and is read again on every tap to choose the
    // search_type placed in the result intent.
    private var type: String = ""
    private var area: AreaInfo? = null
    private lateinit var areaAdapter: AreaAdapter
    // Holds setData's return value; the true default is always overwritten, because every branch
    // of the when in onCreate, including else, assigns it.
    private var hasResults: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and activityCreateEndIns is the last step, so the
        // traced span covers the whole setup.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_area)
        type = intent.getStringExtra("type")
        area = intent.getSerializableExtra("area") as AreaInfo?

        areaAdapter = AreaAdapter { name ->
            val intent = Intent()
            // Each known type puts the tapped name as the search key, with its own fixed
            // search_type code and analytics tab label.
            when (type) {
                "landmarks" -> {
                    intent.putExtra("search_key", name)
                    intent.putExtra("search_type", 4194562)
                    Analytics.EventLogger.logEvent("main_search_choice_result", mapOf("tab_name" to "商圈"))
                }
                "subways" -> {
                    intent.putExtra("search_key", name)
                    intent.putExtra("search_type", 4194563)
                    Analytics.EventLogger.logEvent("main_search_choice_result", mapOf("tab_name" to "地铁"))
                }
                "regions" -> {
                    intent.putExtra("search_key", name)
                    intent.putExtra("search_type", 4194561)
                    Analytics.EventLogger.logEvent("main_search_choice_result", mapOf("tab_name" to "行政区"))
                }
            }
            intent.putExtra("is_poi_search", false)
            // callingActivity is non-null only when this screen was started for a result, so the
            // choice goes back to the caller and the screen closes; otherwise the same intent is
            // aimed at HotelListActivity and this screen stays on the back stack.
            if (callingActivity != null) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                intent.setClass(this, HotelListActivity::class.java)
                startActivity(intent)
            }
        }
        when (type) {
            "landmarks" -> {
                changeTitle(R.string.search_filter_landmark_text)
                hasResults = areaAdapter.setData(area!!.landmarks)
            }
            "subways" -> {
                changeTitle(R.string.search_filter_subway_text)
                hasResults = areaAdapter.setData(area!!.subways)
            }
            "regions" -> {
                changeTitle(R.string.search_filter_region_text)
                hasResults = areaAdapter.setData(area!!.regions)
            }
            // unknown types fall back to landmarks
            else -> {
                changeTitle(R.string.search_filter_landmark_text)
                hasResults = areaAdapter.setData(area!!.landmarks)
            }
        }
        // Pull-to-refresh and load-more are both off because the whole list comes at once from the
        // passed AreaInfo.
        area_list.apply {
            setPullLoadMoreEnable(false)
            setPullRefreshEnable(false)
            val manager = LinearLayoutManager(this@AreaActivity)
            layoutManager = manager
            addItemDecoration(DividerItemDecoration(area_list.context, manager.orientation).apply {
                setDrawable(ContextCompat.getDrawable(this@AreaActivity, R.drawable.divider_vertical)!!)
            })
            adapter = areaAdapter
        }
        // Each visibility change is reported to the tracking agent right after it is set, so both
        // views stay consistent with what it records.
        if (!hasResults) {
            area_list.visibility = View.GONE
            VdsAgent.onSetViewVisibility(area_list, View.GONE)
            no_result.visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(no_result, View.VISIBLE)
        } else {
            area_list.visibility = View.VISIBLE
            VdsAgent.onSetViewVisibility(area_list, View.VISIBLE)
            no_result.visibility = View.GONE
            VdsAgent.onSetViewVisibility(no_result, View.GONE)
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    // Reports the key press to tracing, then returns the base result, so key handling itself is
    // unchanged.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
