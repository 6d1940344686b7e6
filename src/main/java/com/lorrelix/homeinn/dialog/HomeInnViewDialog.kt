/*
 * Base dialog that shows a custom view, sized by the optional layout params in conLay.
 * setBottomStyle and setFullStyle record styleType, pin the window to the bottom and set a
 * background. They also set conLay to the screen width, with the screen height for the full style.
 * Because setContentViews reads conLay, a style or conLay must be set before the content, as the
 * subclasses do. onStart then widens the window to match its parent, and uses styleType to choose
 * a wrapped or full height.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lorrelix.homeinn.R

open class HomeInnViewDialog(context: Context?, theme: Int = R.style.AppDialog) : Dialog(context, theme) {

    /**
     * Cast to Activity in show() to check whether it is finishing.
     */
    var mContext: Context
    val inflater: LayoutInflater
    /**
     * When non-null, passed with the content view; it is read only at the moment content is set.
     */
    var conLay: ViewGroup.LayoutParams? = null
    var metrics: DisplayMetrics = DisplayMetrics()
    var styleType = -1  //0=>fullstyle  1=>bottom

    /** The content view; setting it is [setContentViews]. */
    var contentViews: View? = null
        set(value) {
            field = value
            // Assigning the property applies the view at once through the current conLay.
            setContentViews(value)
        }

    init {
        // A null context throws here.
        mContext = context!!
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        inflater = LayoutInflater.from(context)

        val vm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Screen size is read once at construction, and both style methods size against it.
        vm.defaultDisplay.getMetrics(metrics)
    }


    fun setContentViews(view: View?): HomeInnViewDialog {
        if (conLay != null) {
            setContentView(view, conLay)
        } else {
            setContentView(view)
        }
        return this
    }

    fun setContentViews(resLayout: Int): HomeInnViewDialog {
        // Inflated with no parent, so the layout's own root params are dropped and conLay or the
        // default params apply.
        val view = LayoutInflater.from(mContext).inflate(resLayout, null)
        if (conLay != null) {
            setContentView(view, conLay)
        } else {
            setContentView(view)
        }
        return this
    }

    fun setBottomStyle(colorString: String = "#ffffff"): HomeInnViewDialog {
        styleType = 1
        setCanceledOnTouchOutside(true)
        // A fresh LayoutParams replaces all existing window attributes rather than editing them.
        val params = WindowManager.LayoutParams()
        params.x = 0
        params.y = 0 - 1000
        params.gravity = Gravity.BOTTOM

        window?.attributes = params
        // parseColor throws IllegalArgumentException for a string it cannot parse.
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(colorString)))
        // On a 1080 px wide screen this gives 1080 px by wrap_content.
        conLay = ViewGroup.LayoutParams(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
        return this
    }

    fun setFullStyle(): HomeInnViewDialog {
        styleType = 0
        setCanceledOnTouchOutside(true)
        val params = WindowManager.LayoutParams()
        params.x = 0
        params.y = 0 - 1000
        params.gravity = Gravity.BOTTOM
        window?.attributes = params
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#ffffff")))
        conLay = ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels)
        return this
    }

    override fun onStart() {
        super.onStart()
        // If no style method was called, the window attributes are left untouched.
        when (styleType) {
            1 -> {
                val params = window?.attributes
                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
                params?.width = -1
                params?.height = -2
                window?.attributes = params
            }
            0 -> {
                val params = window?.attributes
                params?.width = -1
                params?.height = -1
                window?.attributes = params
            }
            else -> {
            }
        }
    }


    override fun show() {
        if (!(mContext as Activity).isFinishing) {
            super.show()
        }
    }
}
