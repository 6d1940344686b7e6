/*
 * Base activity that sets up shared screen parts each time content is set: every setContentView
 * overload copies the activity title into txt_title, loads the progress animation and wires
 * retry_btn to loadData. loadData is an empty hook, and showStatus switches among the progress,
 * done, no-data and error layouts, all of which are looked up by fixed ids that a layout may lack.
 * The progress animation is a stored festival GIF when preferences hold a well-formed, currently
 * active festival entry whose file exists, and a bundled GIF otherwise. Resume and pause are
 * forwarded to the analytics agent.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ProgressLayout
import java.io.File
import java.util.Calendar

open class WebBaseActivity : Activity() {

    /**
     * Views are looked up only after super.setContentView, since findViewById finds nothing before
     * content is set. Ids missing from the layout are skipped through the null checks.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        updateTitle()
        loadFestivalImage()

        // Any retry_btn in the layout reruns loadData on click. The listener is attached again on
        // each setContentView call and replaces the previous one.
        val button = findViewById<Button>(R.id.retry_btn)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                loadData()
                NBSActionInstrumentation.onClickEventExit()
            }
        })

    }

    /**
     * Follows the same steps as the layout-id overload, plus the push agent notice below.
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)
        updateTitle()
        loadFestivalImage()

        val button = findViewById<Button>(R.id.retry_btn)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                loadData()
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Only this overload tells the push agent that the app started, and it does so on every
        // call.
        PushAgent.getInstance(this).onAppStart()
    }

    /**
     * Follows the same steps as the layout-id overload, with the layout params passed through to
     * super.
     */
    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        updateTitle()
        loadFestivalImage()

        val button = findViewById<Button>(R.id.retry_btn)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                loadData()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
    }

    // Shows the stored festival animation while its date range is active, otherwise the default progress animation.
    private fun loadFestivalImage() {
        // Holds null whenever the stored feature string cannot be parsed, which leads to the
        // default animation.
        var json: JsonElement?
        try {
            // Any exception from reading or parsing is caught here, so a missing or malformed
            // festival entry does not propagate out of setContentView.
            json = JsonParser().parse(PreferenceManager(this).getFestivalFeature())
        } catch (e: Exception) {
            json = null
        }

        val now = Calendar.getInstance()

        // Nothing is loaded when the activity is finishing or the layout has no festival_progress
        // view. The view is cast to ImageView, so that id must name an ImageView.
        if (!isFinishing && findViewById<View>(R.id.festival_progress) != null) {
            if (json != null && json.isJsonObject) {
                // Each field is checked for presence, primitive type and non-empty text before
                // use, and any failed check falls through to the default animation below.
                if (json.asJsonObject.has("start_date") && json.asJsonObject.get("start_date").isJsonPrimitive) {
                    val start = json.asJsonObject.get("start_date").asString
                    if (start.isNotEmpty() && json.asJsonObject.has("end_date") && json.asJsonObject.get("end_date").isJsonPrimitive) {
                        val end = json.asJsonObject.get("end_date").asString
                        if (end.isNotEmpty() && json.asJsonObject.has("file_path")) {
                            // Both comparisons are strict, so the festival GIF is shown only while
                            // the current time is after the parsed start and before the parsed
                            // end.
                            if (now.after(Utils.parseCalendar(json.asJsonObject.get("start_date").asString, "yyyy-MM-dd"))
                                    && now.before(Utils.parseCalendar(json.asJsonObject.get("end_date").asString, "yyyy-MM-dd"))) {
                                if (json.asJsonObject.get("file_path").isJsonPrimitive) {
                                    val filepath = json.asJsonObject.get("file_path").asString
                                    // The path must name an existing regular file; a directory or
                                    // a missing file falls back to the default animation.
                                    if (filepath.isNotEmpty() && File(json.asJsonObject.get("file_path").asString).isFile) {
                                        // Returning here skips the default load, so only one GIF
                                        // request targets the view.
                                        Glide.with(this).asGif().load(json.asJsonObject.get("file_path").asString).into(findViewById<View>(R.id.festival_progress) as ImageView)
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This line is reached on every failed check above and loads the bundled animation
            // instead.
            Glide.with(this).asGif().load(R.drawable.normal_progress).into(findViewById<View>(R.id.festival_progress) as ImageView)
        }
    }

    /**
     * Copies the activity's title into txt_title. It runs on each setContentView, so it overwrites
     * any text set earlier by changeTitle.
     */
    private fun updateTitle() {
        val title = findViewById<TextView>(R.id.txt_title)
        if (title != null) {
            title.text = getTitle()
        }
    }

    /**
     * Replaces only the header text and leaves the activity title unchanged, so a later
     * setContentView restores the activity title.
     */
    fun changeTitle(resId: Int) {
        val title = findViewById<TextView>(R.id.txt_title)
        if (title != null) {
            title.setText(resId)
        }
    }

    fun changeTitle(res: String) {
        val title = findViewById<TextView>(R.id.txt_title)
        if (title != null) {
            title.text = res
        }
    }

    /**
     * Empty by default. The retry button calls it, so a subclass must override it for retry to do
     * anything.
     */
    open fun loadData() {

    }

    /**
     * retry is a View visibility value used only for STATUS_ERROR_SERVER; the default 8 equals
     * View.GONE, so the button stays hidden unless VISIBLE is passed. icon and label fill the tip
     * views in the server-error, no-data and wait-hotel states.
     */
    fun showStatus(status: Int, icon: Int = R.drawable.no_network_icon, label: String = "", retry: Int = 8) {
        // A status that matches no constant changes nothing. Each visibility change is also
        // reported to VdsAgent so its tracking stays in step with the view.
        when (status) {

            // Hides hour_text and both layouts, but leaves retry_btn, tip_text and tip_icon as
            // they were.
            STATUS_DONE -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
            }

            // Unlike the error states, this one shows hour_text together with the no-data layout,
            // and it always hides retry.
            STATUS_WAIT_HOTEL -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                findViewById<Button>(R.id.retry_btn)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<TextView>(R.id.tip_text)?.text = label
                findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
            }
            // Shows only the progress layout and leaves the tip views and retry_btn as they were.
            STATUS_PROGRESS -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
            }
            STATUS_ERROR_SERVER -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                // The visibility comes from the caller. For example,
                // showStatus(STATUS_ERROR_SERVER, retry = View.VISIBLE) shows the button, while
                // the default keeps it gone.
                findViewById<Button>(R.id.retry_btn)?.let { it.visibility = retry; VdsAgent.onSetViewVisibility(it, retry) }
                findViewById<TextView>(R.id.tip_text)?.text = label
                findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
            }
            STATUS_ERROR_NODATA -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                findViewById<Button>(R.id.retry_btn)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<TextView>(R.id.tip_text)?.text = label
                findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
            }
            // Ignores icon and label, and always shows the fixed no-response text, the network
            // icon and a visible retry button.
            STATUS_ERROR_NETWORK -> {
                findViewById<TextView>(R.id.hour_text)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.progress_layout)?.let { it.visibility = View.GONE; VdsAgent.onSetViewVisibility(it, View.GONE) }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                findViewById<Button>(R.id.retry_btn)?.let { it.visibility = View.VISIBLE; VdsAgent.onSetViewVisibility(it, View.VISIBLE) }
                findViewById<TextView>(R.id.tip_text)?.text = getString(R.string.label_api_no_response)
                findViewById<ImageView>(R.id.tip_icon)?.setImageResource(R.drawable.no_network_icon)
            }
        }
    }

    /**
     * Opens the system details page for this app; the package: URI tells the settings screen which
     * app to show.
     */
    fun startAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    companion object {

        /**
         * Distinct codes matched by showStatus. Callers must pass one of these, since any other
         * value matches no branch.
         */
        const val STATUS_DONE = 1048709
        const val STATUS_PROGRESS = 1048710
        const val STATUS_ERROR_NETWORK = 1048711
        const val STATUS_ERROR_SERVER = 1048712
        const val STATUS_ERROR_NODATA = 1048713

        /**
         * Written in hex unlike the others but still distinct from them, so it selects its own
         * branch.
         */
        const val STATUS_WAIT_HOTEL = 0x10001111

        /**
         * Request codes with distinct values, so the result for each permission request can be
         * told apart.
         */
        const val REQUEST_CODE_ASK_CAMERA_PERMISSION = 692
        const val REQUEST_CODE_ASK_EXTERNAL_STORAGE_PERMISSION = 694
        const val REQUEST_CODE_ASK_ONLY_CAMERA_PERMISSION = 695
    }

    /**
     * Each resume is reported to the analytics agent after the platform call, paired with onPause
     * below.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    /**
     * Pairs with onResume so that the agent can close each period in which the activity is
     * visible.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
