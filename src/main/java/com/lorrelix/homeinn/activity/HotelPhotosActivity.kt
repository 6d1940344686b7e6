/*
 * Shows the photos passed in the "photos" intent extra as a two-column grid, and tapping one opens
 * ViewPagerActivity with the whole array and the value the adapter passes to its click callback. A
 * panorama row and its divider appear only when a non-empty "panorama" extra is present, and
 * tapping the row opens WebViewActivity with that value.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.act.ViewPagerActivity
import com.lorrelix.homeinn.adapter.PhotosAdapter

/**
 * 显示酒店的所有图片
 */

class HotelPhotosActivity : BaseActivity() {
    private lateinit var photosAdapter: PhotosAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_photos)
        // The display metrics are needed further down to turn the 2.5dp item spacing into pixels.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val photos = intent.getStringArrayExtra("photos")
        // The callback captures the same photos array, so the viewer gets exactly the list shown
        // in this grid.
        photosAdapter = PhotosAdapter(this, photos) {
            val intent = Intent(this@HotelPhotosActivity, ViewPagerActivity::class.java)
            intent.putExtra("photos", photos)
            intent.putExtra("current", it)
            startActivity(intent)
        }
        val photosList = findViewById<XRecyclerView>(R.id.rv_hotel_photos)
        photosList.layoutManager = GridLayoutManager(this, 2)
        // Both pull gestures are off because the whole list arrives in the intent and there is
        // nothing to page or refresh.
        photosList.setPullLoadMoreEnable(false)
        photosList.setPullRefreshEnable(false)
        photosList.adapter = photosAdapter

        // The dp value is converted and then truncated, so at density 3.0, 2.5dp gives 7.5 and
        // becomes 7 px.
        val space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm).toInt()
        photosList.addItemDecoration(SpacingDecoration(space))

        val panorama = intent.getStringExtra("panorama")
        findViewById<RelativeLayout>(R.id.rl_panorama).run {
            // The row and the divider line are hidden or shown together, and a null extra is
            // treated the same as an empty one.
            if (panorama.isNullOrEmpty()) {
                visibility = View.GONE
                this@HotelPhotosActivity.findViewById<View>(R.id.line).visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                this@HotelPhotosActivity.findViewById<View>(R.id.line).visibility = View.VISIBLE
            }
        }
        // The listener is attached even when the row is gone, but a gone view takes no taps, so it
        // only fires when panorama is non-empty.
        findViewById<RelativeLayout>(R.id.rl_panorama).setOnClickListener {
            val intent = Intent(this@HotelPhotosActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_hotel_panorama))
            intent.putExtra("url_data", panorama)
            startActivity(intent)
        }
    }

    /**
     * Every item gets the same spacing on all four sides, so two neighbouring items end up twice
     * the spacing apart, for example 7 + 7 = 14 px, while items next to the list edges get single
     * spacing there.
     */
    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = spacing
            outRect.right = spacing
            outRect.bottom = spacing
            outRect.top = spacing
        }
    }
}
