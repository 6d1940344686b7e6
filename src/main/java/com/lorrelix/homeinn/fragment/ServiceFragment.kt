/*
 * Builds a service menu from the service groups loaded for the current activity. Each group
 * becomes a title row plus rows of service tiles, laid out according to the group's display type,
 * and each tap opens either a web view or a dialog. onCreate must run first, since it creates the
 * inflater, the dialogs and the two tile heights that onViewCreated uses to inflate and size the
 * rows. Every tile carries its ServiceItem as the view tag, and one shared click listener reads
 * that tag back to choose what to open. A scan button, the login prompt and the pendingActivation
 * flag link to onResume, so activation opens once the user comes back logged in.
 */
package com.lorrelix.homeinn.fragment

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ServiceItem
import com.lorrelix.homeinn.activity.ActivationActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.data.CityLoader
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.ScoreDialog
import com.lorrelix.homeinn.dialog.TaxiDialog

/**
 * The two visibility hooks at the end forward to VdsAgent, and onResume and onPause mark page
 * start and end with MobclickAgent under pageName.
 */
@Instrumented
class ServiceFragment : Fragment() {
    /**
     * Created once in onCreate and reused for every tap whose service code selects it; it is
     * non-null by the time any tile can be clicked.
     */
    private var taxiDialog: TaxiDialog? = null
    private var scoreDialog: ScoreDialog? = null
    private var alertDialog: HomeInnAlertDialog? = null
    /**
     * Set when the user accepts the login prompt from the scan button. It is cleared by the
     * prompt's cancel button or after onResume starts activation, and it lives only as long as
     * this instance.
     */
    private var pendingActivation = false

    /**
     * Both heights are computed in onCreate from the screen width: halfItemParams sizes two-column
     * rows and fullItemParams sizes single large tiles.
     */
    private var halfItemParams: FrameLayout.LayoutParams? = null
    private var fullItemParams: FrameLayout.LayoutParams? = null

    /**
     * Kept from onCreate because onViewCreated inflates every row through this field, not through
     * the parameter of onCreateView; the !! uses there depend on onCreate having run.
     */
    private var inflater: LayoutInflater? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(activity)
        taxiDialog = TaxiDialog(activity)
        // The location is passed once, at creation, and nothing in this class sets it again.
        taxiDialog?.setLocation(UserPrefs.getCurrentLocation())
        scoreDialog = ScoreDialog(activity)
        alertDialog = HomeInnAlertDialog(activity)
            .setContent(R.string.label_unlogin_alert)
            .setSecondButton(R.string.label_yes, View.OnClickListener {
                // Remembering the choice lets onResume open activation if the login succeeds;
                // LoginActivity is started with back_type set to true.
                pendingActivation = true
                val intent = Intent(this.activity, LoginActivity::class.java)
                intent.putExtra("back_type", true)
                startActivity(intent)
            })
            .setFirstButton(R.string.label_cancel, View.OnClickListener { pendingActivation = false })

