/*
 * Builds a paged month calendar from a list of tickets, with one page for each year-month found in
 * the ticket dates, or a single page for the current month when there are no tickets.
 * CalendarPager groups the tickets by the part of their date before the last dash. It creates a
 * CalendarViewFragment for each group and gives it that group's tickets and the selection
 * callback. Each fragment shows a seven-column grid through DayAdapter, which turns the month into
 * leading blank cells and then one DayItem per day, and makes days that have a ticket with nonzero
 * stock tappable. Tapping such a day moves the adapter's single selection to it and passes its
 * ticket to the callback.
 */
package com.lorrelix.homeinn.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Ticket
import kotlinx.android.synthetic.main.item_month.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * data is read only in init. selectedTicket is handed to every page and receives the ticket of
 * whichever day the user taps.
 */
class CalendarPager(fm: FragmentManager,
                    private val data: Array<Ticket>,
                    private val selectedTicket: (ticket: Ticket) -> Unit)
    : FragmentStatePagerAdapter(fm) {
    /**
     * Used only for the fallback page when data is empty. Its "yyyy-MM-dd" output still splits
     * into year and month as the first two parts.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val pages: ArrayList<CalendarViewFragment> = ArrayList()
    /**
     * months and monthGroups come from the same groupBy key over the same list, so index i of each
     * matches page i. groupBy keeps first-appearance order, so pages are in date order only if
     * data is.
     */
    private val months: List<String>
    private val monthGroups: List<List<Ticket>>

    override fun getCount(): Int {
        return pages.size
    }

    override fun getItem(position: Int): Fragment {
        return pages[position]
    }

    /**
     * monthGroups is empty when data is, so getOrElse gives the single current-month page an empty
     * list instead of throwing.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is CalendarViewFragment) {
            fragment.setTickets(monthGroups.getOrElse(position) { emptyList() })
            fragment.setSelectedCallback(selectedTicket)
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Takes the second dash-separated part and adds the month suffix. For example, "2018-03"
        // gives "03月", keeping the leading zero.
        return months[position].split("-")[1] + "月"
    }

    init {
        // The key is the date up to its last dash, so "2018-03-15" becomes "2018-03". Dates are
        // expected to contain a dash, because otherwise substring gets lastIndexOf's -1 as its end
        // and throws.
        months = if (data.size > 0) data.asList().groupBy {
            val yearMonthDay = it.date
            val yearMonth = yearMonthDay.substring(0, yearMonthDay.lastIndexOf("-"))
            return@groupBy yearMonth
        }.keys.toList() else listOf(dateFormat.format(Date()))
        monthGroups = if (data.size > 0) data.asList().groupBy {
            val yearMonthDay = it.date
            val yearMonth = yearMonthDay.substring(0, yearMonthDay.lastIndexOf("-"))
            return@groupBy yearMonth
        }.values.toList() else emptyList()
        months.indices.forEach {
            val parts = months[it].split("-")
            // newInstance returns a separate fragment carrying year and month in its arguments.
            // parts[1] keeps its zero padding, and DayAdapter reuses it as-is in its date keys.
            val fragment = CalendarViewFragment().newInstance(parts[0], parts[1])
            // with no tickets the single page for the current month has no data
            fragment.setTickets(monthGroups.getOrElse(it) { emptyList() })
            // Only year and month live in the arguments bundle. Tickets and the callback are plain
            // fields, set here and again on restored pages in instantiateItem.
            fragment.setSelectedCallback(selectedTicket)
            pages.add(fragment)
        }
    }

    /**
     * One month page. The default year and month are replaced in onCreate from the arguments,
     * while tickets and the callback exist only in memory.
     */
    class CalendarViewFragment : Fragment() {
        private var year: String = "2018"
        private var month: String = "01"
        private var tickets: List<Ticket> = ArrayList()
        /**
         * Because this is lateinit, setSelectedCallback must run before a day is tapped, or
         * invoking mSelected throws UninitializedPropertyAccessException.
         */
        private lateinit var mSelected: (ticket: Ticket) -> Unit
        public fun newInstance(year: String, month: String): CalendarViewFragment {
            val fragment = CalendarViewFragment()
            val bundle = Bundle()
            bundle.putString("year", year)
            bundle.putString("month", month)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Before the view exists, only the field is stored, and onViewCreated later builds the
         * adapter from it. Once the view exists, a new DayAdapter replaces the old one, which also
         * drops any current selection.
         */
        public fun setTickets(data: List<Ticket>) {
            this.tickets = data
            if (view != null) {
                rv_month_of_days.adapter = DayAdapter(year, month, tickets) { mSelected(it) }
            }
        }

        public fun setSelectedCallback(selectedTicket: (ticket: Ticket) -> Unit) {
            this.mSelected = selectedTicket
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            NBSTraceEngine.startTracingInFragment(javaClass.name)
            super.onCreate(savedInstanceState)
            // The !! requires the fragment to have been made through newInstance. An empty bundle
            // leaves the default year and month in place.
            val args = arguments!!
            if (!args.isEmpty) {
                year = args.getString("year")
                month = args.getString("month")
            }
            NBSFragmentSession.fragmentOnCreateEnd(javaClass.name)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentOnCreateViewBegin(javaClass.name,"com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment",container)
            super.onCreateView(inflater, container, savedInstanceState)
            val view  = inflater.inflate(R.layout.item_month, container, false)
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentOnCreateViewEnd(javaClass.name,"com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment")
return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val mDays = rv_month_of_days
            // Seven columns, one per weekday starting with Sunday, to line up with DayAdapter's
            // leading blank cells.
            mDays.layoutManager = GridLayoutManager(view.context, 7)
            // The lambda reads mSelected only at tap time, so a callback set after the view is
            // built is still the one used.
            val adapter = DayAdapter(year, month, tickets) { mSelected(it) }
            rv_month_of_days.adapter = adapter
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onHiddenChanged(hidden: Boolean) {
            super.onHiddenChanged(hidden)
            VdsAgent.onFragmentHiddenChanged(this, hidden)
        }

        override fun onPause() {
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.getInstance().fragmentSessionPause(javaClass.name,isVisible())
            super.onPause()
            VdsAgent.onFragmentPause(this)
        }

        override fun onResume() {
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentSessionResumeBegin(javaClass.name, "com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment")
            super.onResume()
            VdsAgent.onFragmentResume(this)
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentSessionResumeEnd("com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment")

        }

        override fun onStart() {
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.getInstance().fragmentSessionStarted(javaClass.name, "com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment")
            super.onStart()
com.networkbench.agent.impl.instrumentation.NBSFragmentSession.fragmentStartEnd(javaClass.name, "com.lorrelix.homeinn.adapter.CalendarPager\$CalendarViewFragment")

        }

        override fun setUserVisibleHint(isVisibleToUser: Boolean) {
            super.setUserVisibleHint(isVisibleToUser)
            VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
        }
    }

    /**
     * year and month are the page's strings, with month zero-padded to match ticket dates. mStocks
     * is grouped by full date, and only the first ticket for each date is used.
     */
    class DayAdapter(year: String, month: String, mStocks: List<Ticket>, val click: (ticket: Ticket) -> Unit) : RecyclerView.Adapter<DayAdapter.DayViewHolder>() {
        private val items: ArrayList<DayItem> = ArrayList()
        /**
         * selectedItem and selectedPosition track the one selected day; null and -1 mean no day is
         * selected.
         */
        private var selectedItem: DayItem? = null
        private var selectedPosition: Int = -1
        private val normalType = 0//普通
        private val enabledType = 1//未选中可用
        private val selectedType = 2//选中
        init {
            val calendar = Calendar.getInstance(Locale.CHINESE)
            val stockGroup = mStocks.groupBy {
                return@groupBy it.date
            }
            // Calendar months are zero-based, hence the minus one, so the calendar now points at
            // day 1 of the page's month.
            calendar.set(year.toInt(), month.toInt() - 1, 1)
            val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the loop adds dayOfWeek -
            // 1 blank cells. A month starting on Wednesday (4) gets three blanks, so day 1 lands
            // at position 3.
            var startDayPos = dayOfWeek - 2
            while (startDayPos >= 0) {
                items.add(DayItem())
                startDayPos--
            }
            // Day cells follow the blanks, so a day's adapter position is the number of blanks
            // plus the day minus one.
            items.addAll((1..days).map {
                with(DayItem(it.toString())) {
                    // The key must equal Ticket.date exactly. For example, year "2018", month "03"
                    // and day 5 give "2018-03-05".
                    val key = "$year-$month-${String.format("%02d", it)}"
                    if (stockGroup.containsKey(key)) {
                        val ticket = stockGroup[key]?.get(0)!!
                        // Together the three tests accept every nonzero stock, so -1 and other
                        // negative values count as available, like positive counts. Stock 3 with
                        // price 299 shows "¥299" and becomes tappable.
                        if (ticket.stock == -1 || -1 > ticket.stock || ticket.stock > 0) {
                            enable = true
                            this.ticket = ticket
                            price = "¥" + ticket.price
                        } else {
                            // Only stock 0 reaches this branch, so a dated ticket that is not
                            // tappable gets the sold-out label. Days with no ticket keep an empty
                            // label.
                            price = if (ticket.stock == 0) "已售罄" else ""
                        }
                    }
                    this
                }
            })
        }

        /**
         * Blank cells and days without a usable ticket have enable false and always get the plain
         * layout. Because the type changes when selected flips, notifyItemChanged rebinds the day
         * with the other layout.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            if (item.enable) {
                return if (item.selected) selectedType else enabledType
            }
            return normalType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
            return when (viewType) {
                enabledType -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_month_of_day_enabled, parent, false)
                    EnabledDayViewHolder(view)
                }
                selectedType -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_month_of_day_selected, parent, false)
                    SelectedDayViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_month_of_day, parent, false)
                    DayViewHolder(view)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            holder.bindDay(items[position], position)
        }

        /**
         * Plain cell that shows the day and label but sets no click listener, so blank and
         * unavailable days ignore taps.
         */
        open inner class DayViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            open fun bindDay(item: DayItem, i: Int) {
                itemView.findViewById<TextView>(R.id.txt_day).text = item.day
                itemView.findViewById<TextView>(R.id.txt_status).text = item.price
            }
        }

        /**
         * Bound only for the currently selected day. A tap clears the selection through
         * selectedItem and rebinds that position, and the callback is not told of the deselection.
         */
        inner class SelectedDayViewHolder(v: View) : DayViewHolder(v) {
            override fun bindDay(item: DayItem, i: Int) {
                itemView.findViewById<TextView>(R.id.txt_day).text = item.day
                itemView.findViewById<TextView>(R.id.txt_status).text = item.price
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        NBSActionInstrumentation.onClickEventEnter(v, this)
                        VdsAgent.onClick(this, v)
                        // 取消
                        selectedItem?.let { selected ->
                            selected.selected = !selected.selected
                            notifyItemChanged(selectedPosition)
                            selectedItem = null
                            selectedPosition = -1
                        }
                        NBSActionInstrumentation.onClickEventExit()
                    }
                })
            }
        }

        inner class EnabledDayViewHolder(v: View) : DayViewHolder(v) {
            override fun bindDay(item: DayItem, i: Int) {
                itemView.findViewById<TextView>(R.id.txt_day).text = item.day
                itemView.findViewById<TextView>(R.id.txt_status).text = item.price
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        NBSActionInstrumentation.onClickEventEnter(v, this)
                        VdsAgent.onClick(this, v)
                        // The bound item of this holder is always enabled, so this check only
                        // matters if the item changed after binding.
                        if (item.enable) {
                            // Any earlier selection is cleared and rebound first, so at most one
                            // day is selected at a time. Tapping the same day again goes to
                            // SelectedDayViewHolder, since the selected day is rebound with that
                            // type.
                            selectedItem?.let { selected ->
                                selected.selected = !selected.selected
                                notifyItemChanged(selectedPosition)
                                selectedItem = null
                                selectedPosition = -1
                            }
                            item.selected = !item.selected
                            selectedItem = item
                            // i is the position captured at bind time. Blank and day cells never
                            // move, so it stays valid for the later notifyItemChanged calls.
                            selectedPosition = i
                            // ticket is non-null here because init sets enable only together with
                            // ticket.
                            click(item.ticket!!)
                            notifyItemChanged(i)
                        }
                        NBSActionInstrumentation.onClickEventExit()
                    }
                })
            }
        }
    }

    /**
     * Cell model: blank cells keep every default, and day cells set day and, when a ticket exists
     * for that date, price. enable and ticket are set together.
     */
    data class DayItem(var day: String = "", var price: String = "",
                       var selected: Boolean = false,
                       var enable: Boolean = false,
                       var ticket: Ticket? = null) {
        override fun toString(): String {
            return "DayItem(day=$day, price=$price, selected=$selected, enable=$enable, ticket=$ticket)"
        }
    }
}
