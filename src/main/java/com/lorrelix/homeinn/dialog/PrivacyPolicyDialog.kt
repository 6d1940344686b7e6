/*
 * Builds a privacy-notice dialog whose body text contains two clickable spans, one that opens the
 * phone dialer and one that opens the full policy in a WebViewActivity. All setup happens in init,
 * in this order: inflate the layout, read the display metrics, hand the view to the base dialog,
 * then fill in the texts and wire the buttons. The agree and decline choices are passed back to
 * the caller through the two lambdas.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import kotlin.math.roundToInt

/**
 * updateNote goes straight into the title TextView. Neither button listener below dismisses the
 * dialog, so closing it on agree or decline is up to the caller's lambdas.
 */
class PrivacyPolicyDialog(context: Context,
                          themeResId: Int = R.style.AppDialog_Trans,
                          private val updateNote: String? = "",
                          private val agreeClick: () -> Unit = {},
                          private val noClick: () -> Unit = {}
                          ) : HomeInnViewDialog(context, themeResId) {
    private var view: View
    private var displayMetrics: DisplayMetrics

    init {
        view = inflater.inflate(R.layout.dialog_privacy_policy, null, false)
        displayMetrics = DisplayMetrics()
        // The cast requires the passed Context to be an Activity; any other Context throws
        // ClassCastException here, during construction.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        setContentViews(view)
        // Sizes are computed here but not applied to the layout
        val conLayWidth = metrics.widthPixels * 14 / 20f
        val screenHeight = metrics.heightPixels
        val conLayHeight = (conLayWidth * 1.2321f).roundToInt()
        val tvTitle = view.findViewById<TextView>(R.id.txt_privacy_message_update)
        tvTitle.text = updateNote
        // Both span ranges below are found by searching this literal, so any edit to the wording
        // must keep those substrings present and unchanged.
        var spannableString = SpannableStringBuilder("您可以对上述信息进行访问、更正或者联系我们的客服400123456进行咨询及注销账户。\n关于您个人信息相关问题请详见《悦途酒店隐私政策》全文，请您认真阅读并充分理解，悦途酒店将会不断完善技术和安全管理，保护您的个人信息。")
        // The range runs from the number's index to index + 9 because the number literal is nine
        // characters long; changing the number means changing that 9 as well.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:400123456"))
                context.startActivity(intent)
            }

            // super applies the default link styling first; the overrides then recolour the link
            // and drop its underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ResourcesCompat.getColor(context.resources, R.color.v8_secondary_red, context.theme)
                ds.isUnderlineText = false
            }

        }, spannableString.indexOf("400123456"),
                spannableString.indexOf("400123456") + 9,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The policy title is ten characters including both brackets, so its span ends at index +
        // 10. The same title string is passed to the web page as its title extra.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                context.apply {
                    startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("url_data", "https://app.example/api/v4/static_pages/privacy_policy")
                    .putExtra("web_title", "《悦途酒店隐私政策》")
                    .putExtra("show_more", false))
                }
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ResourcesCompat.getColor(context.resources, R.color.v8_secondary_red, context.theme)
                ds.isUnderlineText = false
            }

        }, spannableString.indexOf("《悦途酒店隐私政策》"),
                spannableString.indexOf("《悦途酒店隐私政策》") + 10,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        view.findViewById<TextView>(R.id.txt_privacy_message).text = spannableString
        // Without LinkMovementMethod the TextView ignores taps on the ClickableSpans and neither
        // onClick would fire.
        view.findViewById<TextView>(R.id.txt_privacy_message).movementMethod = LinkMovementMethod.getInstance()

       view.findViewById<TextView>(R.id.agree).setOnClickListener {
           agreeClick()
       }

        view.findViewById<TextView>(R.id.noAgree).setOnClickListener {
            noClick()
        }

    }

}
