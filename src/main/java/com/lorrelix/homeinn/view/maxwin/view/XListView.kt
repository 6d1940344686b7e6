package com.lorrelix.homeinn.view.maxwin.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

/**
 * A list that refreshes when pulled down at its top and loads more when scrolled to its end. The header shows the
 * last refresh time; [stopRefresh] and [stopLoadMore] end the pending request.
 */
class XListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {
    private var listener: XListViewListener? = null
    private var refreshEnabled = true
    private var loadEnabled = true
    private var refreshing = false
    private var loading = false
    private var downY = -1f
    private val header = TextView(context).apply {
        gravity = Gravity.CENTER
        visibility = GONE
    }

    init {
        addHeaderView(header, null, false)
        super.setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                if (loadEnabled && !loading && !refreshing && total > headerViewsCount && first + visible >= total) {
                    loading = true
                    listener?.onLoadMore()
                }
            }
        })
    }

    fun setPullRefreshEnable(enable: Boolean) { refreshEnabled = enable }
    fun setPullLoadEnable(enable: Boolean) { loadEnabled = enable }
    fun setXListViewListener(listener: XListViewListener?) { this.listener = listener }

    fun setRefreshTime(time: String) {
        header.text = time
        header.visibility = VISIBLE
    }

    fun startRefresh() {
        if (!refreshEnabled || refreshing) return
        refreshing = true
        listener?.onRefresh()
    }

    fun stopRefresh() { refreshing = false }
    fun stopLoadMore() { loading = false }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_UP -> {
                val atTop = firstVisiblePosition == 0 && (getChildAt(0)?.top ?: 0) >= 0
                if (atTop && downY >= 0 && ev.y - downY > PULL_DISTANCE * resources.displayMetrics.density) startRefresh()
                downY = -1f
            }
        }
        return super.onTouchEvent(ev)
    }

    interface XListViewListener {
        fun onRefresh()
        fun onLoadMore()
    }

    private companion object {
        const val PULL_DISTANCE = 60
    }
}
