/*
 * Shows a bottom dialog of checkable preference rows built from the given strings and reports the
 * confirmed choices as one comma-separated string. Each row keeps its title, checked state and
 * index in view tags, and a tap toggles the tag and adds or removes the title in strList, the
 * working selection. confirmList holds the last confirmed selection: the right button marks the
 * change and dismisses, and the dismiss listener then copies strList into confirmList and calls
 * lis. Any other dismiss rolls strList back to confirmList, and clearCheck redraws every row from
 * confirmList.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog

class PreferDialog(context: Context, perfer: List<String>, lis: (String) -> Unit) : BaseDialog(context, R.style.AppDialog_White_Bottom) {

    private val strList = mutableListOf<String>()
    /**
     * Set only by the right button and read and reset by the dismiss listener, so it tells a
     * confirm apart from a cancel.
     */
    private var change: Boolean = false
    private val confirmList = mutableListOf<String>()
    private val view: View
    private val container: ViewGroup

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_submit_perfer, null, false)
        setContentViews(view)
        val layoutInflater = LayoutInflater.from(mContext)
        container = view.findViewById<View>(R.id.prefer_container) as ViewGroup
        // Rows are added in list order; the index tag is stored, but row lookup goes through the
        // title tag.
        for ((index, str) in perfer.withIndex()) {
            val check = layoutInflater.inflate(R.layout.item_checker, null, false)
            val layout = check.findViewById<View>(R.id.check_layout)
            layout.setTag(R.id.tag_first, str)
            layout.setTag(R.id.tag_second, false)
            layout.setTag(R.id.tag_thread, index)
            val textView = layout.findViewById<View>(R.id.check_text) as TextView
            textView.text = str
            // Toggles the row's checked tag. With duplicate titles, remove drops only the first
            // match from strList.
            layout.setOnClickListener({ view: View ->
                val title = view.getTag(R.id.tag_first) as String
                val checked = view.getTag(R.id.tag_second) as Boolean
                val newCheck = !checked
                if (newCheck) {
                    strList.add(title)
                } else {
                    strList.remove(title)
                }
                // Uses the row view captured from the loop, so the image updates in the tapped
                // row.
                val checkImg = check.findViewById<View>(R.id.check_tag)
                checkImg.setSelected(newCheck)
                view.setTag(R.id.tag_second, newCheck)
            })
            container.addView(check)
        }
        view.findViewById<View>(R.id.btn_right).setOnClickListener {
            change = true;
            dismiss()
        }
        view.findViewById<View>(R.id.btn_left).setOnClickListener {
            // Clearing confirmList before clearCheck makes every row draw unchecked; nothing is
            // reported until the dialog is confirmed.
            strList.clear()
            confirmList.clear()
            clearCheck()
        }
        setOnDismissListener {
            if (change) {
                confirmList.clear()
                confirmList.addAll(strList)
                // For example, selections A and B give "[A, B]" from contentToString, and the
                // substring turns that into "A, B".
                var m = confirmList.toTypedArray()
                // drop the surrounding brackets of the array string
                val perf = m.contentToString().run {
                    substring(1, length - 1)
                }
                lis.invoke(perf)
                change = false
            } else {
                // Cancel path: undoes unconfirmed taps so the dialog reopens showing the last
                // confirmed state.
                strList.clear()
                strList.addAll(confirmList)
                clearCheck()
            }
        }
    }

    private fun clearCheck() {
        val size = container.childCount
        for (i in 0 until size) {
            val item = container.getChildAt(i)
            val view = item.findViewById<View>(R.id.check_layout)
            // A row is checked only when confirmList holds its title, so strList is not consulted
            // here.
            val check = confirmList.contains(view.getTag(R.id.tag_first) as String)
            view.setTag(R.id.tag_second, check)
            val img = view.findViewById<View>(R.id.check_tag) as ImageView
            img.setSelected(check)
        }
    }
}
