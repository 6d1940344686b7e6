/*
 * Base fragment that gives subclasses a shared loading, error, message and empty overlay, a GIF on
 * the progress view, a retry button that calls onRetry, and analytics hooks on lifecycle and click
 * events. onViewCreated reads the festival preference as JSON, chooses the festival or default
 * GIF, wires the retry button, and only then calls onViewReady followed by setupViews. Every view
 * lookup goes through findCachedView, which keeps findViewById results in viewCache keyed by id.
 * onDestroyView empties that cache, so a recreated view never receives views from the old
 * hierarchy. showStatus switches progress_layout and no_data_layout according to one of the status
 * codes held in the companion object.
 */
package com.lorrelix.homeinn.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ProgressLayout

import java.io.File
import java.util.Calendar
import java.util.HashMap

open class BaseFragment : Fragment() {

    /**
     * Created lazily by findCachedView. A stored null counts as a miss, so that id is looked up
     * again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var jsonObject: JsonElement? = null
        try {
            // If the activity is missing, the preference is absent or the text is not valid JSON,
            // the exception is swallowed and jsonObject stays null, which selects the default GIF
            // below.
            jsonObject = JsonParser().parse(PreferenceManager(activity!!).festival)
        } catch (e: Exception) {
        }
        val instance = Calendar.getInstance()
        // Skips all GIF loading when the fragment has no activity, the activity is finishing, or
        // the layout has no festival_progress view.
        if (activity != null && !activity!!.isFinishing && findCachedView(R.id.festival_progress) != null) {
            // Festival animation only inside its date range and when its file exists, else the default one
            if (jsonObject != null && jsonObject.isJsonObject && jsonObject.asJsonObject.has("start_date") && jsonObject.asJsonObject.get("start_date").isJsonPrimitive && jsonObject.asJsonObject.get("start_date").asString.length > 0 && jsonObject.asJsonObject.has("end_date") && jsonObject.asJsonObject.get("end_date").isJsonPrimitive && jsonObject.asJsonObject.get("end_date").asString.length > 0 && jsonObject.asJsonObject.has("file_path") && instance.after(Utils.parseDate(jsonObject.asJsonObject.get("start_date").asString, "yyyy-MM-dd")) && instance.before(Utils.parseDate(jsonObject.asJsonObject.get("end_date").asString, "yyyy-MM-dd")) && jsonObject.asJsonObject.get("file_path").isJsonPrimitive && jsonObject.asJsonObject.get("file_path").asString.length > 0 && File(jsonObject.asJsonObject.get("file_path").asString).isFile) {
                // Reaching this line needs non-empty start_date, end_date and file_path strings,
                // the current time strictly between the two parsed dates, and file_path naming an
                // existing regular file.
                Glide.with(this@BaseFragment).asGif().load(jsonObject.asJsonObject.get("file_path").asString).into(findCachedView(R.id.festival_progress) as ImageView)
            } else {
                // Fallback GIF bundled as a drawable, used whenever any of the festival checks
                // fails.
                Glide.with(this@BaseFragment).asGif().load(R.drawable.normal_progress).into(findCachedView(R.id.festival_progress) as ImageView)
            }
        }

        (findCachedView(R.id.retry_btn) as Button?)?.setOnClickListener(object : View.OnClickListener {
            // Runs onRetry between the instrumentation enter and exit calls, so the analytics
            // libraries record the click around the subclass's retry work.
            override fun onClick(v: View) {
                NBSActionInstrumentation.onClickEventEnter(v, this)
                VdsAgent.onClick(this, v)
                onRetry()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // The root view is set by now, so findCachedView works here. onViewReady always runs
        // before setupViews, and both do nothing unless overridden.
        onViewReady()
        setupViews()
    }

    open fun onViewReady() {

    }

    open fun setupViews() {
    }

    /**
     * Uses showStatus defaults, so message or empty states get the no-network icon, an empty
     * message and a hidden retry button.
     */
    fun setState(statusType: Int) = showStatus(statusType)

