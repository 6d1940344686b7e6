/*
 * Shows the gift card screen: two card images sized from the display width, a choice between two
 * card types, links to the order, receive and FAQ pages, and the gift card balance read from
 * DataManager. The giftType field is the only state shared between giftClick and the buy button
 * listener. It starts as e_gift, and onCreate marks the matching TextView selected so the view and
 * the field agree. The buy button routes on giftType to either a native order screen or a
 * WebViewActivity. Each navigation logs an Analytics event first, and a tips dialog is shown each
 * time onCreate runs.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.GiftTipsDialog

class GiftCardActivity : BaseActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var tipsDialog: GiftTipsDialog
    /**
     * Holds which card type the buy button acts on. Only "e_gift" opens the native order screen;
     * any other value falls through to the web purchase page.
     */
    private var giftType = "e_gift"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_card)
        dataManager = DataManager(this)
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        // half of the screen width minus 50dp, scaled to the card image's 510:345 ratio
        val imgWidth: Int = ((dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, dm)) / 2 * 345 / 510).toInt()
        // The computed value is used as the height, and the width matches the parent. For a 1080
        // px wide screen at density 3, 50dp is 150 px, so (1080 - 150) / 2 * 345 / 510 = 314.56,
        // which truncates to 314 px. Both images share this one LayoutParams instance.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgWidth)
        findViewById<ImageView>(R.id.gift_card_1).layoutParams = layoutParams
        findViewById<ImageView>(R.id.gift_card_2).layoutParams = layoutParams

        tipsDialog = GiftTipsDialog(this, layout = R.layout.view_gift_tips)
        findViewById<Button>(R.id.buy_gift_card_btn).setOnClickListener {
            if (giftType == "e_gift") {

                Analytics.logEvent("asset_wallet_gift_buy", mapOf("gift_name" to "电子卡"))

                startActivity(Intent(this@GiftCardActivity,GiftOrderSubmitActivity::class.java))
            } else {
                // auth_code is left here as the literal %1$s format placeholder rather than filled
                // in, and need_token is set to true on the same intent.
                val url = ApiFactory.baseUrl() + "static/redirect/gift_card_buy?auth_code=%1\$s"
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url_data", url)
                intent.putExtra("need_token", true)
                intent.putExtra("web_title", getString(R.string.label_good))

                Analytics.logEvent("asset_wallet_gift_buy", mapOf("gift_name" to "实体卡"))

                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.gift_card_order).setOnClickListener {

            Analytics.logEvent("asset_wallet_gift_order")

            startActivity(Intent(this, GiftCardOrderListActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.layout_gift_receive).setOnClickListener {
            Analytics.logEvent("asset_wallet_gift_use")
            startActivity(Intent(this, GiftCardReceiveActivity::class.java))
        }
        // Each of the three tip rows opens the same static gift_answer page in WebViewActivity,
        // each at a different fragment anchor. Each is titled and logged with its own question
        // string, and each sets show_more to false.
        findViewById<LinearLayout>(R.id.layout_tips_1).setOnClickListener {
            val properties = mutableMapOf<String, String>()
            properties.put("type", "p1")
            Analytics.logEvent("asset_wallet_gift_question", mapOf("question_name" to getString(R.string.text_gift_problem_1)))
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.text_gift_problem_1))
            intent.putExtra("url_data", ApiFactory.baseUrl() + "/api/v4/static_pages/gift_answer#invoice")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.layout_tips_2).setOnClickListener {
            val properties = mutableMapOf<String, String>()
            properties.put("type", "p2")
            Analytics.logEvent("asset_wallet_gift_question", mapOf("question_name" to getString(R.string.text_gift_problem_2)))
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.text_gift_problem_2))
            intent.putExtra("url_data", ApiFactory.baseUrl() + "/api/v4/static_pages/gift_answer#transfer")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.layout_tips_3).setOnClickListener {
            val properties = mutableMapOf<String, String>()
            properties.put("type", "p3")
            Analytics.logEvent("asset_wallet_gift_question", mapOf("question_name" to getString(R.string.text_gift_problem_3)))
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.text_gift_problem_3))
            intent.putExtra("url_data", ApiFactory.baseUrl() + "/api/v4/static_pages/gift_answer#refund")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }

        // setCompoundDrawables draws with the bounds already on the drawable, so each drawable is
        // given a 24dp square before it is attached. A separate instance is loaded for each
        // TextView.
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        drawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, dm).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, dm).toInt())
        val drawable1 = ResourcesCompat.getDrawable(resources, R.drawable.normal_checker, theme)
        drawable1?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, dm).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, dm).toInt())
        findViewById<TextView>(R.id.e_gift_card_btn).setCompoundDrawables(drawable, null, null, null)
        findViewById<TextView>(R.id.gift_card_btn).setCompoundDrawables(drawable1, null, null, null)

        // Marks the electronic option as selected to match the initial giftType. Afterwards,
        // giftClick keeps the two TextViews' selected flags opposite.
        findViewById<TextView>(R.id.e_gift_card_btn).isSelected = true

        tipsDialog.setOneButton(R.string.label_know, null)
        // Shown on every run of onCreate, with a single button and no click listener passed.
        tipsDialog.show()

        val accountInfo = dataManager.getAccountInfo()
        // A missing account and an empty gift_card_num both display 0 with the unit suffix.
        // Otherwise the stored string is shown as is, with the suffix appended.
        findViewById<TextView>(R.id.txt_gift_card_total).text = if (accountInfo == null || accountInfo.gift_card_num.isEmpty()) "0元" else accountInfo.gift_card_num + "元"


    }

    /**
     * Sets giftType and the selected flags from the clicked view's id. layout_e_gift selects the
     * electronic card, gift_card_btn selects the other type, and any other id changes nothing.
     */
    fun giftClick(view: View) {
        when (view.id) {
            R.id.layout_e_gift -> {
                giftType = "e_gift"
                findViewById<TextView>(R.id.e_gift_card_btn).isSelected = true
                findViewById<TextView>(R.id.gift_card_btn).isSelected = false
            }
            R.id.gift_card_btn -> {
                giftType = "gift"
                findViewById<TextView>(R.id.gift_card_btn).isSelected = true
                findViewById<TextView>(R.id.e_gift_card_btn).isSelected = false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_gift_card, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws if null is passed. Only gift_his is handled here, and every other item
        // returns the superclass result.
        return when (item!!.itemId) {
            R.id.gift_his -> {
                Analytics.logEvent("asset_wallet_gift_record")
                startActivity(Intent(this, GiftRecordActivity::class.java))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
