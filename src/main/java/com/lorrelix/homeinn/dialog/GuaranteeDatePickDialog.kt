/*
 * Bottom dialog with two number pickers: month 1–12 and a two-digit year that runs from the
 * current year to twenty years later. The confirm button passes the chosen month and year to the
 * callback registered with changeDate, then dismisses. The getters and setters read and write the
 * pickers directly.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.NumberPicker

import com.lorrelix.homeinn.R

import java.util.Calendar

class GuaranteeDatePickDialog(context: Context,
                              themeResId: Int = R.style.AppDialog_White_Bottom) : HomeInnViewDialog(context, themeResId) {


    /**
     * A no-op by default, so confirm still works if changeDate is never called.
     */
    private var notifyChange: (Int, Int) -> Unit = { _, _ -> }

    private lateinit var month: NumberPicker

    private lateinit var year: NumberPicker

    init {
        setBottomStyle()

        val dialogView = inflater.inflate(R.layout.dialog_date_picker, null, false)
        val calendar = Calendar.getInstance()

        var m = calendar[Calendar.MONTH] + 1
        if (m == 12) m = 1
        month = dialogView.findViewById(R.id.month_pick)
        month.maxValue = 12
        month.minValue = 1
        // Pads to two digits, so 3 shows as 03.
        month.setFormatter {
            String.format("%02d", it)
        }
        month.value = m


        // Only the last two digits are kept, so 2031 gives 31 and a range of 31 to 51.
        var y = calendar.get(Calendar.YEAR) % 100
        year = dialogView.findViewById(R.id.year_pick)
        year.maxValue = y + 20
        year.minValue = y
        year.setFormatter {
            String.format("%02d", it)
        }
        year.value = if (calendar[Calendar.MONTH] == 11) y + 1 else y

        dialogView.findViewById<View>(R.id.confirm).setOnClickListener {
            // The month comes first, and the year is passed as the two-digit picker value.
            notifyChange.invoke(month.value, year.value)
            dismiss()
        }

        setContentViews(dialogView)
    }

    fun changeDate(lis: (Int, Int) -> Unit) {
        this.notifyChange = lis
    }

    fun getMonthValue(): Int {
        return month.value
    }

    fun setMonthValue(value: Int) {
        month.value = value
    }

    fun getYearValue(): Int {
        return year.value
    }

    fun setYearValue(value: Int) {
        year.value = value
    }

}
