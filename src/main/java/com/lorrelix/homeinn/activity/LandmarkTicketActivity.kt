/*
 * Lists ticket products for the current city one page at a time, with optional search by name. The
 * search callback and onResume reset the list the same way: they clear the adapter, set pageIndex
 * to 0 and re-enable load-more before calling loadProducts. Pull-to-load and loadData repeat the
 * stored searchKeyword so that every page belongs to one query. loadProducts disables further
 * loading once a page comes back empty. Tapping a product opens ScenicProductInfoActivity for a
 * result, and an OK result is passed on to this activity's caller before it finishes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScenicProductAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScenicProduct
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 地标--门票预订
 *
 */
class LandmarkTicketActivity : BaseActivity() {

    companion object {
    }

    /**
     * Holds the last search text so that later pages and resume reloads repeat the same query, and
     * an empty value means no name filter is sent.
     */
    private var searchKeyword = ""
    /**
     * Zero-based page number sent as "page", raised before each next-page request and lowered
     * again if that request fails.
     */
    private var pageIndex = 0
    private lateinit var dataManager: DataManager
    private lateinit var mAdapter: ScenicProductAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landmark_ticket)
        val rvScenic = findViewById<XRecyclerView>(R.id.rv_scenic)
        rvScenic.setPullLoadMoreEnable(true)
        rvScenic.setPullRefreshEnable(false)
        rvScenic.layoutManager = LinearLayoutManager(this)
        dataManager = DataManager(this)
        // The first callback handles a tap on a product and the second handles a search
        // submission.
        mAdapter = ScenicProductAdapter(this, {
            Analytics.track("book_hotel_submit_list")
            val intent = Intent(this@LandmarkTicketActivity, ScenicProductInfoActivity::class.java)
            intent.putExtra("product_id", it.product_id)
            intent.putExtra("product_img", it.img)
            intent.putExtra("product_name", it.product_name)
            intent.putExtra("product_address", it.address)
            // This request code must match the branch checked in onActivityResult, or the returned
            // result is ignored.
            startActivityForResult(intent, 65535)
        }, {
            Analytics.track("book_hotel_submit_ticket_search")
            mAdapter.clear()
            pageIndex = 0
            rvScenic.setPullLoadMoreEnable(true)
            searchKeyword = it
            // When there is no current city, an empty city_code is sent.
            val cityCode = dataManager.currentCity()?.code ?: ""
            loadProducts(cityCode, it)
        })
        rvScenic.adapter = mAdapter
        rvScenic.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
            }

            // loads the next page
            override fun b() {
                // The number is raised before the request so loadProducts sends the new page, and
                // onFailure rolls it back so the next pull asks for the same page again.
                pageIndex++
                val cityCode = dataManager.currentCity()?.code ?: ""
                loadProducts(cityCode, searchKeyword)
            }
        })

    }

    /**
     * Each resume reloads the list from the first page with the current search text.
     */
    override fun onResume() {
        super.onResume()
        mAdapter.clear()
        pageIndex = 0
        findViewById<XRecyclerView>(R.id.rv_scenic).setPullLoadMoreEnable(true)
        val cityCode = dataManager.currentCity()?.code ?: ""
        loadProducts(cityCode, searchKeyword)
    }

    private fun loadProducts(cityCode: String, name: String = "") {
        showStatus(STATUS_PROGRESS)
        val params = hashMapOf("city_code" to cityCode, "page" to pageIndex.toString())
        // With an empty name, only city_code and page are sent.
        if (name.isNotEmpty()) {
            params.put("name", name)
        }
        val call = ApiFactory.create(OrderAPIService::class.java, dataManager, true).getScenicProductList(params)
        call.enqueue(object : Callback<ApiResponse<Array<ScenicProduct>>> {
            override fun onFailure(call: Call<ApiResponse<Array<ScenicProduct>>>?, t: Throwable?) {
                // The rollback stops at 0: if page 2 fails, pageIndex returns to 1, and the next
                // pull raises it to 2 and requests it again.
                if (pageIndex > 0) pageIndex--
                showStatus(STATUS_ERROR_NETWORK)
            }

            override fun onResponse(call: Call<ApiResponse<Array<ScenicProduct>>>?, response: Response<ApiResponse<Array<ScenicProduct>>>?) {
                // The done status is shown even when the body or its data is null.
                showStatus(STATUS_DONE)
                val products = response?.body()?.getData()
                findViewById<XRecyclerView>(R.id.rv_scenic).d()
                // A null response, null data or an empty array all count as the end of the list,
                // and load-more then stays off until a search or resume re-enables it.
                if (products != null && !products.isEmpty()) {
                    mAdapter.addProducts(products)
                } else {
                    findViewById<XRecyclerView>(R.id.rv_scenic).setPullLoadMoreEnable(false)
                }
            }
        })
    }

    /**
     * Repeats the request for the current pageIndex and keyword without clearing the adapter
     * first.
     */
    override fun loadData() {
        val cityCode = dataManager.currentCity()?.code ?: ""
        loadProducts(cityCode, searchKeyword)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code is handled. A cancel leaves the user on the list, and any result
        // codes other than OK and canceled are ignored.
        when (requestCode) {
            65535 -> {
                when (resultCode) {
                    Activity.RESULT_CANCELED -> {
                        Utils.log("RESULT_CANCELED > $data")
                    }
                    Activity.RESULT_OK -> {
                        Utils.log("RESULT_OK > $data")
                        setResult(resultCode, data)
                        finish()
                    }
                }
            }
        }
    }
}
