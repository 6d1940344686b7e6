/*
 * Registration-result dialog that lists service icons, shows an optional HTML tip and collects a
 * username and an ID-card number. The constructor fixes the width, fills the views from
 * RegisterData and wires the buttons. Cancel, confirm and back all write "{}" through DataManager
 * before reporting to the caller.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.RegisterData
import com.lorrelix.homeinn.view.RegisterIconView

class RegisterSuccessDialog(
        context: Context,
        data: RegisterData,
        themeResId: Int = R.style.AppDialog_Trans,
        private val cancel: () -> Unit = {},
        confirm: (String, String) -> Unit
) : HomeInnViewDialog(context, themeResId) {

    val dataManager: DataManager = DataManager(context)

    init {
        val res = mContext.resources
        // Converts 320dp to pixels for the dialog width. At a density of 3 this gives 960px, while
        // the height wraps its content.
        val w =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f,res.getDisplayMetrics()).toInt()
        conLay = ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        val view = inflater.inflate(R.layout.dialog_register_success, null, false)
        setContentViews(view)

        val et_username = view.findViewById<EditText>(R.id.et_username)
        val et_idcard = view.findViewById<EditText>(R.id.et_idcard)
        val btn_cancel = view.findViewById<TextView>(R.id.btn_cancel)
        val btn_confirm = view.findViewById<TextView>(R.id.btn_confirm)
        val ll_root_icon = view.findViewById<LinearLayout>(R.id.ll_root_icon)
        val tv_tip = view.findViewById<TextView>(R.id.tv_tag)

        if (data.tip.isNotEmpty()) {
            tv_tip.visibility = View.VISIBLE
            var str = Html.fromHtml(data.tip)
            var build = SpannableStringBuilder()
            build.append(str)
            // Html.fromHtml can leave trailing newlines after block elements. At most two are
            // removed, so text ending in "a\n\n" is shown as "a".
            if (build.last() == '\n') {
                build.replace(build.length - 1, build.length, "")
            }
            if (build.last() == '\n') {
                build.replace(build.length - 1, build.length, "")
            }
            tv_tip.setText(build)
        } else {
            tv_tip.visibility = View.GONE
        }
        setCanceledOnTouchOutside(false)

        // Each service gets an icon view with weight 1 and WRAP_CONTENT width, so the row's spare
        // space is split evenly among the icons.
        for (it in data.services){
            var icon_view = RegisterIconView(context)

            var con =LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            con.weight = 1f
            con.gravity = Gravity.CENTER_HORIZONTAL
            icon_view.layoutParams = con

            Glide.with(context).load(it.icon).into(icon_view.imageIcon)
            icon_view.setContent(it.text)
            // The tip badge is shown only when the service's tip is non-empty and is explicitly
            // hidden otherwise.
            if (it.tip.isNotEmpty()) {
                icon_view.setTip(it.tip)
                icon_view.setTipVisiable(true)
            } else{
                icon_view.setTipVisiable(false)
            }
            ll_root_icon.addView(icon_view)
        }

        btn_cancel.setOnClickListener {
            dataManager.saveRegisterInfo("{}")
            cancel.invoke()
            dismiss()
        }

        // Confirm passes the raw text of both fields to the caller without any checks and does not
        // dismiss the dialog; closing it is left to the confirm lambda.
        btn_confirm.setOnClickListener {
            dataManager.saveRegisterInfo("{}")
            confirm(et_username.text.toString(), et_idcard.text.toString())
        }
    }

    // Back press follows the same path as the cancel button (save "{}", then call cancel) before
    // the default handling closes the dialog.
    override fun onBackPressed() {
        dataManager.saveRegisterInfo("{}")
        cancel.invoke()
        super.onBackPressed()
    }

}
