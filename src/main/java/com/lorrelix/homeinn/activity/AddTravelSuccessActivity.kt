/*
 * Shows a newly added trip. It reads the start date, name and serialized AddTravel from the
 * launching intent and passes them to a TravelAdapter on a list whose pull-to-refresh and
 * load-more are both turned off.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.TravelAdapter
import com.lorrelix.homeinn.model.AddTravel

class AddTravelSuccessActivity : BaseActivity() {
    private lateinit var adapter: TravelAdapter
    private var startDate: String = ""
    private var travelName: String = ""
    private var addTravel: AddTravel = AddTravel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_travel_success)
        // The caller must supply "startDate", "name" and "addTravel". A missing string extra
        // cannot be stored in these non-null fields.
        startDate = intent.getStringExtra("startDate")
        travelName = intent.getStringExtra("name")
        addTravel = intent.getSerializableExtra("addTravel") as AddTravel

        findViewById<XRecyclerView>(R.id.travel_rv).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.travel_rv).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.travel_rv).layoutManager = LinearLayoutManager(this)
        adapter = TravelAdapter(this)
        findViewById<XRecyclerView>(R.id.travel_rv).adapter = adapter

        // The data is given to the adapter only after the adapter is attached to the list.
        adapter.setData(addTravel, startDate, travelName)
    }
}
