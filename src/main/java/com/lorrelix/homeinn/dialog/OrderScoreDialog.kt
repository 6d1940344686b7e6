/*
 * Shows a bottom dialog of score options the user can afford, plus a final row for not using any.
 * The chosen option's index is kept in currentPos. setScoreOption must fill the rows before use;
 * it rebuilds the container each time it is called. Every row is tagged with its index in the
 * option array, or -1 for the final row, and setCheckerView uses these tags to keep only the
 * chosen row's checker selected. The right button reports currentPos through lis, while the left
 * button dismisses without reporting.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.ScoreInfo

class OrderScoreDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom,lis:(Int) -> Unit):
BaseDialog(context,theme){
    
    /**
     * -1 stands for the final "no use" row; any other value is an index into the array passed to
     * setScoreOption, not a position among the shown rows.
     */
    var currentPos = -1
    lateinit var container:LinearLayout

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_order_score_choice, null, false)
        // A touch outside closes the dialog without calling lis.
        setCanceledOnTouchOutside(true)
        contentViews = view
        container = view.findViewById(R.id.score_container)
        view.findViewById<View>(R.id.btn_left).setOnClickListener {
            dismiss()
        }
        view.findViewById<View>(R.id.btn_right).setOnClickListener {
            lis(currentPos)
            dismiss()
        }
    }

    /**
     * An option is shown only if price <= jfDk and score <= score. For example, with score 300, an
     * option needing 500 is skipped. currentPos is taken as given, so if it points at a skipped
     * option, no row shows as selected, yet confirming still reports it.
     */
    fun setScoreOption(option: Array<ScoreInfo.ScoreOption>,score:Int,jfDk:Int,currentPos:Int){
        container.removeAllViews()
        this.currentPos = currentPos
        option.forEachIndexed { index, scoreOption ->
            if (scoreOption.price <= jfDk && scoreOption.score <= score){
                val view = inflater.inflate(R.layout.item_score_option, null, false)
                // The array index is stored, not the row position, so skipped options do not shift
                // the indexes that later rows report.
                view.tag = index
                val nameText = view.findViewById<TextView>(R.id.score_name_text)
                nameText.text = mContext.getString(R.string.score_sel_format,
                        scoreOption.score.toString(),scoreOption.price.toString())
                val checker = view.findViewById<View>(R.id.checker)
                checker.isSelected = index == currentPos
                view.setOnClickListener { view ->
                    val intValue = view.tag as Int
                    setCheckerView(intValue)
                }
                container.addView(view)
            }
        }

        // This row is always added last, even when no option passes the test above.
        val view = inflater.inflate(R.layout.item_score_option, null, false)
        view.tag = -1
        val nameText = view.findViewById<TextView>(R.id.score_name_text)
        nameText.text = "不使用"
        val checker = view.findViewById<View>(R.id.checker)
        checker.isSelected = currentPos == -1
        view.setOnClickListener { view ->
            val intValue = view.tag as Int
            setCheckerView(intValue)
        }
        container.addView(view)
    }

    /**
     * Works only because every child has an Int tag, which setScoreOption sets on each row it
     * adds. For example, with rows tagged 0, 2 and -1, pos 2 selects only the middle row.
     */
    private fun setCheckerView(pos:Int){
        currentPos = pos
        for (i in 0..container.childCount -1){
            val childAt = container.getChildAt(i)
            val intValue = childAt.tag as Int
            val view = childAt.findViewById<View>(R.id.checker)
            view.isSelected = pos == intValue
        }
    }
}
