/*
 * Builds a permission prompt from the dialog_permission layout and lets callers fill it through
 * chained setters that each return the same dialog, then show it with the inherited show(). Every
 * button setter makes its button visible and installs a wrapper that runs the caller's listener,
 * if any, and then dismisses the dialog. The second-button setters also reveal the divider. The
 * CharSequence, Spannable and string-resource Int forms of each setter act alike, except that only
 * the Int title setter also forces the title visible.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R

class PermissionDialog(context: Context, theme: Int = R.style.AppDialog) : Dialog(context, theme) {
    /**
     * The views are public, so callers can restyle them directly after construction.
     */
    var view: View          //布局
    var title: TextView         //标题
    var split: View             // 分割线
    var content: TextView       //正文
    var firstBtn: TextView      //第一个按钮
    var secBtn: TextView        //第二个按钮

    init {
        // Touches outside the dialog do not cancel it unless cancelOutside(true) is called later.
        setCanceledOnTouchOutside(false)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null, false)
        setContentView(view)

        // Each cast fails during construction if the layout lacks the id or the view is not a
        // TextView.
        title = view.findViewById(R.id.alert_title) as TextView
        split = view.findViewById(R.id.dialog_split)
        firstBtn = view.findViewById(R.id.alert_btn_positive) as TextView
        secBtn = view.findViewById(R.id.alert_btn_nagative) as TextView
        content = view.findViewById(R.id.alert_content) as TextView
    }

    /**
     * 设置第一个按钮的文字
     */
    fun setFirstButton(charSequence: CharSequence, listener: View.OnClickListener?) : PermissionDialog {
        firstBtn.text = charSequence
        firstBtn.visibility = View.VISIBLE
        // Each call replaces the earlier click handler; with a null listener the button only
        // dismisses the dialog.
        firstBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }

    /**
     * Resolves the string resource through the dialog's context, so an unknown id throws here.
     */
    fun setFirstButton(charSequence: Int, listener: View.OnClickListener?) : PermissionDialog {
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = context.getString(charSequence)
        firstBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }

    /**
     * 设置第一个按钮的Spannable
     */
    fun setFirstButton(charSequence: Spannable, listener: View.OnClickListener?) : PermissionDialog {
        // A Spannable argument picks this overload over the CharSequence one, and the spans are
        // kept on the button text.
        firstBtn.visibility = View.VISIBLE
        firstBtn.text = charSequence
        firstBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }

    /**
     * 设置第二个按钮的文字
     */
    fun setSecondButton(charSequence: CharSequence, listener: View.OnClickListener?) : PermissionDialog {
        // Only the second-button setters touch the divider, so a one-button dialog leaves it as
        // the layout defines it.
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener(object: View.OnClickListener {
            // The view parameter is nullable here and is handed on unchanged before dismissal.
            override fun onClick(view: View?) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }


    fun setSecondButton(charSequence: Int, listener: View.OnClickListener?) : PermissionDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = context.getString(charSequence)
        secBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }

    /**
     * 设置第二个按钮的Spannable
     */
    fun setSecondButton(charSequence: Spannable, listener: View.OnClickListener?) : PermissionDialog {
        split.visibility = View.VISIBLE
        secBtn.visibility = View.VISIBLE
        secBtn.text = charSequence
        secBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onClick(view)
                dismiss()
            }
        })
        return this
    }

    /**
     * 设置是否可以取消
     */
    fun cancelable(cancelable: Boolean): PermissionDialog {
        // With false, the back key no longer cancels the dialog; touch-outside behaviour is set
        // separately by cancelOutside.
        setCancelable(cancelable)
        return this
    }

    /**
     * 设置点击背景之外是否可以消失
     */
    fun cancelOutside(cancelable: Boolean): PermissionDialog {
        setCanceledOnTouchOutside(cancelable)
        return this
    }

    /**
     * 设置内容
     */
    fun setContent(charSequence: CharSequence?): PermissionDialog {
        // A null value clears the text.
        this.content.text = charSequence
        return this
    }

    fun setContent(charSequence: Int): PermissionDialog {
        this.content.text = context.getString(charSequence)
        return this
    }

    /**
     * 设置标题
     */
    fun setTitles(charSequence: CharSequence?): PermissionDialog {
        // Unlike the Int overload, this leaves the title's visibility as it was.
        this.title.text = charSequence
        return this
    }

    fun setTitles(charSequence: Int): PermissionDialog {
        this.title.text = context.getString(charSequence)
        this.title.visibility = View.VISIBLE
        return this
    }
}
