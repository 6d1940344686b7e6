/*
 * Asks the user whether to search for hotels in a chosen city. The constructor inflates the
 * layout, sets its width to the screen width minus 80dp, and looks up the text and button views.
 * The setters return this so that calls can be chained, and confirm and cancel wrap the given
 * listener so that the dialog closes once it has run.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

class SwitchCityDialog : HomeInnViewDialog {

    var view: View

    private var tv_city_name: TextView
    private var btn_cancel: TextView
    private var btn_confirm: TextView

    constructor(context: Context, theme: Int = R.style.AppDialog_Trans) : super(context, theme) {
        view = inflater.inflate(R.layout.dialog_switch_city, null, false)
        // 显示宽度为整个屏幕宽度 减去 80dp
        var width = metrics.widthPixels.toFloat() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, context.resources.displayMetrics)
        var lp = ViewGroup.LayoutParams(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        conLay = lp

        setContentViews(view)

        tv_city_name = view.findViewById(R.id.tv_city_name) as TextView
        btn_cancel = view.findViewById(R.id.btn_cancel) as TextView
        btn_confirm = view.findViewById(R.id.btn_confirm) as TextView


    }

    fun setTip(cityName: String): SwitchCityDialog {
        // The template appends 市, so callers should pass a bare name: "上海" shows as 「上海市」.
        tv_city_name.text = "您选择的是「${cityName}市」的地点，是否要查找该城市的酒店"
        return this
    }

    /**
     * The listener runs before dismiss, and a null listener only dismisses. Calling this again
     * replaces the earlier listener.
     */
    fun confirm(listener: View.OnClickListener?): SwitchCityDialog {
        btn_confirm.setOnClickListener {
            listener?.onClick(it)
            this.dismiss()
        }
        return this
    }

    fun cancel(listener: View.OnClickListener?): SwitchCityDialog {
        btn_cancel.setOnClickListener {
            listener?.onClick(it)
            this.dismiss()
        }
        return this
    }

    fun cancelable(cancelable: Boolean): SwitchCityDialog {
        super.setCancelable(cancelable)
        return this
    }

    fun cancelOutside(cancelable: Boolean): SwitchCityDialog {
        super.setCanceledOnTouchOutside(cancelable)
        return this
    }

}
