/*
 * Shows a dialog with a scrolling month-by-month calendar where the user picks a start and an end
 * date, then saves that range. freshDate builds one list of day cells per month, from the current
 * month to maxDay days ahead, and hands it to DateTextAdapter. Its month holder draws each month
 * as a grid, and its click listener runs a two-step pick whose step is tracked by selStart. The
 * handler saves the range and dismisses after a finished pick, and it also runs the timed warning
 * banner. onStart first restores either a start date given through setStartDate or the saved
 * range.
 */
package com.lorrelix.homeinn.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.drawable.DateCellBackground
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.GridLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * radio equal to 1 makes the dialog full screen height, and any other value makes it that fraction
 * of the screen height. type picks the header banner, and nonsupport and cityName drive the footer
 * text. When inRoom is true, the stored extended-range flag is not applied.
 */
class DateChoiceDialog constructor(context: Context, radio: Float = 1f, type:Int=0,nonsupport: Int=0,cityName: String = "",theme:Int = R.style.AppDialog_tans_Bottom,inRoom : Boolean = false) : HomeInnViewDialog(context, theme) {
    private var mType=type
    /**
     * Set with forceStartDate by setStartDate; onStart reads it only while forceStartDate is also
     * non-null.
     */
    private var isForceStart=false
    private var listView : RecyclerView
    private var tip: TextView
    private var warning: TextView
    private var adapter = DateTextAdapter()

    /**
     * Set to false while a finished pick waits for the save message, so extra taps in that half
     * second are ignored.
     */
    private var clickable = true
    /**
     * Fixed when the dialog is built, so the today label follows construction time, not the time
     * the dialog is shown.
     */
    private var curDate = Calendar.getInstance()

    /**
     * False while the next tap picks a start date, true while it picks an end date.
     */
    private var selStart = false
    /**
     * Counts down the one-second ticks left to show the warning banner.
     */
    private var showTime = SHOW_TIME
    /**
     * 可选时间段的最大天数
     */
    private var maxDay=90

    /**
     * Optional earliest selectable date. While it is set, confirm only clears it, and cells before
     * it are drawn disabled.
     */
    private var forceStartDate : Calendar? = null
    /**
     * Running cell index that freshDate records when it reaches forceStartDate; onStart scrolls to
     * it.
     */
    private var forcePos = 0
    /**
     * Controls whether the adapter adds one extra footer row after the months.
     */
    private var showMax = true
    private var mCityName=""
    /**
     * Runs when the header banner is tapped, just before the dialog dismisses.
     */
    private var lis : () -> Unit={}
    /**
     * Declared before init because init reads the festival data and the range flag through it.
     */
    private var preferenceManager : PreferenceManager = PreferenceManager(context)
    /**
     * 可选日期开始日期
     */
    private var startDate : Calendar?=null
    /**
     * 可选日期结束
     */
    private var endDate : Calendar?=null

    private var mNonsupport:Int=0

    /**
     * Maps "yyyy-MM-dd" keys to JSON arrays whose first element is shown under that day.
     */
    private var festival:JsonObject?=null

    private var padding: Int

    private var layoutParams: LinearLayout.LayoutParams

    init {
        setFullStyle()
        // A radio of 1 fills the height; for example, 0.8 on a 2000-pixel screen gives 1600
        // pixels.
        conLay = ViewGroup.LayoutParams(metrics.widthPixels, if (radio == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (metrics.heightPixels * radio).toInt())
        setContentViews(inflater.inflate(R.layout.dialog_date_choice,null,false))
        listView = findViewById(R.id.date_rv)
        tip = findViewById(R.id.date_tip_text)
        warning = findViewById(R.id.date_warning_text)
        // The back button only shows when the dialog is at least full height.
        if (radio >= 1) {
            findViewById<View>(R.id.back_btn).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.back_btn).visibility = View.GONE
        }


        findViewById<View>(R.id.back_btn).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.date_header_text).setOnClickListener {
            lis()
            dismiss()
        }

