/*
 * Bottom dialog that offers two guarantee card types. Tapping a type looks up its label string,
 * passes it to the callback set with changeType, and dismisses. The cancel button only dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View

import com.lorrelix.homeinn.R

class GuaranteeTypeSelDialog(context: Context,
                             themeResId: Int = R.style.AppDialog_White_Bottom) : HomeInnViewDialog(context, themeResId) {

    /**
     * A no-op by default, so tapping a type still dismisses the dialog without a registered
     * callback.
     */
    private var notifyChange: (String) -> Unit = { }

    init {
        setBottomStyle()

        val dialogView = inflater.inflate(R.layout.dialog_card_type_sel, null, false)

        dialogView.findViewById<View>(R.id.card_type_m).setOnClickListener {
            // The callback gets the resolved label text, not an id, so callers work with the
            // string as it is displayed.
            val string = mContext.getString(R.string.label_guarantee_card_type_m)
            notifyChange.invoke(string)
            dismiss()
        }
        dialogView.findViewById<View>(R.id.card_type_v).setOnClickListener {
            val string = mContext.getString(R.string.label_guarantee_card_type_v)
            notifyChange.invoke(string)
            dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        setContentViews(dialogView)
    }

    /**
     * Returns the dialog, so the callback can be set in a chain before it is shown.
     */
    fun changeType(lis: (String) -> Unit): GuaranteeTypeSelDialog {
        this.notifyChange = lis
        return this
    }

}
