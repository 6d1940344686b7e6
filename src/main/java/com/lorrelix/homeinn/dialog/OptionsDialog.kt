/*
 * Shows a list of BusService options as a bottom dialog and passes the tapped one to itemClick.
 * The content view is inflated lazily, set as the dialog content, and then the list and close
 * button are wired up, all in constructor order. Callers chain setOptionTitle and one of the
 * setOptions overloads, which give a BusService array to the inner adapter. Each bound row keeps
 * its option in the view tag, where the click listener reads it back.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.ModuleData
import com.lorrelix.homeinn.util.location.LocationInfo
import kotlinx.android.synthetic.main.dialog_options.view.*
import kotlinx.android.synthetic.main.item_option.view.*

class OptionsDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, private val itemClick: (BusService) -> Unit = { _ -> }) : HomeInnViewDialog(context, theme) {


    init {
        setBottomStyle()
    }

    private val view: View by lazy {
        inflater.inflate(R.layout.dialog_options, null, false)
    }

    init {
        setContentViews(view)
    }

    // This must stay above the init block that reads it, because Kotlin runs property initializers
    // and init blocks in the order they are written.
    private val adapter by lazy { OptionAdapter(context) }

    init {
        view.option_dialog_rv.apply {
            // Pull-to-refresh and load-more are turned off, so the list only shows what setOptions
            // supplies.
            setPullRefreshEnable(false)
            setPullLoadMoreEnable(false)
            layoutManager = LinearLayoutManager(context)
            adapter = this@OptionsDialog.adapter
        }
        view.option_close.setOnClickListener {
            dismiss()
        }
    }

    fun setOptionTitle(title: String): OptionsDialog {
        view.option_dialog_title.text = title
        return this
    }

    private var info: LocationInfo? = null

    fun setLocation(info: LocationInfo?) {
        this.info = info
    }

    fun setOptions(ags: Array<BusService>? = arrayOf()): OptionsDialog {
        adapter.setData(ags)
        return this
    }

    // Each ModuleItem becomes a BusService with only name, android_url, redirect_type and icon
    // copied. Because desc is not copied, these rows always hide the promo text. A null array
    // gives an empty list.
    fun setOptions(ags: Array<ModuleData.ModuleItem>? = arrayOf()): OptionsDialog {
        var options = arrayOf<BusService>()
        ags?.forEach {
            val option = BusService().apply {
                name = it.name
                android_url = it.android_url
                redirect_type = it.redirect_type
                icon = it.icon
            }
            options += option
        }
        adapter.setData(options)
        return this
    }

    inner class OptionAdapter(context: Context) : RecyclerView.Adapter<OptionAdapter.OptionHolder>() {

        private val inflater by lazy { LayoutInflater.from(context) }

        private var mData = arrayOf<BusService>()

        fun setData(ags: Array<BusService>?) {
            // A null array is treated as empty, so getItemCount returns 0 rather than failing.
            mData = ags ?: arrayOf()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = mData.size

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            holder.bind(mData[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder = OptionHolder(inflater.inflate(R.layout.item_option, parent, false))

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(option: BusService) {
                // Holders are reused, so the option is stored on the view each time it is bound.
                // The click listener reads this tag instead of capturing the option.
                itemView.tag = option
                // A null or empty icon hides the image view entirely instead of showing a
                // placeholder.
                if (option.icon.isNullOrEmpty()) {
                    itemView.option_icon.visibility = View.GONE
                } else {
                    itemView.option_icon.visibility = View.VISIBLE
                    (mContext as Activity?).let {
                        // Glide loads only when the activity is not finishing. Otherwise the icon
                        // view stays visible but gets no image.
                        if (it != null && !it.isFinishing) {
                            Glide.with(it)
                                    .load(option.icon)
                                    .placeholder(PlaceholderDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.default_app_icon, mContext.theme), Color.parseColor("#cdcdcd"), 0f, 0.6f))
                                    .error(PlaceholderDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.default_app_icon, mContext.theme), Color.parseColor("#cdcdcd"), 0f, 0.6f))
                                    .into(itemView.option_icon)
                        }
                    }
                }
                itemView.option_name.text = option.name

                // The promo line is shown only when desc has text.
                if (option.desc.isNullOrEmpty()) {
                    itemView.option_promo_text.visibility = View.GONE
                } else {
                    itemView.option_promo_text.visibility = View.VISIBLE
                    itemView.option_promo_text.text = option.desc
                }

                itemView.setOnClickListener {
                    (it.tag as BusService?)?.let {
                        itemClick(it)
                    }
                }

            }
        }

    }

}