    /**
     * The fragment's root view; throws when it has none yet or any more.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")

    open fun onRetry() {

    }

    /**
     * Each branch sets visibility and then reports the same value to VdsAgent. Content hides both
     * layouts, and loading shows only progress_layout. Error shows no_data_layout with retry and a
     * fixed text and icon, ignoring the parameters. Message uses message, iconRes and
     * retryVisibility, while empty uses message and iconRes and hides retry. A status matching
     * none of these changes nothing.
     */
    fun showStatus(
        statusType: Int,
        iconRes: Int = R.drawable.no_network_icon,
        message: String = "",
        retryVisibility: Int = View.GONE
    ) {
        if (statusType == contentState) {
            (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.progress_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
        } else if (statusType == loadingState) {
            (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.progress_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.VISIBLE)
                VdsAgent.onSetViewVisibility(it, View.VISIBLE)
            }
        } else if (statusType == errorState) {
            (findCachedView(R.id.progress_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.VISIBLE)
                VdsAgent.onSetViewVisibility(it, View.VISIBLE)
            }
            (findCachedView(R.id.retry_btn) as Button?)?.let {
                it.setVisibility(View.VISIBLE)
                VdsAgent.onSetViewVisibility(it, View.VISIBLE)
            }
            (findCachedView(R.id.tip_text) as TextView?)?.setText(getString(R.string.label_api_no_response))
            (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(R.drawable.no_network_icon)
        } else if (statusType == messageState) {
            (findCachedView(R.id.progress_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.VISIBLE)
                VdsAgent.onSetViewVisibility(it, View.VISIBLE)
            }
            (findCachedView(R.id.retry_btn) as Button?)?.let {
                it.setVisibility(retryVisibility)
                VdsAgent.onSetViewVisibility(it, retryVisibility)
            }
            (findCachedView(R.id.tip_text) as TextView?)?.setText(message)
            (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(iconRes)
        } else if (statusType == emptyState) {
            (findCachedView(R.id.progress_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.no_data_layout) as ProgressLayout?)?.let {
                it.setVisibility(View.VISIBLE)
                VdsAgent.onSetViewVisibility(it, View.VISIBLE)
            }
            (findCachedView(R.id.retry_btn) as Button?)?.let {
                it.setVisibility(View.GONE)
                VdsAgent.onSetViewVisibility(it, View.GONE)
            }
            (findCachedView(R.id.tip_text) as TextView?)?.setText(message)
            (findCachedView(R.id.tip_icon) as ImageView?)?.setImageResource(iconRes)
        }
    }

    /**
     * Returns null without caching when the fragment has no root view, for example before
     * onCreateView or after onDestroyView. Otherwise the first call for an id runs findViewById
     * and stores the result, and later calls return the stored view.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }


    open fun clearViewCache() {
        this.viewCache?.clear()
    }

    /**
     * The cache is cleared after super, so lookups for the next view hierarchy start empty.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Forwards the hidden flag to VdsAgent after the framework handles it. The overrides below do
     * the same for pause, resume and user-visible hint.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        VdsAgent.onFragmentHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        VdsAgent.onFragmentPause(this)
    }

    override fun onResume() {
        super.onResume()
        VdsAgent.onFragmentResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
    }

    /**
     * The five codes are distinct. The private setters and private fields keep callers outside the
     * class from changing them. Every alias below returns either contentState or loadingState.
     */
    companion object {
        // Status types accepted by showStatus
        var contentState = 0x100085
            private set
        var loadingState = 0x100086
            private set
        var errorState = 0x100087
            private set
        private var messageState = 0x100088
        private var emptyState = 0x100089

        // The same status types under the names the subclasses and screens use
        val STATE_CONTENT: Int get() = contentState
        val STATE_LOADING: Int get() = loadingState
        val STATUS_CONTENT: Int get() = contentState
        val STATUS_LOADING: Int get() = loadingState
        fun contentStatus(): Int = contentState
        fun loadingStatus(): Int = loadingState
        fun content(): Int = contentState
        fun loading(): Int = loadingState
        fun idleState(): Int = contentState
        fun initialState(): Int = contentState
        fun busyState(): Int = loadingState
    }

    /**
     * Offers only the content, loading and error codes. Message and empty states stay reachable
     * only through showStatus inside this class.
     */
    object StatusType {
        val CONTENT: Int get() = contentState
        val LOADING: Int get() = loadingState
        val ERROR: Int get() = errorState
        fun getContentState(): Int = contentState
        fun getLoadingState(): Int = loadingState
    }
}
