/*
 * Base screen that wires each subclass's layout into a shared toolbar, a looping progress
 * animation and a retry button as soon as content is set. Every setContentView overload inflates
 * first, then runs setupToolbar and showProgressAnimation and binds retry_btn to loadData; if a
 * layout lacks one of those views, its null check skips that step. Subclasses then drive a single
 * status area with showStatus, which toggles hour_text, progress_layout and no_data_layout. The
 * change helpers adjust the toolbar, and every helper looks up its views by id on each call.
 */
package com.lorrelix.homeinn.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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

import com.umeng.message.PushAgent
import com.lorrelix.homeinn.base.util.FestivalUtils
import com.lorrelix.homeinn.base.view.GifMovieView
import com.lorrelix.homeinn.view.ProgressLayout

/**
 * 基本的页面Activity
 *
 */
open class BaseActivity : AppCompatActivity() {

    private val TAG = "BaseActivity"

    /**
     * Toolbar and progress lookups must follow super.setContentView, since findViewById only sees
     * views after the layout is attached.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setupToolbar()
        showProgressAnimation()
        // Taps on the retry button call the overridable loadData, which is empty here.
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener { loadData() }
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        setupToolbar()
        showProgressAnimation()
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener { loadData() }
        // Only this overload calls PushAgent onAppStart; the layout-id and params overloads do
        // not.
        PushAgent.getInstance(this).onAppStart()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        setupToolbar()
        showProgressAnimation()
        findViewById<Button>(R.id.retry_btn)?.setOnClickListener { loadData() }
    }

    /**
     * Loops the GIF through setOneShot(false) and picks the festival or normal animation from
     * FestivalUtils.isFestival at the moment content is set; layouts without festival_progress are
     * skipped.
     */
    private fun showProgressAnimation() {
        val festivalProgress = findViewById<GifMovieView>(R.id.festival_progress)
        festivalProgress?.let {
            festivalProgress.visibility = View.VISIBLE
            festivalProgress.setOneShot(false)
            if (FestivalUtils.isFestival()) {
                festivalProgress.setMovieResource(R.drawable.festival_progress)
            } else {
                festivalProgress.setMovieResource(R.drawable.normal_progress)
            }
        }
    }


    private fun setupToolbar() {
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            // The built-in action bar title is hidden so the activity title shows only in the
            // custom txt_title view.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            findViewById<TextView>(R.id.txt_title)?.text = title
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_left_normal)
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        }
    }

    /**
     * Clears the up/home affordances and the navigation icon, and swaps in an empty listener so
     * taps no longer trigger onBackPressed.
     */
    fun removeNav() {
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setHomeButtonEnabled(false)
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { }
        }
    }

    fun changeNavigationIcon(resId: Int) {
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            // resId is parsed as a vector drawable resource with the current theme.
            findViewById<Toolbar>(R.id.toolbar).navigationIcon = VectorDrawableCompat.create(resources, resId, theme)
        }
    }

    fun changeNavigationBackgroundColor(resId: Int) {
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ResourcesCompat.getColor(resources, resId, theme))
        }
    }

    fun setNavigationSplitVisible(vi: Boolean) {
        findViewById<View>(R.id.toolbar_split)?.let {
            // GONE rather than INVISIBLE, so a hidden divider takes no layout space.
            findViewById<View>(R.id.toolbar_split).visibility = if (vi) View.VISIBLE else View.GONE
        }
    }

    fun changeTitleTextColor(resId: Int) {
        findViewById<TextView>(R.id.txt_title)?.let {
            findViewById<TextView>(R.id.txt_title).setTextColor(ResourcesCompat.getColor(resources, resId, theme))
        }
    }

    fun changeTitle(resId: Int) {
        findViewById<TextView>(R.id.txt_title)?.let {
            findViewById<TextView>(R.id.txt_title).setText(resId)
        }
    }

    fun changeTitle(res: String) {
        findViewById<TextView>(R.id.txt_title)?.let {
            findViewById<TextView>(R.id.txt_title).text = res
        }
    }

    /**
     * 加载数据，点击重试按钮时调用
     */
    open fun loadData() {}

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
        // Each branch sets only the views it names; STATE_CONTENT and STATE_LOADING leave
        // retry_btn, tip_text and tip_icon as they were, and a status matching no constant changes
        // nothing. For example, showStatus(STATE_ERROR, message = "x") shows no_data_layout with
        // the text x, the default no_network_icon and a hidden retry button.
        if (status == STATE_CONTENT) {
            findViewById<TextView>(R.id.hour_text)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
        } else if (status == STATE_LOADING) {
            findViewById<TextView>(R.id.hour_text)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.VISIBLE
        } else if (status == STATE_NO_RESPONSE) {
            findViewById<TextView>(R.id.hour_text)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            // No-response always offers retry and ignores icon, message and retryVisibility, using
            // fixed resources instead.
            findViewById<Button>(R.id.retry_btn)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tip_text)?.text = getString(R.string.label_api_no_response)
            findViewById<ImageView>(R.id.tip_icon)?.setImageResource(R.drawable.no_network_icon)
        } else if (status == STATE_ERROR) {
            findViewById<TextView>(R.id.hour_text)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.retry_btn)?.visibility = retryVisibility
            findViewById<TextView>(R.id.tip_text)?.text = message
            findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
        } else if (status == STATE_EMPTY) {
            findViewById<TextView>(R.id.hour_text)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.retry_btn)?.visibility = View.GONE
            findViewById<TextView>(R.id.tip_text)?.text = message
            findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
        } else if (status == STATE_HOUR) {
            // Only STATE_HOUR makes hour_text visible, shown alongside no_data_layout.
            findViewById<TextView>(R.id.hour_text)?.visibility = View.VISIBLE
            findViewById<ProgressLayout>(R.id.progress_layout)?.visibility = View.GONE
            findViewById<ProgressLayout>(R.id.no_data_layout)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.retry_btn)?.visibility = View.GONE
            findViewById<TextView>(R.id.tip_text)?.text = message
            findViewById<ImageView>(R.id.tip_icon)?.setImageResource(icon)
        }
    }

    fun startAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: scheme URI points the system settings screen at this app's own details
        // page.
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }


    /**
     * dp转px
     *
     * @param context 上下文
     * @param dp      dp值
     * @return 返回对应的px值
     */
    fun dp2px(context: Context, dp: Float): Int {
        // applyDimension scales dp by the display density and toInt truncates; at density 1.5, 3dp
        // gives 4.5 and the method returns 4.
        val pxValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
        return pxValue.toInt()
    }

    companion object {

        /**
         * showStatus matches these by equality, so any other int leaves the status views
         * untouched.
         */
        val STATE_CONTENT  = 0x00100085
        val STATE_LOADING  = 0x00100086
        val STATE_NO_RESPONSE  = 0x00100087
        val STATE_ERROR  = 0x00100088
        val STATE_EMPTY  = 0x00100089
        val STATE_HOUR  = 0x10001111

        val REQUEST_CODE_1 = 689
        val REQUEST_CODE_2 = 691
        val REQUEST_CODE_3 = 692
        val REQUEST_CODE_4 = 693
        val REQUEST_CODE_5 = 694
    }
}
