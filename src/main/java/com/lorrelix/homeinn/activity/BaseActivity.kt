/*
 * Base activity that each screen extends to get a shared toolbar, a loading animation, a retry
 * hook and a status overlay, plus analytics and push setup tied to the lifecycle. Calling
 * setContentView runs the setup: it wires the toolbar, loads the progress animation and points the
 * retry button at loadData, which subclasses override. After that, showStatus and its many aliases
 * switch the progress, empty and error views, and the title and toolbar helpers restyle the bar.
 * Every helper looks views up by id and quietly does nothing when the layout lacks that id, so
 * calls made before setContentView have no effect.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.provider.Settings
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.igexin.sdk.PushManager
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.HomeinnsIntentService
import com.lorrelix.homeinn.HomeinnsPushService
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ProgressLayout

import java.io.File
import java.util.Calendar

/**
 * Subclasses supply layouts that may contain toolbar, txt_title, toolbar_split, festival_progress,
 * progress_layout, no_data_layout, retry_btn, tip_text, tip_icon and hour_text; each is optional.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * There are six distinct status values, and every other constant and function here equals one
     * of them. showStatus compares only against the six base values, so an alias works wherever
     * its base value does. STATUS_WAIT_HOTEL has no alias.
     */
    companion object {
        const val REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSION: Int = 689
        const val REQUEST_CODE_ASK_LOCATION_PERMISSION: Int = 691
        const val REQUEST_CODE_ASK_CAMERA_PERMISSION: Int = 692
        const val REQUEST_CODE_ASK_READ_CONTACTS_PERMISSION: Int = 693
        const val REQUEST_CODE_ASK_EXTERNAL_STORAGE_PERMISSION: Int = 694
        const val REQUEST_CODE_ASK_ONLY_CAMERA_PERMISSION: Int = 695
        const val STATUS_DONE: Int = 1048709
        const val STATUS_PROGRESS: Int = 1048710
        const val STATUS_ERROR_NETWORK: Int = 1048711
        const val STATUS_ERROR_SERVER: Int = 1048712
        const val STATUS_ERROR_NODATA: Int = 1048713
        const val STATUS_WAIT_HOTEL: Int = 268439825
        /**
         * The same status values under the names used by screens written against the other base
         * class: content/idle/normal, loading, error (no response, or the server's message),
         * empty.
         */
        const val STATE_CONTENT: Int = STATUS_DONE
        const val STATE_LOADING: Int = STATUS_PROGRESS
        const val STATE_ERROR: Int = STATUS_ERROR_SERVER
        const val STATE_EMPTY: Int = STATUS_ERROR_NODATA
        const val STATE_INIT: Int = STATUS_DONE
        const val STATE_DEFAULT: Int = STATUS_DONE
        const val STATE_FINISHED: Int = STATUS_DONE
        const val STATE_NORMAL: Int = STATUS_DONE
        const val STATE_PROGRESS: Int = STATUS_PROGRESS
        /**
         * Unlike STATE_ERROR, this maps to the network-error branch, which shows the fixed
         * no-response text and ignores any label or icon passed in.
         */
        const val STATE_FAILURE: Int = STATUS_ERROR_NETWORK
        const val STATUS_LOADING: Int = STATUS_PROGRESS
        const val STATUS_FIRST_LOADING: Int = STATUS_PROGRESS
        const val STATUS_SUCCESS: Int = STATUS_DONE
        const val STATUS_NORMAL: Int = STATUS_DONE
        const val STATUS_ERROR: Int = STATUS_ERROR_NETWORK
        const val STATUS_NETWORK_ERROR: Int = STATUS_ERROR_NETWORK
        const val STATUS_NO_DATA: Int = STATUS_ERROR_NODATA
        const val TYPE_LOADING: Int = STATUS_PROGRESS
        const val statusNormal: Int = STATUS_DONE
        const val statusLoading: Int = STATUS_PROGRESS
        const val stateNone: Int = STATUS_DONE

        /**
         * The function forms return the same values as the constants. For example, statusFailed()
         * and statusServerError() give STATUS_ERROR_SERVER, while statusError() gives
         * STATUS_ERROR_NETWORK.
         */
        fun stateIdle(): Int = STATUS_DONE
        fun stateLoading(): Int = STATUS_PROGRESS
        fun normalState(): Int = STATUS_DONE
        fun loadingState(): Int = STATUS_PROGRESS
        fun statusContent(): Int = STATUS_DONE
        fun statusSuccess(): Int = STATUS_DONE
        fun statusLoading(): Int = STATUS_PROGRESS
        fun statusEmpty(): Int = STATUS_ERROR_NODATA
        fun statusError(): Int = STATUS_ERROR_NETWORK
        fun statusNetworkError(): Int = STATUS_ERROR_NETWORK
        fun statusFailed(): Int = STATUS_ERROR_SERVER
        fun statusServerError(): Int = STATUS_ERROR_SERVER
    }

    /**
     * Marks a screen whose page views are counted.
     */
    var isNeedPV: Boolean = false

    /**
     * The title aliases forward to changeTitle, so they only take effect once a layout with
     * txt_title is set.
     */
    fun initTitle(res: String) = changeTitle(res)

    fun setTitleText(res: String) = changeTitle(res)

    fun setTitleRes(resId: Int) = changeTitle(resId)

    /**
     * These forward with the default arguments: the no-network icon, an empty label and the retry
     * button hidden.
     */
    fun setState(status: Int) = showStatus(status)

    fun showPage(status: Int) = showStatus(status)

    fun setLoading(status: Int) = showStatus(status)

    fun showState(status: Int, @DrawableRes icon: Int = R.drawable.no_network_icon, label: String? = "",
                  retry: Int = View.GONE) = showStatus(status, icon, label, retry)

    /**
     * super runs first so the view lookups below can find the new layout. The retry click is bound
     * once per setContentView call, and each click calls loadData again.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setupToolbar()
        loadFestivalProgress()
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener {
            loadData()
        }
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        setupToolbar()
        loadFestivalProgress()
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener {
            loadData()
        }
        // Of the three overloads, only this one reports app start to PushAgent.
        PushAgent.getInstance(this).onAppStart()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        setupToolbar()
        loadFestivalProgress()
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener {
            loadData()
        }
    }

    /**
     * Empty by default, so the retry button does nothing unless a subclass overrides this.
     */
    open fun loadData() {

    }

    // Shows the stored festival animation while it is in its date range, otherwise the default progress image
    private fun loadFestivalProgress() {
        // Missing or invalid stored JSON throws here and is swallowed, so festData stays null and
        // the default animation is used.
        var festData: JsonElement? = null
        try {
            festData = JsonParser().parse(PreferenceManager(this).getFestivalData())
        } catch (ignore: Exception) {
        }
        val now = Calendar.getInstance()
        // Nothing is loaded when the activity is finishing or the layout has no festival_progress
        // view.
        if (!isFinishing && findViewById<ImageView>(R.id.festival_progress) != null) {

            // Every check must pass, or the fallback runs: both dates non-empty, the current time
            // strictly after start_date and before end_date (each parsed with the yyyy-MM-dd
            // pattern), and file_path naming an existing regular file.
            if (festData != null && festData.isJsonObject && festData.getAsJsonObject().has("start_date")
                    && festData.getAsJsonObject().get("start_date").isJsonPrimitive
                    && festData.getAsJsonObject().get("start_date").asString.isNotEmpty()
                    && festData.getAsJsonObject().has("end_date")
                    && festData.getAsJsonObject().get("end_date").isJsonPrimitive
                    && festData.getAsJsonObject().get("end_date").asString.isNotEmpty()
                    && festData.getAsJsonObject().has("file_path")
                    && now.after(Utils.parseDate(festData.getAsJsonObject().get("start_date").asString, "yyyy-MM-dd"))
                    && now.before(Utils.parseDate(festData.getAsJsonObject().get("end_date").asString, "yyyy-MM-dd"))
                    && festData.getAsJsonObject().get("file_path").isJsonPrimitive
                    && festData.getAsJsonObject().get("file_path").asString.isNotEmpty()
                    && File(festData.getAsJsonObject().get("file_path").asString).isFile) {
                Glide.with(this).asGif().load(festData.getAsJsonObject().get("file_path").asString)
                        .into(findViewById<ImageView>(R.id.festival_progress))
            } else {
                Glide.with(this).asGif().load(R.drawable.normal_progress)
                        .into(findViewById<ImageView>(R.id.festival_progress))
            }
        }
    }

    /**
     * The built-in action bar title is turned off, so only the custom txt_title shows the
     * activity's title. The navigation icon is set to a back arrow that calls onBackPressed.
     */
    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            findViewById<TextView>(R.id.txt_title)?.text = title
            it.setNavigationIcon(R.drawable.ic_arrow_left_normal)
            it.setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * The navigation icon is cleared, and a shared no-op listener replaces the back handler set in
     * setupToolbar.
     */
    fun removeNav() {
        findViewById<Toolbar>(R.id.toolbar)?.let {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setHomeButtonEnabled(false)
            it.setNavigationIcon(null)
            it.setNavigationOnClickListener(NoOpClickListener.instance)
        }
    }

    /**
     * The resource is inflated as a vector drawable against the current theme.
     */
    fun changeNavigationIcon(@DrawableRes resId: Int) {
        findViewById<Toolbar>(R.id.toolbar)?.let {
            findViewById<Toolbar>(R.id.toolbar)?.navigationIcon = VectorDrawableCompat.create(this.resources, resId, this.theme)
        }
    }

    fun changeNavigationBackgroundColor(@ColorRes resId: Int) {
        findViewById<Toolbar>(R.id.toolbar)?.let {
            findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(ResourcesCompat.getColor(this.resources, resId, this.theme))
        }
    }

    /**
     * Passing false uses GONE, so the split line also stops taking layout space.
     */
    fun setNavigationSplitVisible(vi: Boolean) {
        findViewById<View>(R.id.toolbar_split)?.run {
            visibility = if (vi) View.VISIBLE else View.GONE
        }
    }

    /**
     * The color is resolved against the activity theme, so themed color resources pick the current
     * theme's value.
     */
    fun changeTitleTextColor(@ColorRes resId: Int) {
        findViewById<TextView>(R.id.txt_title)?.run {
            setTextColor(ResourcesCompat.getColor(this@BaseActivity.resources, resId, this@BaseActivity.theme))
        }
    }

    fun changeTitle(resId: Int) {
        findViewById<TextView>(R.id.txt_title)?.setText(resId)
    }

    fun changeTitle(res: String) {
        findViewById<TextView>(R.id.txt_title)?.text = res
    }


    /**
     * The analytics resume here pairs with the pause in onPause. Push initialization and
     * intent-service registration repeat on every resume, not just the first.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        PushManager.getInstance().initialize(this.application, HomeinnsPushService::class.java)
        PushManager.getInstance().registerPushIntentService(this.application, HomeinnsIntentService::class.java)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }


    /**
     * Each branch sets visibility directly, and a status matching none of the six base values
     * changes nothing. For progress and done, only hour_text and the two layouts are touched, so
     * tip_text, tip_icon and retry_btn keep their last state. Only the server-error branch uses
     * retry. For example, showStatus(STATUS_ERROR_SERVER, label = msg, retry = View.VISIBLE) shows
     * msg with the retry button, while the same call with STATUS_ERROR_NODATA hides the button.
     */
    fun showStatus(status: Int, @DrawableRes icon: Int = R.drawable.no_network_icon, label: String? = "",
                   retry: Int = View.GONE) {
        when (status) {
            STATUS_PROGRESS -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.VISIBLE
                }
            }
            STATUS_DONE -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.GONE
                }
            }
            // This is the only state that shows hour_text; like the no-data state, it uses the
            // caller's label and icon with retry hidden.
            STATUS_WAIT_HOTEL -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<Button>(R.id.retry_btn)?.run {
                    visibility = View.GONE
                }
                findViewById<TextView>(R.id.tip_text)?.run {
                    text = label
                }
                findViewById<ImageView>(R.id.tip_icon)?.run {
                    setImageResource(icon)
                }
            }
            // The icon and text are fixed here and the retry button is always shown, so any label
            // or icon passed in is ignored.
            STATUS_ERROR_NETWORK -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<Button>(R.id.retry_btn)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tip_text)?.run {
                    text = getString(R.string.label_api_no_response)
                }
                findViewById<ImageView>(R.id.tip_icon)?.run {
                    setImageResource(R.drawable.no_network_icon)
                }
            }
            STATUS_ERROR_SERVER -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<Button>(R.id.retry_btn)?.run {
                    visibility = retry
                }
                findViewById<TextView>(R.id.tip_text)?.run {
                    text = label
                }
                findViewById<ImageView>(R.id.tip_icon)?.run {
                    setImageResource(icon)
                }
            }
            STATUS_ERROR_NODATA -> {
                findViewById<TextView>(R.id.hour_text)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.progress_layout)?.run {
                    visibility = View.GONE
                }
                findViewById<ProgressLayout>(R.id.no_data_layout)?.run {
                    visibility = View.VISIBLE
                }
                findViewById<Button>(R.id.retry_btn)?.run {
                    visibility = View.GONE
                }
                findViewById<TextView>(R.id.tip_text)?.run {
                    text = label
                }
                findViewById<ImageView>(R.id.tip_icon)?.run {
                    setImageResource(icon)
                }
            }
        }
    }

    /**
     * Opens the system's details page for this app's package, for example so the user can grant a
     * permission there.
     */
    fun startAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    /**
     * The result is truncated, not rounded. For example, 10dp at density 2.75 gives 27.5, which
     * becomes 27px. The given context's metrics are used, not this activity's.
     */
    fun dp2px(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.resources.displayMetrics).toInt()
    }

    // Ignores the system font scale so text sizes stay fixed
    override fun getResources(): Resources {
        // When the font scale is already 1, the resources are returned unchanged.
        var res = super.getResources()
        val configuration = res.configuration
        val displayMetrics = res.displayMetrics
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f
            // A context built from the configuration with scale 1 supplies resources whose sp
            // values ignore the user's font size.
            val configurationContext = createConfigurationContext(configuration)
            res = configurationContext.resources
            // Setting scaledDensity to density makes 1sp equal 1dp. For example, with density 3
            // and a user fontScale of 1.3, 14sp renders as 42px instead of about 54.6px.
            displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale
        }
        return res
    }
}
