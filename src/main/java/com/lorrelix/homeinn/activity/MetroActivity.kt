/*
 * Lets the user pick a metro station in a city and hands it back to the calling activity as a
 * search request. onCreate reads the city code and an optional preselected line alias from the
 * intent, then wires two lists: metroAdapter for lines and stationsAdapter for that line's
 * stations. loadData then fetches the city's lines asynchronously and fills both lists. Choosing a
 * line swaps the station list, and choosing a station sets an OK result and finishes. selectedLine
 * is shared by the line callback, the station tracking event and the response handler that decides
 * which line is shown first. The lifecycle overrides bracket their super calls with tracing hooks.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MetroLine
import com.lorrelix.homeinn.adapter.MetroAdapter
import com.lorrelix.homeinn.adapter.StationsAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.CityRepository

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MetroActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private lateinit var stationsAdapter: StationsAdapter
    private lateinit var metroAdapter: MetroAdapter
    private var selectedLine = ""
    /**
     * Starts as one default MetroLine and is replaced only when a successful response carries a
     * non-null array.
     */
    private var metroLines: Array<MetroLine> = arrayOf(MetroLine())
    private var cityCode: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metro)
        // An empty code is still sent to getMetro in loadData, which reads this field rather than
        // the intent.
        cityCode = intent.getStringExtra("city_code") ?: ""
        // The city is resolved only to label the tracking event; if the code matches no known
        // city, the stored current city is used instead.
        val currentCity = CityRepository.findCity(this, cityCode)
                ?: DataManager(this).loadCurrentCity()

        findViewById<TextView>(R.id.metro_title).text = "地铁"
        // When no alias is passed, loadData falls back to showing the first line's stations.
        selectedLine = if(intent.hasExtra("line")) intent.getStringExtra("line") else ""

        // Runs when a station is tapped: it logs the line, city and station, then returns the
        // station to the caller through the result intent.
        stationsAdapter = StationsAdapter {
            GrowingIO.getInstance().track("search_metro_station", JSONObject()
                    .put("line", selectedLine)
                    .put("city", currentCity?.name)
                    .put("station_name", it.name))

            // 获取设置查询属性
            val intent = Intent()
            intent.putExtra("search_key", it.name)
            intent.putExtra("search_type", 4194563)
            intent.putExtra("is_poi_search", false)
            // Coordinates count as present only if both are non-zero. In that case the result
            // becomes a coordinate search with the other search_type value. Otherwise it stays a
            // name search using the station name alone.
            if (it.lat != 0.0 && it.lng != 0.0) {
                intent.putExtra("lat", it.lat)
                intent.putExtra("lng", it.lng)
                intent.putExtra("is_poi_search", true)
                intent.putExtra("search_type", 4194560)
            }

            setResult(Activity.RESULT_OK, intent)
            // The caller gets its result only after this activity finishes.
            finish()
        }

        // Tapping a line shows its stations and records its alias, so later station events report
        // the new line. The station list scrolls back to the top.
        metroAdapter = MetroAdapter(selectedLine) {
            stationsAdapter.setLine(it)
            selectedLine = it.alias
            findViewById<XRecyclerView>(R.id.metro_station_list).smoothScrollToPosition(0)
        }

        // Both lists are fixed, so pull-to-refresh and load-more are turned off.
        findViewById<XRecyclerView>(R.id.metro_line_list).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.metro_line_list).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.metro_line_list).layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.metro_line_list).adapter = metroAdapter

        findViewById<XRecyclerView>(R.id.metro_station_list).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.metro_station_list).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.metro_station_list).layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.metro_station_list).adapter = stationsAdapter

        findViewById<ImageView>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                onBackPressed()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }
    override fun loadData() {
        // A progress state is shown until one of the callbacks below replaces it.
        showStatus(STATUS_PROGRESS)
        val call = ApiFactory.create(InitAPIService::class.java, DataManager(this))
                .getMetro(cityCode)
        call.enqueue(object : Callback<ApiResponse<Array<MetroLine>>> {
            //网络请求失败时被回调
            override fun onFailure(call: Call<ApiResponse<Array<MetroLine>>>, t: Throwable) {
                showStatus(STATUS_ERROR_NETWORK)

            }

            //得到响应时被回调
            override fun onResponse(call: Call<ApiResponse<Array<MetroLine>>>, response: Response<ApiResponse<Array<MetroLine>>>) {
                // Any response ends the progress state, even one the checks below then ignore. In
                // that case the old lines stay on screen.
                showStatus(STATUS_DONE)

                if (!response.isSuccessful) {
                    return
                }
                val br = response.body()
                // A non-zero result_code is treated as a failed request, and nothing is updated.
                if (br == null || br.result_code != 0) {
                    return
                }
                // A success reply without data leaves the current lines in place.
                metroLines = br.data ?: return
                if (metroLines.isEmpty()) {
                    return
                }

                metroAdapter.setMetroLines(metroLines)

                // A blank alias falls back to index 0. This access is safe only because an empty
                // array returned above.
                if (selectedLine.isBlank()) {
                    stationsAdapter.setLine(metroLines[0])
                } else {
                    var pos = 0
                    // Each entry is checked, so if several aliases match, the last match ends up
                    // selected. If none match, the station list is left unchanged.
                    metroLines.forEach {
                        if (it.alias.contentEquals(selectedLine)) {
                            stationsAdapter.setLine(metroLines[pos])
                            // The scroll target is one past the array index, so alias match at
                            // index 2 scrolls to position 3.
                            findViewById<XRecyclerView>(R.id.metro_line_list).scrollToPosition(pos + 1)
                        }
                        pos++
                    }
                }

            }
        })
    }

    /**
     * The key code is reported to the tracer before normal key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * The begin and end hooks surround super so the tracer times the framework's own resume work.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
