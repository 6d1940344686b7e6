/*
 * A bottom-anchored dialog that shows a calendar of bookable days, from the start date held by
 * ActRepository to the last day of the following month. Each time the dialog starts, freshDate
 * reloads the start date, works out the end date and installs a new DateTextAdapter. The adapter
 * draws one month per list row and tags each selectable day cell with its Calendar. A tap stores
 * that Calendar in cur, and after a 500 ms delay the handler saves the range (only when both ends
 * are set) and dismisses. getDate reports cur as text.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.ActRepository

import java.text.SimpleDateFormat
import java.util.Calendar

class SingleDateChoiceDialog @JvmOverloads constructor(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : Dialog(context, theme) {
    private var listView: ListView
    private lateinit var endDate: Calendar
    private lateinit var adapter: DateTextAdapter
    private var inflater: LayoutInflater
    /**
     * The day picked most recently; getDate reads it, and it becomes the adapter's first selection
     * on the next start.
     */
    private var cur: Calendar
    /**
     * Gates day taps in DateClickListener; the handler and onStart set it back to true.
     */
    var clickable: Boolean = true
    /**
     * Shared by every day cell, making each cell one seventh of the screen width (for example,
     * 1080 px gives 154 px).
     */
    private var layoutParams: LinearLayout.LayoutParams


    /**
     * Handler() with no looper uses the looper of the thread that builds the dialog, so
     * handleMessage runs there after the delay set in onClick.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0x789) {
                // The range goes to ActRepository only when both adapter.first and adapter.last
                // are non-null; otherwise the dialog just closes.
                adapter.first?.let {
                    adapter.last?.let {
                        ActRepository.saveDates(adapter.first!!, adapter.last!!)
                    }
                }
                dismiss()
                clickable = true
            }
        }

    }

    private var startDate: Calendar


    init {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.getDefaultDisplay().getMetrics(dm)
        setCanceledOnTouchOutside(true)
        val lp = WindowManager.LayoutParams()
        lp.x = 0
        // A large negative offset together with BOTTOM gravity keeps the window against the bottom
        // edge.
        lp.y = -1000

        lp.gravity = Gravity.BOTTOM
        window!!.setAttributes(lp)

        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_date_choice, null, false)
        // The content is as wide as the screen and as tall as it needs to be.
        setContentView(view, ViewGroup.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT))
        inflater = LayoutInflater.from(context)
        listView = findViewById(R.id.date_list)

        // Index 1 of ActRepository.getDates() is the earliest selectable day; cur starts there
        // until the user taps a day.
        startDate = ActRepository.getDates()[1]
        cur = startDate
        layoutParams = LinearLayout.LayoutParams(dm.widthPixels / 7, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.close_btn).setOnClickListener { dismiss() }
        findViewById<View>(R.id.date_btn_layout).visibility = View.GONE
        findViewById<TextView>(R.id.date_desc_text).setText(R.string.label_disney_date_choice)
    }

    /**
     * freshDate runs on every show, so a start date that has changed in ActRepository since the
     * last show is picked up.
     */
    override fun onStart() {
        super.onStart()
        freshDate()
        clickable = true
    }


    fun getDate(): String {
        return format.format(cur.time)
    }

    /**
     * Builds a new adapter each time, because the adapter copies firstYear and firstMonth from
     * startDate when it is constructed.
     */
    private fun freshDate() {
        startDate = ActRepository.getDates()[1]
        var startMonth = startDate.get(Calendar.MONTH)
        endDate = Calendar.getInstance()
        // For January to November, endDate becomes 23:59:59 on the last day of the next month in
        // the same year. For example, a March 10 start ends on April 30.
        if (startMonth < 11) {
            endDate.set(Calendar.DATE, 1)
            endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR))
            endDate.set(Calendar.MONTH, startMonth + 1)
            val maxDay = endDate.getActualMaximum(Calendar.DATE)
            endDate.set(Calendar.DATE, maxDay)
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
        } else {
            // For a December start, the end is January 31 of the following year.
            endDate.set(Calendar.MONTH, 0)
            val maxDay = endDate.getActualMaximum(Calendar.DATE)
            endDate.set(Calendar.DATE, maxDay)
            endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR) + 1)
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
        }
        // A new adapter starts with first set to cur, so the last pick is highlighted again.
        adapter = DateTextAdapter()
        adapter.setDateText(cur)
        listView.adapter = adapter
    }

    inner class DateTextAdapter : BaseAdapter() {
        var first: Calendar? = null
        var last: Calendar? = null

        fun setDateText(firstSel: Calendar) {
            this.first = firstSel
            notifyDataSetChanged()
        }

        private val listener = DateClickListener()

        private val firstYear = startDate.get(Calendar.YEAR)
        private val firstMonth = startDate.get(Calendar.MONTH) + 1

        /**
         * Counts months from the start month to the end month inclusive, wrapping at the year end.
         * For example, December (11) to January (0) gives 0 + 12 - 11 + 1 = 2.
         */
        override fun getCount(): Int {
            val firstMonth = startDate.get(Calendar.MONTH)
            val endMonth = endDate.get(Calendar.MONTH)
            if (firstMonth > endMonth) {
                return endMonth + 12 - firstMonth + 1
            } else {
                return endMonth - firstMonth + 1
            }
        }

        override fun getItem(position: Int): Calendar {
            return Calendar.getInstance()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each row renders one month as a grid of up to six week rows of seven cells.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cv = convertView
            if (cv == null) {
                cv = inflater.inflate(R.layout.item_month_date, null, false)
            }
            val container = cv!!.findViewById<ViewGroup>(R.id.date_container)
            // firstMonth is 1-based, so a remainder of 0 means December. For example, firstMonth
            // 12 at position 1 gives 13 % 12 = 1, which is January.
            val month = if ((firstMonth + position) % 12 == 0) 12 else (firstMonth + position) % 12
            // Rolls the year forward once the month passes December. For example, 13 / 12 = 1 and
            // 13 % 12 = 1, giving firstYear + 1.
            val year = if ((firstMonth + position) / 12 != 0 && (firstMonth + position) % 12 != 0) firstYear + 1 else firstYear
            val title = cv.findViewById<TextView>(R.id.month_text)
            title.setText(context.getString(R.string.date_act_month_format, year, month))
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.DATE, 1)
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month - 1)
            // The number of week rows this month spans; rows beyond it are hidden below.
            val line = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)
            val maxDay = calendar.getActualMaximum(Calendar.DATE)
            calendar.set(Calendar.DATE, 1)
            for (i in 0..container.childCount - 1) {
                container.getChildAt(i).visibility = if (i < line) View.VISIBLE else View.GONE
            }
            for (i in 0..line - 1) {
                val row_layout = container.getChildAt(i)
                val rowC = row_layout.findViewById<ViewGroup>(R.id.date_text_cnt)
                val extra_text = row_layout.findViewById<ViewGroup>(R.id.extra_layout)
                val extra_tag = row_layout.findViewById<ViewGroup>(R.id.extra_view_layout)
                val bg = row_layout.findViewById<ViewGroup>(R.id.extra_bg_layout)

                for (j in 0..6) {
                    val text = rowC.getChildAt(j) as TextView
                    // Cells are numbered 1 to 7 per row from the first column, and DAY_OF_WEEK of
                    // the first of the month gives that day's column. Earlier cells and cells past
                    // maxDay are blanked.
                    text.layoutParams = layoutParams
                    // 不属于本月的格子隐藏
                    if ((i * 7 + j + 1 < calendar.get(Calendar.DAY_OF_WEEK)) || (i * 7 + j + 2 - calendar.get(Calendar.DAY_OF_WEEK) > maxDay)) {
                        text.visibility = View.INVISIBLE
                        text.tag = null
                        text.setOnClickListener(null)
                        (extra_text.getChildAt(j) as TextView).text = ""
                        extra_tag.getChildAt(j).setBackgroundResource(0)
                        (extra_tag.getChildAt(j) as ImageView).setImageResource(0)
                        (bg.getChildAt(j) as ImageView).setImageResource(0)
                        continue
                    }



                    // For example, if the first of the month has DAY_OF_WEEK 4, then row 0, column
                    // 3 gives 0 + 3 + 2 - 4 = 1.
                    val day = i * 7 + j + 2 - calendar.get(Calendar.DAY_OF_WEEK)
                    val cal = Calendar.getInstance()
                    cal.set(Calendar.DATE, 1)
                    cal.set(Calendar.YEAR, year)
                    cal.set(Calendar.MONTH, month - 1)
                    cal.set(Calendar.DATE, day)
                    text.visibility = View.VISIBLE
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DATE_SIZE.toFloat())
                    text.text = day.toString()
                    // Days outside the range from startDate to endDate keep a null tag, so
                    // DateClickListener ignores taps on them even though they get a listener.
                    if (startDate.getTime().getTime() > cal.getTime().getTime() || cal.time.time > endDate.time.time) {
                        text.tag = null
                        text.setTextColor(context.resources.getColor(R.color.unable_date_color))
                    } else {
                        text.setTag(cal)
                        text.setTextColor(context.resources.getColor(R.color.current_date_color))
                    }
                    (extra_text.getChildAt(j) as TextView).text = ""
                    extra_tag.getChildAt(j).setBackgroundResource(0)
                    (extra_tag.getChildAt(j) as ImageView).setImageResource(0)
                    (bg.getChildAt(j) as ImageView).setImageResource(0)
                    text.setOnClickListener(listener)
                    // Matches the first selection by month and day of month only. The first
                    // selection's background is drawn only when last is also set.
                    if (first != null && month - 1 == first!!.get(Calendar.MONTH)) {
                        if (day == first!!.get(Calendar.DAY_OF_MONTH)) {
                            (extra_tag.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                            if (last != null) {
                                (bg.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                            } else {
                                (bg.getChildAt(j) as ImageView).setImageResource(0)
                            }
                            (rowC.getChildAt(j) as TextView).setTextColor(0xffffffff.toInt())
                            continue
                        }
                    }
                    if (last != null && month - 1 == last!!.get(Calendar.MONTH)) {
                        if (day == last!!.get(Calendar.DAY_OF_MONTH)) {
                            (extra_tag.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_tag)
                            (bg.getChildAt(j) as ImageView).setImageResource(R.drawable.date_end_bg)
                            (rowC.getChildAt(j) as TextView).setTextColor(0xffffffff.toInt())
                            continue
                        }
                    }
                    // Days strictly between first and last get the in-range marker; the ends were
                    // handled above by continue.
                    if (first != null && last != null && cal.time.time > first!!.time.time && cal.getTime().getTime() < last!!.getTime().getTime()) {
                        (extra_tag.getChildAt(j) as ImageView).setImageResource(R.drawable.date_sel_tag)
                    } else {
                        (extra_tag.getChildAt(j) as ImageView).setImageResource(0)
                    }
                }
            }
            return cv
        }

        private inner class DateClickListener : View.OnClickListener {

            override fun onClick(v: View) {
                // Only cells tagged as selectable respond, and only while clickable is true.
                if (v.tag != null && clickable) {
                    // 返回选择的Calendar
                    cur = v.tag as Calendar
                    // The delay leaves the tap visible before the handler saves the range and
                    // dismisses the dialog.
                    handler.sendEmptyMessageDelayed(0x789, 500)
                    // 自动关闭
                }
            }
        }

    }

    companion object {
        /**
         * Shared by every instance; getDate formats cur with it as year-month-day.
         */
        private val format = SimpleDateFormat("yyyy-MM-dd")
        /**
         * The day-number text size in sp, applied to every visible day cell.
         */
        private var DATE_SIZE = 18
    }

}
