/*
 * Shows a first-launch consent screen that colours the app name in the welcome title and turns the
 * two document titles in the policy text into links that open WebViewActivity. It reports the
 * user's choice to the launching activity. Agreeing finishes with RESULT_OK. Declining opens an
 * AgainDialog whose close action finishes with RESULT_CANCELED and whose other action only
 * dismisses it. The dialog is kept in a field so onPause can dismiss it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.dialog.AgainDialog

class FirstActivity : Activity() {

    private val tag = "FirstActivity"
    private val policyText = "为满足酒店预订、查询等基本服务的信息要求，在您使用本软件过程中，我们将收集和使用必要信息，我们承诺会全力保障您的信息安全。\n依据相关法律法规，使用前需要您阅读并同意《星河酒店会员注册服务条款》、《星河酒店隐私政策》。"
    private val welcomeText = "欢迎使用    星河酒店"
    private var dialog: AgainDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first)
        val span = SpannableStringBuilder(welcomeText)
        // welcomeText starts with four characters and four spaces, so the name begins at index 8.
        // The span covers 8 until 12, which are the four characters of the name.
        span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_main_red, theme)),welcomeText.indexOf("星河酒店"),welcomeText.indexOf("星河酒店") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.txt_first_title).text = span
        val spanPolicy = SpannableStringBuilder(policyText)
        // indexOf gives the start of the terms title, and 14 is its length including both
        // book-title marks. If either string is edited so the title is no longer found, indexOf
        // returns -1 and setSpan rejects the range.
        spanPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                val intent = Intent(this@FirstActivity, WebViewActivity::class.java)
                // The page address is the API base URL plus a fixed path. It is passed to
                // WebViewActivity under url_data, together with a title and show_more set to
                // false.
                intent.putExtra("url_data",  ApiFactory.baseUrl() + "api/v4/static_pages/sign_up")
                intent.putExtra("web_title","《星河酒店会员注册服务条款》")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }

            // Recolours the link text and removes the underline that ClickableSpan draws by
            // default.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    color = ResourcesCompat.getColor(resources, R.color.v8_secondary_red, theme)
                    isUnderlineText = false
                }
            }
        }, spanPolicy.indexOf("《星河酒店会员注册服务条款》"), spanPolicy.indexOf("《星河酒店会员注册服务条款》") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Works the same way as the first link, with 10 as the length of the privacy-policy title
        // including its marks.
        spanPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                val intent = Intent(this@FirstActivity, WebViewActivity::class.java)
                intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/privacy_policy")
                intent.putExtra("web_title","《星河酒店隐私政策》")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    color = ResourcesCompat.getColor(resources, R.color.v8_secondary_red, theme)
                    isUnderlineText = false
                }
            }
        }, spanPolicy.indexOf("《星河酒店隐私政策》"), spanPolicy.indexOf("《星河酒店隐私政策》") + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.first_privacy_policy_message).text = spanPolicy
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpans and
        // neither link opens.
        findViewById<TextView>(R.id.first_privacy_policy_message).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.agree).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onAgree()
            }
        })
        findViewById<TextView>(R.id.no_agree).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showExitDialog()
            }
        })
    }

    private fun onAgree() {
        // Tells the activity that started this screen that the user agreed.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showExitDialog() {
        // the dialog's second constructor parameter keeps its default value
        dialog = AgainDialog(this, closeClick = {
            dialog?.dismiss()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }, thinkingClick = {
            dialog?.dismiss()
        })
        dialog?.show()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with MobclickAgent.onPause in onPause, so the analytics session covers the time
        // this screen is in front.
        MobclickAgent.onResume(this)

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // A dialog that is showing is dismissed when the screen pauses. After returning, the user
        // has to tap the decline button again to see it.
        if (dialog != null) {
            if (dialog!!.isShowing) dialog!!.dismiss()
        }
    }

}
