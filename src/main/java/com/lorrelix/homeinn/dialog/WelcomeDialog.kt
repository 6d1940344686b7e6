/*
 * Builds a welcome pop-up whose content area shows either one remote image or an auto-playing
 * carousel of remote images. The constructor inflates the layout and sizes the content box from
 * screen metrics. The caller then picks one of the chainable setters, which returns the dialog,
 * switches which view is visible and wires clicks that open a web page or an event detail screen.
 * Only the carousel setters assign the banner view, so dismiss stops auto-play only after one of
 * them has run. Codes of BusService banners paged into view collect in a set that is logged on
 * dismiss.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.view.BannerView
import kotlin.math.roundToInt

class WelcomeDialog(context: Context, theme: Int = R.style.AppDialog_Trans, private val itemClick: (BusService) -> Unit = {}) : HomeInnViewDialog(context, theme) {
    // Set only by the setBanners overloads and null otherwise, so the ?. calls in dismiss then do
    // nothing.
    private var shower: BannerView? = null
    // Filled in init from the activity's default display and used to convert dp sizes for the
    // carousel indicator.
    private val displayMetrics=DisplayMetrics()
    // Codes of BusService banners that have been on screen; a code paged to more than once is
    // stored once.
    private var showedCode = HashSet<String>()
    private val view = inflater.inflate(R.layout.dialog_welcome, null, false)

    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        setContentViews(view)
        // The content box is 70% of the width, 1.2321 times as tall as it is wide, with a bottom
        // margin of 3/67 of the height. On a 1080x1920 screen that gives 756 px wide, 931 px tall
        // (931.47 rounded) and an 85 px margin (85.97 truncated by toInt).
        val w: Float = metrics.widthPixels * 14 / 20F
        val h: Float = metrics.heightPixels * 3 / 67F
        val params = LinearLayout.LayoutParams(w.toInt(), (1.2321f * w).roundToInt())
        params.setMargins(0, 0, 0, h.toInt())
        view.findViewById<View>(R.id.welcome_content_layout).layoutParams = params
        // The close button logs main_welcome before dismissing; banner clicks dismiss without this
        // event.
        view.findViewById<View>(R.id.welcome_dismiss_btn).setOnClickListener {
            Analytics.logEvent("main_welcome")
            dismiss()
        }
    }

    fun setLocationWelcome(image: String?): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.VISIBLE
        // -1 is MATCH_PARENT for both dimensions, so the image fills its frame.
        val params = FrameLayout.LayoutParams(-1, -1)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        view.findViewById<View>(R.id.welcome_content_img).visibility = View.VISIBLE
        view.findViewById<BannerView>(R.id.welcome_banners).visibility = View.GONE
        val ac = mContext
        // Skips the image load when the hosting activity is finishing.
        if (ac != null && !(ac as Activity).isFinishing){
            // Placeholder and error share the same drawable, colour and values; the 0 dp
            // conversion always yields 0 px.
            Glide.with(ac).load(image ?: "")
                .placeholder(PlaceholderDrawable(
                    ResourcesCompat.getDrawable(context.resources, R.drawable.default_app_icon, context.theme),
                    Color.parseColor("#cdcdcd"),
                    context.resources.displayMetrics.let {
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F, it)
                    },0.6f))
                .error(PlaceholderDrawable(
                    ResourcesCompat.getDrawable(context.resources, R.drawable.default_app_icon, context.theme),
                    Color.parseColor("#cdcdcd"),
                    context.resources.displayMetrics.let {
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F, it)
                    },0.6f)).into(view.findViewById<View>(R.id.welcome_content_img) as ImageView)
    }
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.GONE
        return this
    }

    fun setBanners(banners: Array<BusService>, type:String="首页"): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.GONE
        val params = FrameLayout.LayoutParams(-1, -1)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        view.findViewById<View>(R.id.welcome_content_img).visibility = View.GONE
        shower = view.findViewById(R.id.welcome_banners)
        shower?.visibility = View.VISIBLE

        // An empty array still gets one entry so the carousel has a page to show. Null image URLs
        // still take a slot, so page indices stay equal to banner indices.
        val images = ArrayList<String>()
        if (banners.isNotEmpty()) {
            banners.forEach {
                images.add(it.image ?: "")
            }
        } else {
            images.add("")
        }
        // The indicator gets 15 dp in three of its four margin slots and 0 in the second. All dp
        // values are converted through displayMetrics.
        shower?.setIndicatorMargins(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt(), 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt())
        shower?.setIndicatorGravity(8193)
        shower?.setIndicatorStyle(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, displayMetrics).toInt(), 0)
        shower?.setShowIndicator(true)
        shower?.setImageUrls(images)
        shower?.startAutoPlay()
        // Records the first page's code directly, alongside the codes the page listener adds
        // later.
        if (banners.isNotEmpty()) {
            showedCode.add(banners[0].code)
        }
        // remember the code of every banner page that gets shown
        shower?.setPageListener {
            // This guard matters for empty input: the carousel then has one page but banners has
            // none, so banners[it] would be out of range.
            if (banners.isNotEmpty()) {
                showedCode.add(banners[it].code)
            }

        }
        // Logs the clicked banner's code with the type label (default 首页), opens its android_url
        // in WebViewActivity and closes the dialog.
        shower?.setItemClick {
            Analytics.logEvent("Dialogbox", mapOf("event_id" to banners[it].code,"type" to type))
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url_data", banners[it].android_url)
            context.startActivity(intent)
            dismiss()
        }
        return this
    }

    // Stops carousel auto-play once the window is dismissed and logs every collected code. This
    // runs for both the close button and banner clicks, since both call dismiss.
    override fun dismiss() {
        super.dismiss()
        shower?.stopAutoPlay()
        Log.d("upsilon","show code dismiss > ${showedCode.joinToString()}")
    }

    fun setActivityWelcome(loc: BusService?): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.GONE
        val params = FrameLayout.LayoutParams(-1, -1)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        val ac = mContext
        if (ac !=null && !(ac as Activity).isFinishing){
            Glide.with(ac).load(loc?.image ?: "")
                .placeholder(PlaceholderDrawable(
                    ResourcesCompat.getDrawable(context.resources, R.drawable.default_app_icon, context.theme),
                    Color.parseColor("#cdcdcd"),
                    context.resources.displayMetrics.let {
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,it)
                    },0.6f))
                .error(PlaceholderDrawable(
                    ResourcesCompat.getDrawable(context.resources,R.drawable.default_app_icon,context.theme),
                    Color.parseColor("#cdcdcd"),
                    context.resources.displayMetrics.let {
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0F,it)
                    },0.6f)).into(view.findViewById<View>(R.id.welcome_content_img) as ImageView)
        }
        // The hidden button's tag carries the event code, which the click handler below reads
        // back.
        view.findViewById<View>(R.id.welcome_activity_detail_btn).tag = loc?.code ?: ""
        view.findViewById<View>(R.id.welcome_content_layout).setOnClickListener {
            // Without a URL, opens the event detail screen keyed by the stored code; with neither
            // a URL nor a code the click does nothing. Unlike the carousel clicks, this path
            // leaves the dialog open.
            if (loc?.android_url.isNullOrEmpty()) {
                val code = view.findViewById<View>(R.id.welcome_activity_detail_btn).tag as String?
                if (!code.isNullOrEmpty()) {
                    val intent = Intent(mContext, ActDetailActivity::class.java)
                    intent.putExtra("event_code", code)
                    mContext.startActivity(intent)
                }
            } else {
                val intent = Intent(mContext, WebViewActivity::class.java)
                intent.putExtra("url_data", loc?.android_url)
                mContext.startActivity(intent)
            }
        }
        return this
    }

    // Uses the same carousel setup as the BusService overload, but logs the entry name for
    // analytics and records no shown codes.
    fun setBanners(banners: Array<OrderInfo.BannerEntry>, type:String=""): WelcomeDialog {
        view.findViewById<View>(R.id.welcome_activity_detail_btn).visibility = View.GONE
        val params = FrameLayout.LayoutParams(-1, -1)
        view.findViewById<View>(R.id.welcome_content_img).layoutParams = params
        view.findViewById<View>(R.id.welcome_content_img).visibility = View.GONE
        shower = view.findViewById(R.id.welcome_banners)
        shower?.visibility = View.VISIBLE
        shower?.visibility = View.VISIBLE
        val images = ArrayList<String>()
        if (banners.isNotEmpty()) {
            banners.forEach {
                // The image is added as-is, with no null fallback.
                images.add(it.image)
            }
        } else {
            images.add("")
        }
        shower?.setIndicatorMargins(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt(), 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics).toInt())
        shower?.setIndicatorGravity(8193)
        shower?.setIndicatorStyle(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, displayMetrics).toInt(), 0)
        shower?.setShowIndicator(true)
        shower?.setImageUrls(images)
        shower?.startAutoPlay()

        shower?.setItemClick {
            Analytics.logEvent("Dialogbox", mapOf("event_name" to banners[it].name,"type" to type))
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url_data", banners[it].android_url)
            context.startActivity(intent)
            dismiss()
        }
        return this
    }
}
