/*
 * Shows a paged list of travel strategies for a city code taken from the launching intent.
 * loadData clears the list and requests the current page through TravelAPIService, and the shared
 * strategyCallback appends each returned page to the strategies array. The callback also switches
 * between list, empty and error states, and on a non-null result fills the header and wires the
 * list through showProgressAnimation. StrategyAdapter reads the activity's strategies array
 * directly, so replacing that array and notifying the adapter is how new rows appear. Load-more
 * increments page and reuses the same callback, while picking a new city resets page to 0 and
 * reloads.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.TravelStrategy

import kotlinx.android.synthetic.main.activity_travel_strategy.*
import kotlinx.android.synthetic.main.item_strategy.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StrategyListActivity : BaseActivity() {
    private lateinit var travelApi: TravelAPIService
    /**
     * Stays empty unless the launching intent or the city picker result carries a non-empty
     * city_code, and is then sent as is.
     */
    private var cityCode = ""
    /**
     * Zero-based page index sent with each request; it only grows on load-more and is stepped back
     * when a load-more request fails.
     */
    private var page = 0
    private var strategy: TravelStrategy? = null
    private lateinit var strategyAdapter: StrategyAdapter
    /**
     * Accumulates every page loaded for the current city; the adapter's item count and rows come
     * straight from this array.
     */
    private var strategies = arrayOf<TravelStrategy.Strategy>()
    private lateinit var toast: ToastHelper


    /**
     * Shared by the first load, city changes and load-more, so every branch must leave the list
     * and its load-more flag in a usable state.
     */
    private val strategyCallback: Callback<ApiResponse<TravelStrategy?>> = object : Callback<ApiResponse<TravelStrategy?>> {
        override fun onResponse(call: Call<ApiResponse<TravelStrategy?>>?, response: Response<ApiResponse<TravelStrategy?>>?) {
            showStatus(STATUS_NORMAL)
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    strategy = response.body()!!.data
                    // The local val below shadows the strategy property only inside this block, so
                    // the check at the end of the success branch still reads the property.
                    if (page > -1 && strategy != null) {
                        val strategy: TravelStrategy? = response.body()?.data
                        if (strategy!!.strategies!!.isNotEmpty()) {
                            // Evaluated before the new page is appended, so on a first page the
                            // array is still empty and this disables load-more. For any non-null
                            // result, showProgressAnimation runs afterwards and turns load-more
                            // back on.
                            strategy_rv?.setPullLoadMoreEnable(strategies.size >= 10)
                            strategies += response.body()?.data!!.strategies!!
                            strategy_rv?.visibility = View.VISIBLE
                        } else {
                            // An empty page after earlier pages means the end was reached, so only
                            // a toast is shown; an empty first page shows the no-data state
                            // instead.
                            if (strategies.isNotEmpty()) {
                                toast.show(R.string.label_no_more_strategy)
                            } else {
                                showStatus(STATUS_NO_DATA, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                            }
                            strategy_rv?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        strategy_rv.visibility = View.GONE
                        strategy_rv?.setPullLoadMoreEnable(false)
                        showStatus(STATUS_NO_DATA, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                    }
                    // Runs for every non-null result, including empty pages, so the header text,
                    // image and list wiring are redone on each successful response.
                    if (strategy != null) showProgressAnimation()
                } else {
                    strategy_rv.visibility = View.GONE
                    strategy_rv?.setPullLoadMoreEnable(false)
                    showStatus(STATUS_NO_DATA, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                }
            } else {
                strategy_rv.visibility = View.GONE
                strategy_rv?.setPullLoadMoreEnable(false)
                showStatus(STATUS_NETWORK_ERROR)
            }
            strategy_rv?.c()
            strategy_rv?.d()
        }

        override fun onFailure(call: Call<ApiResponse<TravelStrategy?>>?, t: Throwable?) {
            strategy_rv.visibility = View.GONE
            strategy_rv?.setPullLoadMoreEnable(false)
            strategy_rv?.c()
            strategy_rv?.d()
            // With rows already shown, a failed load-more keeps them visible and undoes the page
            // increment. For example, if page 2 fails, page drops to 1 and the next load-more asks
            // for page 2 again.
            if (strategies.isNotEmpty() && page > -1) {
                if (page > 0) page--
                strategy_rv?.setPullLoadMoreEnable(true)
                strategy_rv?.visibility = View.VISIBLE
                toast.show(R.string.label_api_no_response)
            } else {
                showStatus(STATUS_NETWORK_ERROR)
            }
        }
    }

    private fun showProgressAnimation() {
        detail_title.text = strategy!!.name
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        val width = metric.widthPixels
        // Header image height is half the screen width; on a 1080 px wide display it is 540 px
        // tall.
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (width / 2.0f).toInt())
        detail_photo.setRadii(0f, 0f, 0f, 0f)
        detail_photo.layoutParams = lp
        if (!isFinishing) {
            Glide.with(this)
                    .load(strategy!!.image)
                    .placeholder(R.drawable.default_homeinns_icon)
                    .error(R.drawable.default_homeinns_icon)
                    .into(detail_photo)
        }

        back_btn.setOnClickListener {
            onBackPressed()
        }
        detail_title.setOnClickListener {
            val intent = Intent(this, StrategyCityActivity::class.java)
            intent.putExtra("type", 0)
            startActivityForResult(intent, 114)
        }
        strategy_rv.setPullRefreshEnable(false)
        strategy_rv.setPullLoadMoreEnable(true)
        // The adapter is attached only once; later pages just notify it, because it reads the
        // replaced strategies array directly.
        if (strategy_rv.adapter == null) {
            strategy_rv.layoutManager = LinearLayoutManager(this)
            strategy_rv.adapter = strategyAdapter
        } else {
            strategyAdapter.notifyDataSetChanged()
        }
        strategy_rv.setPullRefreshListener(object : XRecyclerView.b_2 {
            override fun a() {}

            override fun b() {
                // Advances page before requesting, so the callback appends the next page rather
                // than reloading the current one.
                page++
                travelApi.getStrategies(cityCode, page).enqueue(strategyCallback)
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_strategy)
        travelApi = ApiFactory.create(TravelAPIService::class.java)
        toast = ToastHelper(this)
        // Without a city_code extra, cityCode keeps its empty default.
        if (!intent.getStringExtra("city_code").isNullOrEmpty()) {
            cityCode = intent.getStringExtra("city_code")
        }
        strategyAdapter = StrategyAdapter {
            startActivity(Intent(this, StrategyDetailActivity::class.java).putExtra("id", it.id))
        }
        loadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 114 matches the request code used when the city picker is opened from the header title.
        if (requestCode == 114 && resultCode == Activity.RESULT_OK && data != null) {
            if (!data.getStringExtra("city_code").isNullOrEmpty()) {
                cityCode = data.getStringExtra("city_code").toString()
                // Page goes back to 0 because the list is cleared and rebuilt for the new city.
                page = 0
                showStatus(STATUS_LOADING)
                loadData()
            }
        }
    }

    override fun loadData() {
        showStatus(STATUS_LOADING)
        strategy_rv.visibility = View.GONE
        // Clearing here means a fresh load never mixes rows from a previous city.
        strategies = arrayOf()
        travelApi.getStrategies(cityCode, page).enqueue(strategyCallback)
    }

    inner class StrategyAdapter(private val onClick: (TravelStrategy.Strategy) -> Unit) : RecyclerView.Adapter<StrategyAdapter.StrategyViewHolder>() {

        override fun getItemCount(): Int = strategies.size

        override fun onBindViewHolder(holder: StrategyViewHolder, position: Int) {
            holder.bind(strategies[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StrategyViewHolder {
            val view = layoutInflater.inflate(R.layout.item_strategy, parent, false)
            return StrategyViewHolder(view)
        }

        inner class StrategyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            /**
             * Each bind replaces the click listener, so a recycled row always reports the strategy
             * it currently shows.
             */
            fun bind(data: TravelStrategy.Strategy) {
                Glide.with(this@StrategyListActivity).load(data.image)
                        .into(itemView.strategy_image)
                itemView.strategy_desc.text = data.desp
                itemView.strategy_name.text = data.name
                itemView.strategy_info_layout.setOnClickListener { onClick(data) }
            }
        }
    }
}
