/*
 * Shows a bottom dialog with a scrollable month-by-month calendar so the user can pick one day,
 * then returns it as a "yyyy-MM-dd" string. Each time the dialog starts, freshDate rebuilds a flat
 * list of cells (month headers, blank fillers and day cells) and hands it to the inner adapter,
 * which a seven-column grid lays out. A tap on an enabled day stores it in cur and in the
 * adapter's first field, redraws the grid, and posts a delayed message. The handler then passes
 * first and last to DateManager.saveRange when both are set, and sets clickable back to true.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.DateCellBackground
import com.lorrelix.homeinn.util.DateManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SingleDateDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {

    /**
     * Checked by the click listener before it accepts a tap, and set back to true by the handler
     * and by onStart.
     */
    private var clickable = true
    /**
     * String resource for the description line; onCreate reads it, so setDateTitle only has an
     * effect when called before the dialog is first created.
     */
    private var text = R.string.label_scenic_date_choice

    private lateinit var startDate: Calendar
    private lateinit var endDate: Calendar
    /**
     * The day currently chosen; getDate formats it and freshDate passes it to the adapter as the
     * marked first day.
     */
    private lateinit var cur: Calendar
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var listView: RecyclerView
    private lateinit var adapter: DateTextAdapter
    private var padding = 0
    /**
     * Runs on the thread that builds the dialog, so saving the range happens after the tap, not
     * inside the click callback.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only the message sent by DateClickListener is handled; any other what value is
            // ignored.
            if (msg.what == 1929) {
                val first = adapter.first
                val last = adapter.last
                if (first != null && last != null) DateManager.saveRange(first, last)
                clickable = true
            }
        }
    }

    init {
        layoutManager = GridLayoutManager(context, 7)
        // Chooses each cell's width from the adapter's current list, so the adapter must be
        // assigned before the grid first lays out.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                val calendar = adapter.dates[i]
                // month header cells (hour 11) span the whole row
                if (calendar != null && calendar.get(Calendar.HOUR) == 11) return 7
                return 1
            }

        }
        setBottomStyle()
        setContentViews(inflater.inflate(R.layout.dialog_date_strategy, null, false))
        listView = findViewById(R.id.date_rv)
        // Until freshDate runs in onStart, the chosen day comes from the second entry of
        // DateManager's stored range.
        startDate = DateManager.dateRange()[1]
        cur = startDate
        adapter = DateTextAdapter()
        listView.layoutManager = layoutManager
        listView.adapter = adapter
        // Extra top and bottom padding for month header cells.
        padding = context.resources.getDimensionPixelSize(R.dimen.calendar_item_padding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.date_tip_text).visibility = View.GONE
        findViewById<View>(R.id.date_warning_text).visibility = View.GONE
        findViewById<TextView>(R.id.date_desc_text).setText(text)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the calendar on every show, so the selectable range moves with the current day.
        freshDate()
        clickable = true
    }

    fun getDate(): String {
        return format.format(cur.getTime())
    }

    fun setDateTitle(title: Int) {
        text = title
    }

    /**
     * The listener runs before dismiss, so it can still read getDate; returns this so calls can be
     * chained.
     */
    fun setDoneButton(listener: View.OnClickListener?): SingleDateDialog {
        findViewById<View>(R.id.ok_button).setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
        return this
    }

    private fun getMonthCount(): Int {
        val startYear = startDate.get(Calendar.YEAR)
        val endYear = endDate.get(Calendar.YEAR)
        val startMonth = startDate.get(Calendar.MONTH)
        // Counts the months from startDate through endDate, both included; for example, a start in
        // month index 10 of year Y and an end in month index 9 of Y+1 gives 12 + (9 - 10) + 1 =
        // 12.
        return (endYear - startYear) * 12 + (endDate.get(Calendar.MONTH) - startMonth) + 1
    }

    /**
     * Sets today at midnight as the first selectable day and today plus 365 days as the last, so
     * earlier days in the current month show as disabled.
     */
    private fun freshDate() {
        startDate = Calendar.getInstance()
        startDate.set(Calendar.HOUR_OF_DAY, 0)
        startDate.set(Calendar.MINUTE, 0)
        startDate.set(Calendar.SECOND, 0)
        startDate.set(Calendar.MILLISECOND, 0)

        endDate = Calendar.getInstance()
        endDate.time = startDate.time
        endDate.add(Calendar.DAY_OF_YEAR, 365)

        // The cursor starts on the first day of the current month and walks forward one day at a
        // time.
        val low = Calendar.getInstance()
        low.set(Calendar.DAY_OF_MONTH, 1)
        low.set(Calendar.HOUR, 0)
        low.set(Calendar.MINUTE, 0)
        low.set(Calendar.SECOND, 0)
        low.set(Calendar.MILLISECOND, 0)

        val result = ArrayList<Calendar?>()
        val monthCount = getMonthCount()
        for (i in 0..monthCount - 1) {
            val lastMonth = low.get(Calendar.MONTH)
            // Hour 11 marks a month header; both getSpanSize and bindView use it to give the
            // header a full row and month-title styling.
            low.set(Calendar.HOUR, 11)
            result.add(low.clone() as Calendar)
            val day = low.get(Calendar.DAY_OF_WEEK)
            // Adds one blank per weekday before the month's first day, with Sunday as column 0: a
            // first day on Wednesday (DAY_OF_WEEK 4) adds 3 blanks, and a first day on Sunday adds
            // none.
            for (k in day - 1 downTo 1) {
                result.add(null)
            }
            // Day cells keep hour 0, so they take one column and are drawn as days.
            low.set(Calendar.HOUR, 0)
            while (true) {
                result.add(low.clone() as Calendar)
                low.add(Calendar.DAY_OF_YEAR, 1)
                // After the last day, low has moved onto the first day of the next month, which
                // ends the loop and starts the next header.
                if (low.get(Calendar.MONTH) != lastMonth) break
            }
            // Pads the last week of the month up to Saturday: if the next month starts on Thursday
            // (5), blanks are added for 5, 6 and 7, then count reaches 8 and the loop stops.
            var count = low.get(Calendar.DAY_OF_WEEK)
            while (true) {
                if (count == Calendar.SUNDAY || count > 7) break
                result.add(null)
                count++
            }

        }

        adapter.setData(result)
        adapter.setDateText(cur)
    }

    private inner class DateTextAdapter : RecyclerView.Adapter<DateTextAdapter.DateViewHolder>() {
        inner class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Holders are recycled, so every bind first resets listener, colour, padding and
             * background before applying this cell's state.
             */
            fun bindView(content: Calendar?, position: Int) {
                itemView.setOnClickListener(null)
                itemView.findViewById<TextView>(R.id.date_main_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.unable_date_color, context.theme))
                val background = DateCellBackground(context)
                background.addStyle(131073)
                background.setStyle(196608)
                itemView.findViewById<TextView>(R.id.date_main_text).setPadding(0, 0, 0, 0)
                // Blank filler cells keep no click listener and show empty text.
                if (content == null) {
                    itemView.findViewById<TextView>(R.id.date_main_text).setText("")
                    itemView.findViewById<TextView>(R.id.date_extra_text).setText("")
                } else {
                    if (content.get(Calendar.HOUR) == 11) {
                        background.setStyle(196613)
                        itemView.findViewById<TextView>(R.id.date_main_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        itemView.findViewById<TextView>(R.id.date_main_text).setPadding(0, padding, 0, padding)
                        itemView.findViewById<TextView>(R.id.date_main_text).setText(monthFormat.format(content.getTime()))
                        itemView.findViewById<TextView>(R.id.date_extra_text).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.date_fest_text).visibility = View.GONE
                    } else {
                        itemView.findViewById<TextView>(R.id.date_extra_text).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.date_fest_text).visibility = View.VISIBLE
                        // Days outside startDate..endDate are disabled and greyed; they still get
                        // a click listener below.
                        if (content.before(startDate) || content.after(endDate)) {
                            itemView.findViewById<TextView>(R.id.date_main_text).setEnabled(false)
                            itemView.findViewById<TextView>(R.id.date_extra_text).setEnabled(false)
                            itemView.setEnabled(false)
                            itemView.findViewById<TextView>(R.id.date_main_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.unable_date_color, context.theme))
                        } else {
                            itemView.findViewById<TextView>(R.id.date_main_text).setEnabled(true)
                            itemView.findViewById<TextView>(R.id.date_extra_text).setEnabled(true)
                            itemView.setEnabled(true)
                            itemView.findViewById<TextView>(R.id.date_main_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.v8_main_black, context.theme))
                        }
                        itemView.findViewById<TextView>(R.id.date_main_text).setSelected(false)
                        itemView.findViewById<TextView>(R.id.date_main_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        itemView.findViewById<TextView>(R.id.date_main_text).setText(content.get(Calendar.DATE).toString())
                        itemView.findViewById<TextView>(R.id.date_extra_text).setText("")
                        val lastFirst = first
                        val lastLast = last
                        // The first day gets its own background and selected text, the last day
                        // another, and days strictly between them a range background; days
                        // matching neither keep the default.
                        if (lastFirst != null && isSameDay(lastFirst, content)) {
                            background.setStyle(196610)
                            itemView.findViewById<TextView>(R.id.date_main_text).isSelected = true
                            itemView.findViewById<TextView>(R.id.date_extra_text).visibility = View.INVISIBLE
                        } else if (lastLast != null && isSameDay(lastLast, content)) {
                            background.setStyle(196611)
                            itemView.findViewById<TextView>(R.id.date_main_text).isSelected = true
                            itemView.findViewById<TextView>(R.id.date_extra_text).visibility = View.INVISIBLE
                        } else if (lastFirst != null && lastLast != null && content.after(lastFirst) && content.before(lastLast)) {
                            background.setStyle(196609)
                        }
                        // The click listener reads the day back from the tag.
                        itemView.tag = content
                        itemView.setOnClickListener(listener)
                    }
                }
                itemView.setBackground(background)
            }
        }


        /**
         * Start and end of the marked range; only first is set in this class, so last stays null
         * unless set from elsewhere.
         */
        var first: Calendar? = null
        var last: Calendar? = null
        var dates = ArrayList<Calendar?>()
        private val listener = DateClickListener()
        fun setData(date: ArrayList<Calendar?>) {
            dates = date
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
            holder.bindView(dates[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateTextAdapter.DateViewHolder {
            return DateViewHolder(inflater.inflate(R.layout.item_date, parent, false))
        }

        override fun getItemCount(): Int {
            return dates.size
        }

        fun setDateText(firstSel: Calendar) {
            first = firstSel
            notifyDataSetChanged()
        }


        /**
         * Compares year and day of year only, so cells at different hours on the same date count
         * as the same day.
         */
        private fun isSameDay(before: Calendar, after: Calendar): Boolean {
            return before[Calendar.YEAR] == after[Calendar.YEAR] &&
                    before[Calendar.DAY_OF_YEAR] == after[Calendar.DAY_OF_YEAR]
        }

        private inner class DateClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                // Header and blank cells never get this listener, since bindView clears it and
                // only adds it back for day cells.
                if (v.tag != null && clickable) {
                    cur = v.tag as Calendar
                    setDateText(cur)
                    handler.sendEmptyMessageDelayed(1929, 500)
                }
            }
        }
    }

    companion object {
        private val DATE_SIZE = 18
        private val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        private val monthFormat = SimpleDateFormat("yyyy年MM月", Locale.CHINA)
    }

}
