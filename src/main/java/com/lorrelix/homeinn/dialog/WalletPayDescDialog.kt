/*
 * Shows a fixed notice about payment-password rules in which one phone-number substring is
 * coloured and can be tapped to open the system dialer. Kotlin initializes the properties above
 * init in declaration order, so the layout, text and colour are ready when initView builds the
 * spans.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class WalletPayDescDialog(
        context: Context,
        theme: Int = R.style.AppDialog,
        val lis: (String) -> Unit = {}
) : HomeInnViewDialog(context, theme) {

    private val contentView: View = inflater.inflate(R.layout.dialog_wallet_pay_desc, null, false)

    private val desc = "1、连续3次输入错误密码，账户将被锁定;\n2、修改支付密码请到“钱包-如旅钱包”页面进行设置\n3、如有问题请致电 55501234-0 转客服进行询问。"

    private val color = ResourcesCompat.getColor(context.resources, R.color.v8_secondary_red, context.theme)

    init {
        setContentViews(contentView)
        initView()
    }

    private fun initView() {
        val builder = SpannableStringBuilder(desc)


        val clickSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550–1234")))
            }

        }

        // Both spans cover the same range: start is the first index of the ten-character number,
        // and end is start + 10 (exclusive). With EXCLUSIVE_EXCLUSIVE, text inserted at either
        // edge does not join the span.
        builder.setSpan(clickSpan, desc.indexOf("55501234-0"), desc.indexOf("55501234-0") + "55501234-0".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(color), desc.indexOf("55501234-0"), desc.indexOf("55501234-0") + "55501234-0".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        val txtCardNo = contentView.findViewById<TextView>(R.id.txt_wallet_pay_desc)
        txtCardNo.text = builder
        // A ClickableSpan only receives taps when this is set; without LinkMovementMethod the
        // TextView never calls the span's onClick.
        txtCardNo.movementMethod = LinkMovementMethod.getInstance()

        contentView.findViewById<View>(R.id.txt_lock_info_know).setOnClickListener {
            dismiss()
        }
    }

}
