/*
 * Shows brands in a vertical list with pull-to-refresh and load-more switched off. A tap on a
 * brand logs an analytics event with its code and name, then opens either a web page or the brand
 * detail screen, depending on whether the brand has a redirect URL.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.BrandAdapter
import com.lorrelix.homeinn.model.Brand

class BrandsActivity : BaseActivity() {
    private lateinit var adapter: BrandAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brands)
        val list = findViewById<XRecyclerView>(R.id.brand_list)
        list.layoutManager = LinearLayoutManager(this)
        list.setPullLoadMoreEnable(false)
        list.setPullRefreshEnable(false)
        // The click lambda runs once per tapped brand, and logging happens before navigation, so
        // every tap is recorded whichever screen follows.
        adapter = BrandAdapter(this) { brand: Brand ->
            HashMap<String, String>().put("brand_name", brand.name)
            Analytics.eventLogger.logEvent("main_brand_list", mapOf("brand_id" to brand.code,
                    "brand_name" to brand.name))
            // Brands with a redirect URL open in the web view, the rest in the detail screen
            if (brand.redirect_url.isNotEmpty()) {
                startActivity(Intent(this, WebViewActivity::class.java)
                        .putExtra("url_data", brand.redirect_url)
                        .putExtra("web_title", brand.name))
            } else {
                // The detail screen receives the numeric id as a string extra under brand_id.
                startActivity(Intent(this, BrandDetailActivity::class.java)
                        .putExtra("brand_id", brand.id.toString()))
            }
        }
        list.adapter = adapter
    }
}