        // Confirm saves the range only when both ends are picked and no forced start is active.
        // With a forced start it just clears it, so the next onStart falls back to the saved
        // range.
        findViewById<View>(R.id.confirm_btn).setOnClickListener {
            selStart=false
            if (forceStartDate != null){
                forceStartDate=null
            }else{
                if(adapter.first != null &&adapter.last != null){

                    // The same range goes both to preferences as formatted text and to
                    // DateManager; the 1929 message does the same.
                    preferenceManager.saveStartDate(Utils.getDateString(adapter.first,"yyyy年MM月dd日"))
                    preferenceManager.saveEndDate(Utils.getDateString(adapter.last,"yyyy年MM月dd日"))
                    DateManager.saveRange(adapter.first!!, adapter.last!!)
                }
            }

            dismiss()
        }
        setHeaderTipType(type)
        this.mNonsupport = nonsupport
        this.mCityName = cityName


        festival=preferenceManager.getFestival()

        // A stored allowance switches to a 365-day window and hides the footer. setMaxDay rebuilds
        // the month list right away, which works because adapter is initialized above this block.
        if (preferenceManager.isExtendedRangeAllowed() && !inRoom) {
            showMax = false
            setMaxDay(365)
        }


        // Property initializers run in textual order, so handler, declared after this block, is
        // still unset here; nothing in init may post to it.
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        padding = context.resources.getDimensionPixelSize(R.dimen.calendar_item_padding)
        layoutParams = LinearLayout.LayoutParams(metrics.widthPixels / 7, ViewGroup.LayoutParams.MATCH_PARENT)

    }
    /**
     * 1001 and 1002 show the tappable header with their own background, icon and text, and every
     * other type hides it. Returns this for chaining.
     */
    private fun setHeaderTipType(type: Int):DateChoiceDialog{
        this.mType=type
        when(type){
            1002->{
                findViewById<TextView>(R.id.date_header_text).setBackgroundResource(R.drawable.bg_date_night)
                findViewById<TextView>(R.id.date_header_text).setCompoundDrawables(ResourcesCompat.getDrawable(context.resources,R.drawable.icon_date_night,context.theme)?.apply {
                    // setCompoundDrawables draws with each drawable's own bounds, so the 40dp icon
                    // and 20dp arrow sizes must be set here or nothing would show.
                    setBounds(0,0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40f,metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40f,metrics).toInt())
                },null,ResourcesCompat.getDrawable(context.resources,R.drawable.ic_arrow_right_white,context.theme)?.apply {
                    setBounds(0,0,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,metrics).toInt(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,metrics).toInt())
                },null)
                findViewById<TextView>(R.id.date_header_text).gravity= Gravity.CENTER_VERTICAL
                findViewById<TextView>(R.id.date_header_text).text="您是否要预订今天凌晨入住，中午12点退房的房间"
                findViewById<TextView>(R.id.date_header_text).visibility = View.VISIBLE


            }
            1001->{
                findViewById<TextView>(R.id.date_header_text).setBackgroundResource(R.drawable.bg_date_time)
                findViewById<TextView>(R.id.date_header_text).setCompoundDrawables(ResourcesCompat.getDrawable(context.resources,R.drawable.icon_date_time,context.theme)?.apply {
                    setBounds(0,0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40f,metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40f,metrics).toInt())
                },null,ResourcesCompat.getDrawable(context.resources,R.drawable.ic_arrow_right_white,context.theme)?.apply {
                    setBounds(0,0,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,metrics).toInt(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20f,metrics).toInt())
                },null)
                findViewById<TextView>(R.id.date_header_text).gravity= Gravity.CENTER_VERTICAL
                findViewById<TextView>(R.id.date_header_text).text="您是否要预订今日的时租房\n8-20点办理入住，单次3小时，价格特惠中"
                findViewById<TextView>(R.id.date_header_text).visibility = View.VISIBLE


            }
            1004->{
                findViewById<TextView>(R.id.date_header_text).visibility = View.GONE
            }
            else->{
                findViewById<TextView>(R.id.date_header_text).visibility = View.GONE

            }
        }
        return this

    }
    /**
     * Rebuilds the month list at once, so the new window takes effect without waiting for onStart.
     */
    fun setMaxDay(day : Int):DateChoiceDialog{
        maxDay = day
        freshDate()
        return this
    }

    /**
     * Adds or removes the footer row, because getItemCount and getItemViewType read showMax on
     * each refresh.
     */
    fun setShowMax(show : Boolean):DateChoiceDialog{
        showMax = show
        adapter.notifyDataSetChanged()
        return this
    }

    fun setHeaderLis(listener:()->Unit):DateChoiceDialog{
        this.lis=listener
        return this
    }

    /**
     * Only stores the date. It takes effect in onStart, so it must be called before the dialog is
     * shown.
     */
    fun setStartDate(date: Calendar ,isForce: Boolean) {
        this.forceStartDate=date
        this.isForceStart=isForce

    }

    /**
     * A type of -1 leaves the header as it is. The list is rebuilt so the footer holder reads the
     * new status.
     */
    fun setSupportStatus(nonsupport: Int=0, cityName: String="", type:Int=-1) {
        this.mNonsupport=nonsupport
        this.mCityName=cityName
       if (type !=-1){
           setHeaderTipType(type)

       }
        freshDate()

    }

    override fun onStart() {
        super.onStart()
        // Rebuilds from today first so startDate, endDate and forcePos are current before they are
        // checked.
        freshDate()
        if(isForceStart && forceStartDate!=null){
            val days = Utils.daysBetween(startDate, forceStartDate)
            val end = Utils.daysBetween(forceStartDate, endDate)
            // && binds tighter than ||, so a forced date on the same day as startDate is accepted.
            // Any other forced date must lie strictly between startDate and endDate with both day
            // counts non-negative.
            if (isSameDay(forceStartDate!!,startDate!!) || (forceStartDate!!.after(startDate) && forceStartDate!!.before(endDate)) && days>=0 && end>=0){
                // The forced date becomes the start and the end is cleared, so the next tap picks
                // the end date.
                adapter.setDateTexts(forceStartDate,null)

                tip.visibility = View.VISIBLE
                tip.text = context.getString(R.string.label_end_sel_tip)
                selStart = true
            }
            listView.layoutManager?.scrollToPosition(forcePos)
            clickable = true

        }else{
            // Shows elements 1 and 2 of the saved dates as start and end, and the next tap picks a
            // new start.
            val dates = DateManager.getSavedDates()
            adapter.setDateTexts(dates[1],dates[2])
            tip.visibility = View.VISIBLE
            tip.text = context.getString(R.string.label_start_sel_tip)
            // Month gap between saved elements 1 and 0, wrapped over the year. For example,
            // element 0 in November (10) and element 1 in January (0) give -10, then 2.
            val diff = dates[1].get(Calendar.MONTH) - dates[0].get(Calendar.MONTH)
            listView.smoothScrollToPosition(if (diff < 0) diff + 12 else diff)
            clickable = true
            selStart = false

        }


    }

    /**
     * Counts calendar months from startDate to endDate, both included. For example, today November
     * 20 plus 90 days is February 18: 1*12 + (1 - 10) + 1 = 4 months, November to February.
     */
    private fun getMonthCount() = (endDate!!.get(Calendar.YEAR) - startDate!!.get(Calendar.YEAR)) * 12 + (endDate!!.get(Calendar.MONTH) - startDate!!.get(Calendar.MONTH)) + 1

    /**
     * Sets the selectable window from today at midnight to maxDay days later, then builds one list
     * per month, padded at the front with nulls so the first day falls in its weekday column.
     */
    private fun freshDate() {
        startDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY,0)
            set(Calendar.MINUTE,0)
            set(Calendar.SECOND,0)
            set(Calendar.MILLISECOND,0)
        }
        endDate = Calendar.getInstance().apply {
            time = startDate?.time
            add(Calendar.DAY_OF_YEAR, maxDay)
        }

        var i = 0
        // Starts on day 1 of the current month. Because each month's loop stops on the next
        // month's first day, the cursor carries on with no reset.
        val cursor = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH,1)
            set(Calendar.HOUR, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val list = ArrayList<ArrayList<Calendar?>>()
        for (month in 0 until getMonthCount()) {

            val mi = cursor.get(Calendar.MONTH)
            val mList = ArrayList<Calendar?>()
            // leading empty cells before the first day of the month
            for (b in 1 until cursor.get(Calendar.DAY_OF_WEEK)) {
                mList.add(null)
                i++
            }
            cursor.set(Calendar.HOUR,0)
            // Adds one cell per day until the cursor moves into the next month, so each list ends
            // with the month's last day.
            while (true) {
                val cnt = cursor.clone() as Calendar
                if (forceStartDate != null && isSameDay(cnt, forceStartDate!!)) forcePos = i
                mList.add(cursor.clone() as Calendar)
                cursor.add(Calendar.DAY_OF_YEAR, 1)
                i++
                if (cursor.get(Calendar.MONTH) != mi) {
                    break
                }
            }
            list.add(mList)
        }
        adapter.setData(list)
    }

    /**
     * Wraps the caller's listener so the forced start state is reset on every dismiss. The caller
     * gets this dialog as the argument.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                forceStartDate = null
                forcePos = 0
                isForceStart=false
                listener?.onDismiss(this@DateChoiceDialog)
            }

        })
    }

    private val handler = object: Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Posted 500 ms after an end date is picked. It saves the range, dismisses and turns
            // clicks back on.
            if (msg.what== 1929) {
                if(adapter.first!=null && adapter.last!=null) {

                    DateManager.saveRange(adapter.first!!, adapter.last!!)
                    preferenceManager.saveStartDate(Utils.getDateString(adapter.first,"yyyy年MM月dd日"))
                    preferenceManager.saveEndDate(Utils.getDateString(adapter.last,"yyyy年MM月dd日"))
                }
                dismiss()
                clickable=true

            }
            else if (msg.what == 2439){
                if (showTime > 0){
                    warning.visibility = View.VISIBLE
                    sendEmptyMessageDelayed(2439,1000)
                    showTime --
                }else{
                    warning.visibility = View.GONE
                }
            }

        }
    }


    /**
     * Shows one row per month plus an optional footer. It also keeps the picked first and last
     * dates that the dialog saves.
     */
    private inner class DateTextAdapter : RecyclerView.Adapter<Holder>() {
        var first: Calendar? = null
        var last: Calendar? = null
        var dates : ArrayList<ArrayList<Calendar?>> = ArrayList()
        /**
         * Captured when the adapter is created and used to reject taps on earlier days.
         */
        private val now = Calendar.getInstance()
        private val listener = DateClickListener()
        fun setData(date : ArrayList<ArrayList<Calendar?>>){
            dates = date
            notifyDataSetChanged()
        }


        /**
         * Only the last position, and only while showMax is set, is the footer type 513; all
         * others are month rows of type 512.
         */
        override fun getItemViewType(position: Int): Int = if (showMax && position == itemCount - 1) 513 else 512

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Positions past the month list, which can only be the footer, are bound with null.
            holder.bind(if (position < dates.size) dates[position] else null)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // The footer shows the unsupported notice when mNonsupport is non-zero, otherwise the
            // tappable extend row.
            return if (viewType == 512) DateViewHolder(inflater.inflate(R.layout.item_date_month, parent, false)) else if (mNonsupport!=0)NoSupportHolder(inflater.inflate(R.layout.item_date_nonsupport,parent,false)) else MaxHolder(inflater.inflate(R.layout.item_date_max, parent, false))
        }

        override fun getItemCount() = if (showMax) dates.size + 1 else dates.size

        /**
         * A null firstSel keeps the current start, while lastSel always replaces the end. So
         * (date, null) starts a new pick and (null, date) finishes one.
         */
        fun setDateTexts(firstSel: Calendar?, lastSel: Calendar?) {
            if (firstSel != null) first = firstSel
            last = lastSel
            notifyDataSetChanged()
        };

        /**
         * Tapping the footer widens the window to 365 days, hides the footer and stores the
         * allowance so later dialogs open widened.
         */
        inner class MaxHolder(view: View) : Holder(view) {
            override fun bind(content: Any?) {
                itemView.setOnClickListener {
                    showMax = false
                    setMaxDay(365)
                    preferenceManager.setExtendedRangeAllowed(true)
                }
            }

        }
        inner class NoSupportHolder(view: View) :Holder(view){
            override fun bind(content: Any?) {
                // The city name is put in for every non-zero status, and status 2 replaces the
                // whole text; other non-zero values keep the city version.
                var tip="目前仅示例星级酒店支持预订90天后~365天的房间\n" +
                        "「xx」并未有该系列品牌门店开业。"
                tip=tip.replace("xx",mCityName)
                when(mNonsupport){
                    1->{

                    }
                    2-> {
                        tip="当前品牌酒店暂不支持预订90天后~365天的房间"
                    }
                }
                itemView.findViewById<TextView>(R.id.date_nonsupport_text).text=tip

            }

        }

        /**
         * Rebuilds the month grid on every bind: all old cells are removed and one new cell is
         * inflated per list entry.
         */
        inner class DateViewHolder(view: View) : Holder(view) {
            override fun bind(con: Any?) {
                val list = con as ArrayList<Calendar?>?
                if (list == null || list.isEmpty())
                    return
                // The last entry is the month's final day, so it supplies the month number (MONTH
                // is 0-based, hence +1) and the title.
                val d = list.last()
                if (d != null) {
                    itemView.findViewById<TextView>(R.id.date_month_text).text = ((d.get(Calendar.MONTH) ?: 0) + 1).toString()
                    itemView.findViewById<TextView>(R.id.date_title_text).text = monthFormat.format(d.time ?: 0)
                } else {
                    itemView.findViewById<TextView>(R.id.date_month_text).text = ""
                    itemView.findViewById<TextView>(R.id.date_title_text).text = ""
                }
                itemView.findViewById<GridLayout>(R.id.date_container).removeAllViews()
                list.forEach {
                    val itemBg = DateCellBackground(context)
                    val cell = inflater.inflate(R.layout.item_date, itemView.findViewById(R.id.date_container), false)
                    if (it == null) {
                        cell.findViewById<TextView>(R.id.date_main_text).text = ""
                        cell.findViewById<TextView>(R.id.date_extra_text).text = ""
                        cell.setOnClickListener(null)
                        cell.background = itemBg
                    } else {



                        cell.findViewById<TextView>(R.id.date_main_text).text = it.get(Calendar.DATE).toString()
                        cell.findViewById<TextView>(R.id.date_extra_text).text = ""
                        cell.findViewById<TextView>(R.id.date_fest_text).isEnabled = true
                        // Calendar.before returns false for a null argument, so with no forced
                        // start only the startDate to endDate window disables cells.
                        if(it.before(startDate) || it.after(endDate) || it.before(forceStartDate)){
                            cell.findViewById<TextView>(R.id.date_main_text).isEnabled = false
                            cell.findViewById<TextView>(R.id.date_fest_text).isEnabled=false
                        }else{
                            cell.findViewById<TextView>(R.id.date_main_text).isEnabled = true
                            cell.findViewById<TextView>(R.id.date_fest_text).isEnabled=true
                        }
                        cell.findViewById<TextView>(R.id.date_main_text).isSelected = false
                        cell.findViewById<TextView>(R.id.date_fest_text).isSelected = false
                        // Today's cell gets a text label, and its festival text is drawn disabled.
                        if (isSameDay(it, curDate)) {
                            cell.findViewById<TextView>(R.id.date_extra_text).text = "今天"
                            cell.findViewById<TextView>(R.id.date_fest_text).isEnabled = false
                        }


                        // The festival entry must be a non-empty JSON array, and its first element
                        // is shown. Any other value leaves the text blank.
                        if (festival != null && festival!!.has(format.format(it.time))) {
                            val fest = festival!!.get(format.format(it.time))
                            if (fest == null || fest.isJsonArray) {
                                val size = fest?.getAsJsonArray()?.size() ?: 0
                                if (size > 0) {
                                    val name = festival!!.get(format.format(it.time)).asJsonArray.get(0)
                                    cell.findViewById<TextView>(R.id.date_fest_text).text = name.asString
                                } else {
                                    cell.findViewById<TextView>(R.id.date_fest_text).text = ""
                                }
                            } else {
                                cell.findViewById<TextView>(R.id.date_fest_text).text = ""
                            }
                        } else {
                            cell.findViewById<TextView>(R.id.date_fest_text).text = ""
                        }


                        // Start is tested before end, so if both fall on the same day the start
                        // style wins. The start edge style depends on whether an end is picked
                        // yet.
                        if (first != null && isSameDay(first!!, it)) {
                            if (last != null) itemBg.setEdge(131074) else itemBg.setEdge(131073)
                            itemBg.setRange(196610)
                            cell.findViewById<TextView>(R.id.date_main_text).isSelected = true
                            cell.findViewById<TextView>(R.id.date_fest_text).isSelected = true
                            cell.findViewById<TextView>(R.id.date_extra_text).text = "入住"

                        } else if (last != null && isSameDay(last!!,it)) {
                            itemBg.setRange(196611)
                            cell.findViewById<TextView>(R.id.date_main_text).isSelected = true
                            cell.findViewById<TextView>(R.id.date_fest_text).isSelected = true
                            cell.findViewById<TextView>(R.id.date_extra_text).text = "离店"

                        } else if (first != null && last != null && it.after(first) && it.before(last)) {
                            itemBg.setRange(196609)
                        }
                        // Every date cell, even a disabled one, gets the listener;
                        // DateClickListener does its own range checks on the Calendar in the tag.
                        cell.tag = it
                        cell.setOnClickListener(listener)
                        cell.background = itemBg
                    }
                    itemView.findViewById<GridLayout>(R.id.date_container).addView(cell)
                }
            }

        }

        /**
         * Runs the two-step pick. The first tap sets a start inside the window. The second tap
         * must fall 1 to 30 days after it to finish; otherwise it may restart the start or warn.
         */
        private inner class DateClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                if (v.tag != null && clickable) {
                    val calendar = v.tag as Calendar
                    // Days before today, not counting today, are ignored whatever the selection
                    // step.
                    if (!isSameDay(calendar, now) && calendar.before(now)) {
                        return
                    }
                    if (!selStart) {
                        val days = Utils.daysBetween(startDate, calendar)
                        val end = Utils.daysBetween(calendar, endDate)
                        // A start more than 90 days out is still accepted, but the warning banner
                        // is shown.
                        if (days > 90 && end >= 0) {
                            warning.text = context.getString(R.string.label_90_date)
                            showTime = SHOW_TIME
                            handler.sendEmptyMessageDelayed(2439,200)
                        }
                        if ((isSameDay(calendar,startDate!!) || calendar.after(startDate)) && calendar.before(endDate) && days >= 0 && end >= 0) {
                            adapter.setDateTexts(calendar, null)

                            tip.visibility = View.VISIBLE
                            tip.text = context.getString(R.string.label_end_sel_tip)
                            selStart = true
                        }
                    } else {
                        val days = Utils.daysBetween(startDate, calendar)
                        val days2 = Utils.daysBetween(adapter.first, calendar)
                        val end = Utils.daysBetween(calendar, endDate)
                        // For example, a start on the 10th accepts ends from the 11th to the 40th
                        // day after the 10th, which is days2 from 1 to 30.
                        if (1 <= days2 && 30 >= days2 && end >= 0) {
                            adapter.setDateTexts(null, calendar)

                            tip.visibility = View.INVISIBLE
                            selStart = false
                            // Clicks stay off until the 1929 message saves and dismisses, so the
                            // range cannot change in the meantime.
                            clickable = false
                            handler.sendEmptyMessageDelayed(1929,500)
                        } else {
                            //如果有设置起始日期 则不再判断
                            if (forceStartDate == null){
                                // A tap on or before the current start, within the window, becomes
                                // the new start.
                                if (days >= 0 && days2<=0 && end >= 0) {
                                    adapter.setDateTexts(calendar, null)

                                    tip.visibility = View.VISIBLE
                                    tip.text = context.getString(R.string.label_end_sel_tip)
                                }
                                // A tap more than 30 days after the start is not taken and shows
                                // the max-range warning.
                                if (days >= 0 && days2 > 30 && end >= 0) {
                                    warning.text = context.getString(R.string.label_max_date)
                                    showTime = SHOW_TIME
                                    handler.sendEmptyMessageDelayed(2439,200)
                                }
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Base holder whose bind does nothing, so the footer holders only override what they use.
     */
    abstract class Holder(view: View) : RecyclerView.ViewHolder(view), Hold {
        override fun bind(content: Any?) {}

    }

    interface Hold {
        fun bind(content: Any?)
    }

    /**
     * Compares only year and day of year, so times of day do not matter.
     */
    private fun isSameDay(cal1 : Calendar, cal2 : Calendar):Boolean{
        if (cal1 == null || cal2 == null) return false
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
    companion object {
        /**
         * Number of one-second ticks the warning banner stays visible.
         */
        private const val SHOW_TIME = 2

        @SuppressLint("SimpleDateFormat")
        private val format = SimpleDateFormat("yyyy-MM-dd",Locale.CHINA)
        @SuppressLint("SimpleDateFormat")
        private val monthFormat = SimpleDateFormat("yyyy年MM月",Locale.CHINA)
    }
}
