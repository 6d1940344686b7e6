/*
 * Shows a weather dialog: a header for the current city's conditions and a list of further weather
 * entries. The constructor sizes the content panel from the screen metrics and connects the
 * RecyclerView to the adapter. Calling city() sends an asynchronous request, and the callback
 * passes the response's JSON data to setupWeather. setupWeather fills the header from the
 * "weather" object and the list from the "weathers" array.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Weather
import com.lorrelix.homeinn.adapter.WeatherAdapter
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WeatherDialog(context: Context, theme: Int = R.style.AppDialog_Trans, private val itemClick: (BusService) -> Unit = {}) : HomeInnViewDialog(context, theme) {

    private var view: View = inflater.inflate(R.layout.dialog_weather, null, false)
    // Panel height as a fraction of screen height; for example, 1340 px tall gives 1340 * 35 / 67
    // = 700f, truncated to 700 when applied.
    private val contentHeight = metrics.heightPixels * 35 / 67f
    private val parser = Gson()
    private var adapter = WeatherAdapter(context)
    // The same service instance handles every city() call made on this dialog.
    private val travel = ApiFactory.create(TravelAPIService::class.java, DataManager(context), true)

    init {
        setContentViews(view)
        // Width and bottom margin also scale with the screen; a 1080 px wide screen gives 1080 *
        // 14 / 19 ≈ 795.8, truncated to 795 px, and 1340 px tall gives a 60 px bottom margin.
        val margin = metrics.widthPixels * 14 / 19f
        val bottomMargin = metrics.heightPixels * 3 / 67f
        val params = LinearLayout.LayoutParams(margin.toInt(), contentHeight.toInt())
        params.setMargins(0, 0, 0, bottomMargin.toInt())
        view.findViewById<View>(R.id.weather_content_layout).layoutParams = params
        val rv = view.findViewById<View>(R.id.weather_rv) as RecyclerView
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = this.adapter
        view.findViewById<View>(R.id.weather_back).setOnClickListener { dismiss() }
    }

    // Returns this so it can be chained after construction; the token is read from a new
    // DataManager on each call, and each call enqueues its own request.
    fun city(city: String): WeatherDialog {
        travel.getWeathers(city, DataManager(mContext).getToken()).enqueue(weatherCallBack)
        return this
    }

    // Whatever result_code a successful response carries, its data is passed on; only a null or
    // unsuccessful response, or a network failure, passes null.
    private val weatherCallBack = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    setupWeather(response.body()?.data)
                } else {
                    setupWeather(response.body()?.data)
                }
            } else {
                setupWeather(null)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            setupWeather(null)
        }
    }

    // A null payload, or one without either key, leaves every view and the adapter unchanged.
    private fun setupWeather(data: JsonObject?) {
        if (data != null) {
            if (data.has("weather")) {
                val json = data.get("weather")
                // An empty "weather" object skips the header, so the text views keep whatever they
                // showed before.
                if (json.asJsonObject.keySet().isNotEmpty()) {
                    val weather = parser.fromJson(data.get("weather"), Weather::class.java)
                    (view.findViewById<View>(R.id.dialog_weather_city) as TextView).text = weather.city
                    (view.findViewById<View>(R.id.dialog_weather_desp) as TextView).text = weather.desp
                    (view.findViewById<View>(R.id.dialog_weather_temp) as TextView).text = weather.temp
                }
            }
            if (data.has("weathers")) {
                val json = data.get("weathers")
                // The "weathers" JSON is read as an array and replaces the adapter's data whether
                // or not the header was filled.
                val weathers = parser.fromJson(json, Array<Weather>::class.java)
                adapter.setData(weathers)
            }
        }
    }
}
