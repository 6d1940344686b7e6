/*
 * Builds a bottom authorization dialog whose cancel button just dismisses. Its confirm button
 * reports the checkbox state to `done` and then dismisses. All views are bound in `init`, and
 * callers configure the dialog afterwards through the setters. `setTitle` and `setName` fill
 * labels. `setType` chooses which of three layouts is visible. `setObtainMsg` fills a bulleted
 * list of terms. `setPolicyText` builds a line of clickable policy names, each of which opens
 * `WebViewActivity` with that policy's URL.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.PolicyInfo

/**
 * `done` receives whether the checkbox was ticked at the moment of confirming. Cancelling never
 * calls it.
 */
class WeChatAppletDialog(context: Context?, theme: Int = R.style.AppDialog_tans_Bottom, done:(Boolean) -> Unit) : HomeInnViewDialog(context, theme) {

    /**
     * These lateinit views are all assigned in `init`, so the setters can be called at any time
     * after construction.
     */
    private lateinit var tv_title: TextView
    private lateinit var tv_name1: TextView
    private lateinit var tv_confrim: TextView
    private lateinit var layout_type1: LinearLayout
    private lateinit var layout_type2: LinearLayout
    private lateinit var layout_type3: LinearLayout
    private lateinit var tv_name2: TextView
    private lateinit var tv_name3: TextView
    private lateinit var tv_obtain_msg: TextView
    private lateinit var checkBox: CheckBox
    private lateinit var tv_tip: TextView

    init{
        setBottomStyle()
        val contentView = inflater.inflate(R.layout.dialog_wx_applet,null, false)
        setContentViews(contentView)
        // When the passed context is null, the window background is left unchanged.
        context?.apply {
            window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.layout_member_price_bg))
        }
        tv_title = contentView.findViewById(R.id.tv_title)
        tv_name1 = contentView.findViewById(R.id.tv_name1)
        // Kept local because it only needs a click listener.
        val tv_cancel = contentView.findViewById<TextView>(R.id.tv_cancel)
        tv_confrim = contentView.findViewById(R.id.tv_confrim)
        layout_type1 = contentView.findViewById(R.id.layout_type1)
        layout_type2 = contentView.findViewById(R.id.layout_type2)
        layout_type3 = contentView.findViewById(R.id.layout_type3)
        tv_name2 = contentView.findViewById(R.id.tv_name2)
        tv_name3 = contentView.findViewById(R.id.tv_name3)
        tv_obtain_msg = contentView.findViewById(R.id.tv_obtain_msg)
        checkBox = contentView.findViewById(R.id.checkBox)
        tv_tip = contentView.findViewById(R.id.tv_tip)

        tv_cancel.setOnClickListener {
            dismiss()
        }
        // The callback runs before `dismiss`, while the dialog is still showing.
        tv_confrim.setOnClickListener {
            done.invoke(checkBox.isChecked)
            dismiss()
        }
    }

    fun setPolicyText(policies:List<PolicyInfo>){
        // The text starts with a fixed prefix, followed by the policy names separated by commas.
        val sb = SpannableStringBuilder()
        sb.append("授权即视为同意 ")
        policies.forEachIndexed { index, policy ->
            sb.append(policy.policy_name)
            // Each span is computed right after its name is appended, so it ends at the current
            // length and starts that many characters earlier. The prefix is 8 characters, so a
            // 4-character first name spans 8–12. After the comma, a 5-character second name spans
            // 13–18.
            sb.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    // Opens the policy's `url` with its name as the page title and `show_more` set
                    // to false.
                    val intent = Intent(mContext, WebViewActivity::class.java)
                    intent.putExtra("url_data", policy.url)
                    intent.putExtra("web_title", policy.policy_name)
                    intent.putExtra("show_more", false)
                    mContext.startActivity(intent)
                }

                // Removes the default link underline and draws the name in `R.color.v8_main_red`.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.apply {
                        isUnderlineText = false
                        color = ResourcesCompat.getColor(mContext.resources, R.color.v8_main_red, context.theme)
                    }
                }
            }, sb.toString().length - policy.policy_name.length, sb.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Commas go only between names, never after the last one. An empty list leaves just
            // the prefix.
            if (index != policies.size - 1) {
                sb.append(",")
            }
        }

        tv_tip.text = sb
        // Without `LinkMovementMethod`, the `ClickableSpan`s would not receive taps.
        tv_tip.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Each term gets a "·" prefix and its own line, with no trailing newline. An empty list clears
     * the text.
     */
    fun setObtainMsg(terms:List<String>){
        val sb = SpannableStringBuilder()
        terms.forEachIndexed { index, s ->
            sb.append("·").append(s)
            if (index != terms.size - 1) {
                sb.append("\n")
            }
        }
        tv_obtain_msg.text = sb
        tv_obtain_msg.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 按类型显示对应的布局，类型3同时修改确认按钮文字
     */
    fun setType(type:Int){
        // Types other than 1–3 change nothing. The confirm text set for type 3 is never restored
        // if another type is set later.
        when(type) {
            1-> {
                layout_type1.visibility = View.VISIBLE
                layout_type2.visibility = View.GONE
                layout_type3.visibility = View.GONE
            }
            2-> {
                layout_type2.visibility = View.VISIBLE
                layout_type1.visibility = View.GONE
                layout_type3.visibility = View.GONE
            }
            3-> {
                layout_type3.visibility = View.VISIBLE
                layout_type1.visibility = View.GONE
                layout_type2.visibility = View.GONE
                tv_confrim.text = "授权并前往"
            }
        }
    }

    fun setTitle(title:String){
        tv_title.text = title
    }

    /**
     * The same name goes into all three layouts, so it shows whichever layout `setType` leaves
     * visible.
     */
    fun setName(name:String){
        tv_name1.text = name
        tv_name2.text = name
        tv_name3.text = name
    }
}
