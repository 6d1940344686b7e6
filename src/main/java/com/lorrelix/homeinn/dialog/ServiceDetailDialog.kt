/*
 * Shows a bottom-styled list of services for a set of string keys. Each key is looked up in the
 * map that BrandRepository.serviceMap() returns when the dialog is built. The inner adapter turns
 * each match into a row with an icon and a name. Callers use show(ics), which loads the keys into
 * the adapter and then opens the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.BrandRepository
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog

/**
 * 查看服务项内容dialog
 */
class ServiceDetailDialog(context: Context, themeResId: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, themeResId) {

    private val map = BrandRepository.serviceMap()

    private val adapter: ServiceAdapter

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_service_detail, null, false)
        view.findViewById<View>(R.id.close_dialog).setOnClickListener { dismiss() }
        adapter = ServiceAdapter()
        view.findViewById<ListView>(R.id.service_list).adapter = adapter
        setContentViews(view)
    }

    private inner class ServiceAdapter : BaseAdapter() {

        private var icons: Array<String> = arrayOf()

        fun setData(icons: Array<String>?) {
            // A null array is stored as an empty one, so getCount returns 0 and the list shows no
            // rows.
            this.icons = icons ?: arrayOf()
            notifyDataSetChanged()
        }

        override fun getCount(): Int = icons.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled row is reused as it is, and both of its views are overwritten below, so
            // no stale icon or name is left on it.
            val view = convertView ?: inflater.inflate(R.layout.item_service_icon, null)
            // A key that is missing from the map gives null, so the row falls back to image
            // resource 0 and the label_no_content string.
            val icon = map[icons[position]]
            view.findViewById<ImageView>(R.id.service_icon).setImageResource(icon?.iconRes ?: 0)
            view.findViewById<TextView>(R.id.service_name).setText(icon?.nameRes ?: R.string.label_no_content)
            return view

        }

        override fun getItem(position: Int): Any? = null


        override fun getItemId(position: Int): Long = 0L

    }

    fun show(ics: Array<String>) {
        adapter.setData(ics)
        show()
    }
}