        val dm = DisplayMetrics()
        activity.window.windowManager.defaultDisplay.getMetrics(dm)
        // Adding 0.5 before truncating rounds the dp-to-pixel result to the nearest pixel, so 40dp
        // at density 3.0 gives 120.5 and then 120 px.
        val padding = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, dm) + 0.5f).toInt()
        val margin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, dm) + 0.5f).toInt()
        // Integer arithmetic runs left to right: halve the width left after padding, then multiply
        // and divide. For a 1080 px screen at density 3, (1080 - 120) / 2 = 480, 480 * 17 = 8160,
        // and 8160 / 28 = 291 px.
        var itemHeight = (dm.widthPixels - padding) / 2 * smallRatioNum / smallRatioDen
        halfItemParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight)
        // The full-width tile subtracts the margin and is not halved, so the same screen gives
        // (1080 - 90) * 24 / 58 = 23760 / 58 = 409 px.
        itemHeight = (dm.widthPixels - margin) * largeRatioNum / largeRatioDen
        fullItemParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_service, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Drops any children the layout declares in the container, so it ends up holding only the
        // rows built below.
        view.findViewById<LinearLayout>(R.id.service_container).removeAllViews()
        val itemList = CityLoader.getServiceGroups(activity)
        Log.d("service", "get service list size = ${itemList.size}")

        for (groupItem in itemList) {

            Log.d("service", "get group name  = ${groupItem.group_name}")
            // Services are fetched per group by its sequence value; an empty list skips both the
            // title and the rows for that group.
            val serviceList = CityLoader.getGroupServices(activity, groupItem.sequence)
            // A title appears only when the group name and display type are both non-empty and the
            // group has services. A group with a non-empty type outside L, S, A and M still gets
            // its title but no tiles.
            if (groupItem.group_name != null && groupItem.group_name != "" && serviceList.isNotEmpty()) {
                if (groupItem.dis_type != null && groupItem.dis_type != "") {
                    val titleView = inflater!!.inflate(R.layout.item_service_title, null)
                    titleView.findViewById<TextView>(R.id.service_title).text = groupItem.group_name
                    view.findViewById<LinearLayout>(R.id.service_container).addView(titleView)
                }
            }
            val len = serviceList.size
            if (groupItem.dis_type != null && len > 0) {
                // Each branch appends its rows followed by one split view; any other dis_type adds
                // neither.
                when (groupItem.dis_type) {
                    "L" -> {
                        // L puts one tile per row and loads only the icon; the name and
                        // description are not set.
                        for (i in 0..len - 1) {
                            val item = inflater!!.inflate(R.layout.item_service_large, null)
                            val leftItem = serviceList[i]
                            if (!activity.isFinishing) {
                                Glide.with(activity)
                                        .load(leftItem.icon)
                                        .into(item.findViewById<ImageView>(R.id.service_image))
                            }
                            // The tag carries the ServiceItem that serviceClickListener reads on
                            // tap.
                            item.findViewById<View>(R.id.service_layout).tag = leftItem
                            item.findViewById<View>(R.id.service_layout).setOnClickListener(serviceClickListener)
                            item.findViewById<View>(R.id.service_layout).layoutParams = fullItemParams
                            view.findViewById<LinearLayout>(R.id.service_container).addView(item)
                        }
                        val split = inflater!!.inflate(R.layout.item_service_split, null)
                        view.findViewById<LinearLayout>(R.id.service_container).addView(split)
                    }
                    "S" -> {
                        // This rounds len / 2 up, so 5 services give 3 rows and the third row has
                        // only a left tile.
                        val rowlen = if (len % 2 == 0) len / 2 else len / 2 + 1

                        for (i in 0..rowlen - 1) {
                            val item = inflater!!.inflate(R.layout.item_service_small, null)
                            // Row i holds services 2i and 2i + 1, so the list fills left then
                            // right, row by row.
                            val leftItem = serviceList[i * 2]
                            if (!activity.isFinishing) {
                                Glide.with(activity)
                                        .load(leftItem.icon)
                                        .into(item.findViewById<ImageView>(R.id.tab_left_image))
                            }
                            item.findViewById<TextView>(R.id.tab_left_text).text = leftItem.name
                            item.findViewById<TextView>(R.id.tab_left_desp_text).text = leftItem.desp
                            item.findViewById<View>(R.id.tab_left).tag = leftItem
                            item.findViewById<View>(R.id.tab_left).setOnClickListener(serviceClickListener)
                            item.findViewById<View>(R.id.service_layout).layoutParams = halfItemParams
                            // For an odd count the last right slot is set INVISIBLE, which keeps
                            // its space in the row; its tag and listener are cleared so tapping it
                            // does nothing.
                            if (i * 2 + 1 < serviceList.size) {
                                item.findViewById<View>(R.id.tab_right).visibility = View.VISIBLE
                                val rightItem = serviceList[i * 2 + 1]
                                if (!activity.isFinishing) {
                                    Glide.with(activity)
                                            .load(rightItem.icon)
                                            .into(item.findViewById<ImageView>(R.id.tab_right_image))
                                }
                                item.findViewById<TextView>(R.id.tab_right_text).text = rightItem.name
                                item.findViewById<TextView>(R.id.tab_right_desp_text).text = rightItem.desp
                                item.findViewById<View>(R.id.tab_right).tag = rightItem
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(serviceClickListener)
                            } else {
                                item.findViewById<View>(R.id.tab_right).visibility = View.INVISIBLE
                                item.findViewById<View>(R.id.tab_right).tag = null
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(null)
                            }
                            view.findViewById<LinearLayout>(R.id.service_container).addView(item)
                        }
                        val split = inflater!!.inflate(R.layout.item_service_split, null)
                        view.findViewById<LinearLayout>(R.id.service_container).addView(split)
                    }
                    "A" -> {
                        // A fills rows the same way as S but inflates a different layout and shows
                        // only icons, with no text.
                        val rowlen = if (len % 2 == 0) len / 2 else len / 2 + 1
                        for (i in 0..rowlen - 1) {
                            val item = inflater!!.inflate(R.layout.item_service_middle, null)
                            val leftItem = serviceList[i * 2]
                            if (!activity.isFinishing) {
                                Glide.with(activity)
                                        .load(leftItem.icon)
                                        .into(item.findViewById<ImageView>(R.id.tab_left_image))
                            }
                            item.findViewById<View>(R.id.tab_left).tag = leftItem
                            item.findViewById<View>(R.id.tab_left).setOnClickListener(serviceClickListener)
                            item.findViewById<View>(R.id.service_layout).layoutParams = halfItemParams
                            if (i * 2 + 1 < serviceList.size) {
                                item.findViewById<View>(R.id.tab_right).visibility = View.VISIBLE
                                val rightItem = serviceList[i * 2 + 1]
                                if (!activity.isFinishing) {
                                    Glide.with(activity)
                                            .load(rightItem.icon)
                                            .into(item.findViewById<ImageView>(R.id.tab_right_image))
                                }
                                item.findViewById<View>(R.id.tab_right).tag = rightItem
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(serviceClickListener)
                            } else {
                                item.findViewById<View>(R.id.tab_right).visibility = View.INVISIBLE
                                item.findViewById<View>(R.id.tab_right).tag = null
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(null)
                            }
                            view.findViewById<LinearLayout>(R.id.service_container).addView(item)
                        }
                        val split = inflater!!.inflate(R.layout.item_service_split, null)
                        view.findViewById<LinearLayout>(R.id.service_container).addView(split)
                    }
                    "M" -> {
                        // M shows the icon and the name but no description.
                        val rowlen = if (len % 2 == 0) len / 2 else len / 2 + 1
                        for (i in 0..rowlen - 1) {
                            val item = inflater!!.inflate(R.layout.item_service_normal, null)
                            val leftItem = serviceList[i * 2]
                            if (!activity.isFinishing) {
                                Glide.with(activity)
                                        .load(leftItem.icon)
                                        .into(item.findViewById<ImageView>(R.id.tab_left_image))
                            }
                            item.findViewById<TextView>(R.id.tab_left_text).text = leftItem.name
                            item.findViewById<View>(R.id.tab_left).tag = leftItem
                            item.findViewById<View>(R.id.tab_left).setOnClickListener(serviceClickListener)
                            item.findViewById<View>(R.id.service_layout).layoutParams = halfItemParams
                            if (i * 2 + 1 < serviceList.size) {
                                item.findViewById<View>(R.id.tab_right).visibility = View.VISIBLE
                                val rightItem = serviceList[i * 2 + 1]
                                if (!activity.isFinishing) {
                                    Glide.with(activity)
                                            .load(rightItem.icon)
                                            .into(item.findViewById<ImageView>(R.id.tab_right_image))
                                }
                                item.findViewById<TextView>(R.id.tab_right_text).text = rightItem.name
                                item.findViewById<View>(R.id.tab_right).tag = rightItem
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(serviceClickListener)
                            } else {
                                item.findViewById<View>(R.id.tab_right).visibility = View.INVISIBLE
                                item.findViewById<View>(R.id.tab_right).tag = null
                                item.findViewById<View>(R.id.tab_right).setOnClickListener(null)
                            }
                            view.findViewById<LinearLayout>(R.id.service_container).addView(item)
                        }
                        val split = inflater!!.inflate(R.layout.item_service_split, null)
                        view.findViewById<LinearLayout>(R.id.service_container).addView(split)
                    }
                }
            }
        }

        // Logs the tap as a service_option event. It then opens activation at once for a stored
        // user, or shows the login prompt, whose yes button sets pendingActivation.
        view.findViewById<ImageButton>(R.id.scan_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val map = HashMap<String, String>()
                map.put("event_id", "000")
                map.put("event_name", getString(R.string.title_QR_tag))
                MobclickAgent.onEvent(activity, "service_option", map)

                if (UserPrefs.getUser() != null) {
                    val intent = Intent(activity, ActivationActivity::class.java)
                    startActivity(intent)
                } else {
                    alertDialog!!.show()
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Pairs with onPageEnd in onPause under the same pageName.
        MobclickAgent.onPageStart(pageName)
        // This acts only after the prompt was accepted: if a user is now stored, activation opens
        // once and the flag is cleared. If login was abandoned, the flag stays true, so a later
        // resume with a stored user still opens activation.
        if (pendingActivation && UserPrefs.getUser() != null) {
            startActivity(Intent(activity, ActivationActivity::class.java))
            pendingActivation = false
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    /**
     * One listener shared by every tile. It is a property initialized at construction, so it
     * already exists when onViewCreated attaches it.
     */
    private val serviceClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // A null tag makes the tap do nothing, while v itself is assumed non-null.
            val serviceItem = v!!.tag as ServiceItem?
            if (serviceItem != null) {
                val map = HashMap<String, String>()
                map.put("event_id", serviceItem.code)
                map.put("event_name", serviceItem.name)
                MobclickAgent.onEvent(activity, "service_option", map)
                // A non-empty android_url takes priority and opens WebViewActivity with the
                // service name as its title; redirect_type oauth2 adds need_token. Otherwise only
                // redirect_type special with code S07, S18 or S23 shows a dialog, and every other
                // case only logs the event.
                if (serviceItem.android_url != null && serviceItem.android_url != "") {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("url_data", serviceItem.android_url)
                    intent.putExtra("web_title", serviceItem.name)
                    if (serviceItem.redirect_type != null) {
                        if (serviceItem.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                    }
                    startActivity(intent)
                } else {
                    if (serviceItem.redirect_type != null) {
                        if (serviceItem.redirect_type == "special") {
                            if (!serviceItem.code.isNullOrEmpty()) {
                                when (serviceItem.code) {
                                    "S07" -> {
                                        taxiDialog!!.show()
                                    }
                                    "S18" -> {
                                        // S18 and S23 both show the same scoreDialog.
                                        scoreDialog!!.show()
                                    }
                                    "S23" -> {
                                        scoreDialog!!.show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Framework state is updated first, then the change is forwarded to VdsAgent.
        super.setUserVisibleHint(isVisibleToUser)
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        VdsAgent.onFragmentHiddenChanged(this, hidden)
    }

    companion object {
        private val pageName = "ServiceFragment"
        /**
         * Numerator and denominator pairs used with integer math in onCreate; the worked numbers
         * there show how they become pixel heights.
         */
        private val smallRatioNum = 17
        private val smallRatioDen = 28
        private val largeRatioNum = 24
        private val largeRatioDen = 58

    }
}
