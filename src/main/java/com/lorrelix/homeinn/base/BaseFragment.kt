/*
 * Base fragment that prepares a shared loading, empty and error area once the view exists, and
 * caches view lookups for the life of that view. onViewCreated starts the looping progress
 * animation, binds retry_btn to onRetry and then calls setupViews, so subclasses find those
 * bindings already in place. showStatus toggles progress_layout and no_data_layout through
 * findCachedViewById. onDestroyView empties that cache, so a recreated view is never served
 * references from the old hierarchy.
 */
package com.lorrelix.homeinn.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.base.util.FestivalUtils
import com.lorrelix.homeinn.base.view.GifMovieView
import com.lorrelix.homeinn.view.ProgressLayout

import java.util.HashMap

/**
 * 基本的Fragment
 *
 */
open class BaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView is already set when onViewCreated runs, so the cached lookup succeeds here.
        val festivalProgress = findCachedViewById<GifMovieView>(R.id.festival_progress)
        festivalProgress?.let {
            festivalProgress.visibility = View.VISIBLE
            festivalProgress.setOneShot(false)
            if (FestivalUtils.isFestival()) {
                festivalProgress.setMovieResource(R.drawable.festival_progress)
            } else {
                festivalProgress.setMovieResource(R.drawable.normal_progress)
            }
        }
        findCachedViewById<Button>(R.id.retry_btn)?.setOnClickListener { onRetry() }
        // Called last so subclass setup runs after the progress animation and retry listener are
        // in place.
        setupViews()
    }

    /**
     * 显示目前的状态
     *
     * @param status 状态
     * @param icon 提示图标
     * @param message 提示文字
     * @param retryVisibility 重试按钮的可见性
     */
    fun showStatus(status: Int, icon: Int = R.drawable.no_network_icon, message: String = "",
                   retryVisibility: Int = View.GONE) {
        // Unlike BaseActivity there is no STATE_HOUR branch; that value, like any other unmatched
        // int, changes nothing here.
        if (status == STATE_CONTENT) {
            findCachedViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.GONE
            findCachedViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
        } else if (status == STATE_LOADING) {
            findCachedViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.GONE
            findCachedViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.VISIBLE
        } else if (status == STATE_NO_RESPONSE) {
            findCachedViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findCachedViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.retry_btn)?.visibility = View.VISIBLE
            findCachedViewById<TextView>(R.id.tip_text)?.text = getString(R.string.label_api_no_response)
            findCachedViewById<ImageView>(R.id.tip_icon)?.setImageResource(R.drawable.no_network_icon)
        } else if (status == STATE_ERROR) {
            findCachedViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findCachedViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.retry_btn)?.visibility = retryVisibility
            findCachedViewById<TextView>(R.id.tip_text)?.text = message
            findCachedViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
        } else if (status == STATE_EMPTY) {
            findCachedViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findCachedViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findCachedViewById<Button>(R.id.retry_btn)?.visibility = View.GONE
            findCachedViewById<TextView>(R.id.tip_text)?.text = message
            findCachedViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
        }
    }

    /**
     * 使用缓存查找View
     *
     * @param id 资源ID
     * @param T View类型
     * @return View对象，根视图不存在时返回null
     */
    open fun <T : View> findCachedViewById(id: Int): T? {
        // The map is created lazily on the first lookup.
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view: View? = viewCache!![id]
        // A cached null counts as a miss, so an id absent from the layout is searched again on
        // every call instead of being remembered.
        if (view == null) {
            // Before onCreateView or after onDestroyView there is no root view, and null is
            // returned without caching.
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view as T?
    }

    open fun onRetry() {}

    open fun setupViews() {
    }

    companion object {

        /**
         * Same values as BaseActivity's constants, so either class's STATE_CONTENT, STATE_LOADING
         * or STATE_NO_RESPONSE selects the matching branch.
         */
        val STATE_CONTENT  = 0x00100085
        val STATE_LOADING  = 0x00100086
        val STATE_NO_RESPONSE  = 0x00100087
        private val STATE_ERROR  = 0x00100088
        private val STATE_EMPTY  = 0x00100089

    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache here drops views of the destroyed hierarchy; the next lookup after a
        // new onCreateView repopulates it from the new root.
        clearViewCache()
    }
}
