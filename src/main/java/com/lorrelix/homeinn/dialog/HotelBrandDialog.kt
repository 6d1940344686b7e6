/*
 * Bottom-sheet dialog that lets the user pick hotel brands grouped by category, with one list of
 * categories and one list of the current category's brands. Selection lives in three maps:
 * selected brands keyed by code, categories that have at least one selected brand, and a
 * per-category flag for whether every brand is selected. The two inner adapters read these maps
 * and currentCate when drawing rows. Their click handlers change the maps and then notify both
 * adapters so the markers stay consistent. The done button hands the selected-brand map to the
 * done callback, and setSelBrand can preload a selection after construction.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.data.BrandRepository

class HotelBrandDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom
                       , val done: ((HashMap<String,Brand>) -> Unit) = {})
    :BaseDialog(context,theme) {
    private val brand : View
    // Category name to one selected brand of that category; the key being present is what marks
    // the category in the category list.
    private val selCategMap : HashMap<String,Brand> = hashMapOf()
    // Selected brands keyed by brand code; this is the map passed to done.
    private val selBrandMap : HashMap<String,Brand> = hashMapOf()
    // Category name to true when every brand of that category is selected; this drives the checker
    // on the whole-category row.
    private val allCategMap : HashMap<String, Boolean> = hashMapOf()
    // Brands of each category, loaded once in init and read by all the selection helpers.
    private val dataMap : HashMap<String, List<Brand>> = hashMapOf()
    private var category : List<Brand>
    private var currentCate : String
    // Brands shown by brandAdapter; replaced whenever currentCate changes.
    private var curBrands : List<Brand>
    private var cateAdapter : CategoryAdapter
    private var brandAdapter : BrandAdapter

    init {
        setBottomStyle()
        brand = inflater.inflate(R.layout.dialog_brand_sel,null,false)
        setContentViews(brand)
        category = BrandRepository.getCategories(mContext,0)
        category.forEach {
            // Every category's brands are loaded up front, so the helpers can work on categories
            // that are not currently shown.
            dataMap.put(it.category,BrandRepository.getBrandsByCategory(mContext,it.category,0))
            allCategMap.put(it.category,false)
        }
        currentCate = if(category.isNotEmpty()) category[0].category else ""
        // With no categories, curBrands falls back to an empty list, so brandAdapter reports zero
        // rows.
        curBrands = dataMap[currentCate] ?: arrayListOf()
        cateAdapter = CategoryAdapter()
        brandAdapter = BrandAdapter()
        brand.findViewById<ListView>(R.id.category_list).adapter = cateAdapter
        brand.findViewById<ListView>(R.id.brand_list).adapter = brandAdapter

        brand.findViewById<View>(R.id.done).setOnClickListener {
            // Passes the dialog's own selBrandMap, not a copy, and then closes the dialog.
            done(selBrandMap)
            dismiss()
        }

        brand.findViewById<View>(R.id.clear_all).setOnClickListener {
            // Clears all three maps but keeps currentCate and curBrands, so the same category
            // stays open with nothing checked.
            selCategMap.clear()
            selBrandMap.clear()
            allCategMap.clear()
            cateAdapter.notifyDataSetChanged()
            brandAdapter.notifyDataSetChanged()
        }
    }

    // Replaces the selection with the given code-to-brand map and rebuilds both derived maps from
    // it, recomputing the all-selected flag for each category it touches. For example, if 2 of a
    // category's 3 brands are passed, the category is marked but its flag is false.
    fun setSelBrand(brands : HashMap<String, Brand>){
        selBrandMap.clear()
        selCategMap.clear()
        allCategMap.clear()
        selBrandMap.putAll(brands)
        brands.values.forEach { selCategMap.put(it.category,it) }
        selCategMap.values.forEach {
            allCategMap.put(it.category,isAllCategorySel(it.category))
        }
        cateAdapter.notifyDataSetChanged()
        brandAdapter.notifyDataSetChanged()
    }

    // Removes every brand of the category from the selection; unknown categories are ignored.
    private fun clearCategoryBrand(cate : String){
        dataMap[cate].apply {
            if(this != null && this.isNotEmpty()){
                forEach {
                    selBrandMap.remove(it.code)
                }
            }
        }
    }

    // Selects every brand of the category; entries are keyed by code, so brands already selected
    // are overwritten.
    private fun addAllCategoryBrand(cate: String){
        dataMap[cate].apply {
            if(this != null && this.isNotEmpty()){
                forEach {
                    selBrandMap.put(it.code,it)
                }
            }
        }

    }

    // True only when every listed brand of the category is in selBrandMap. With 2 of 3 selected,
    // count is 2, not 3, so the result is false; unknown or empty categories also give false.
    private fun isAllCategorySel(cate : String) : Boolean{
        dataMap[cate].apply {
            if(this != null && this.isNotEmpty()){
                val count = this.count { selBrandMap[it.code] != null }
                return count == this.size
            }
        }
        return false
    }

    // True when at least one brand of the category is selected; false for unknown or empty
    // categories.
    private fun isCategorySel(cate : String) : Boolean{
        dataMap[cate].apply {
            if(this != null && this.isNotEmpty()){
                val count = this.count { selBrandMap[it.code] != null }
                return count > 0
            }
        }
        return false
    }


    // Draws one row per category, marking categories that have a selection and highlighting the
    // one currently shown.
    inner class CategoryAdapter : BaseAdapter(){
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(R.layout.item_sel_brand_category,null,false)
            val cate = category[pos]
            view.findViewById<TextView>(R.id.category_name).text = cate.category
            if(selCategMap[cate.category] != null){
                view.findViewById<View>(R.id.category_sel_tag).visibility = View.VISIBLE
            }else{
                view.findViewById<View>(R.id.category_sel_tag).visibility = View.GONE
            }
            //更改当前分类按钮样式
            if(cate.category == currentCate){
                view.findViewById<View>(R.id.sel_tag).visibility = View.VISIBLE
                view.setBackgroundColor(ResourcesCompat.getColor(mContext.resources,R.color.white_bg_color,mContext.theme))
            }else{
                view.findViewById<View>(R.id.sel_tag).visibility = View.GONE
                view.setBackgroundColor(ResourcesCompat.getColor(mContext.resources,R.color.gray_bg_color,mContext.theme))
            }
            // The row's Brand is stored as the tag so the click handler knows which category to
            // open.
            view.tag = cate
            view.setOnClickListener {
                val tag = it.tag as Brand?
                if(tag != null){
                    if(tag.category == currentCate){
                        //选择了当前分类
                    }
                    currentCate = tag.category
                    // Switching category reloads the brand list and redraws both lists so the
                    // highlight moves.
                    curBrands = dataMap[currentCate]!!
                    brandAdapter.notifyDataSetChanged()
                    notifyDataSetChanged()
                }
            }
            return view
        }

        override fun getItem(pos: Int): Any {
            return category[pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            return category.size
        }
    }

    // Lists the current category's brands behind an extra first row that toggles the whole
    // category.
    inner class BrandAdapter : BaseAdapter(){
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val view  = convertView ?: inflater.inflate(R.layout.item_brand_checker,null,false)
            // Row 0 is the whole-category toggle; it stores the first brand as its tag only to
            // learn the category.
            if(pos == 0){
                view.findViewById<TextView>(R.id.brand_name_text).text = "全部品牌"
                val cate = curBrands[0].category
                //全品牌按钮设置选择状态
                val b = allCategMap[cate]
                view.findViewById<View>(R.id.checker).isSelected = b == true
                view.tag = curBrands[0]
                view.setOnClickListener {
                    val tag = it.tag as Brand?
                    if(tag != null){
                        val category = tag.category
                        // Flips the all-selected flag; turning it on selects every brand of the
                        // category, and turning it off drops them all and unmarks the category.
                        val b = allCategMap[cate] != true
                        allCategMap.put(category,b)
                        if(b){
                            selCategMap.put(category,curBrands[0])
                            addAllCategoryBrand(tag.category)
                        }else{
                            selCategMap.remove(category)
                            clearCategoryBrand(tag.category)
                        }
                        cateAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            }else{
                // Brand rows are shifted by one for the toggle row: with 3 brands getCount is 4,
                // and row 2 shows curBrands[1].
                val b = curBrands[pos-1]
                view.findViewById<TextView>(R.id.brand_name_text).text = b.name
                val i = selBrandMap[b.code]
                view.findViewById<View>(R.id.checker).isSelected = i != null
                view.tag = b
                view.setOnClickListener {
                    val tag = it.tag as Brand?
                    if(tag != null){
                        val sel = selBrandMap[tag.code]
                        if(sel != null){
                            // Deselecting any brand means the category is no longer fully
                            // selected; selecting recomputes the flag, which turns true once the
                            // last missing brand is added.
                            selBrandMap.remove(sel.code)
                            allCategMap.put(tag.category,false)
                        }else{
                            selBrandMap.put(tag.code,tag)
                            allCategMap.put(tag.category,isAllCategorySel(tag.category))
                        }
                        // The category marker follows whether any brand of that category is still
                        // selected.
                        if(isCategorySel(tag.category)){
                            selCategMap.put(tag.category,tag)
                        }else{
                            selCategMap.remove(tag.category)
                        }
                        cateAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            }
            return view
        }

        /**
         * Returns null; rows carry their Brand through view tags instead.
         */
        override fun getItem(pos: Int): Any? {
            return null
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            // An empty category yields no rows at all, not even the toggle row.
            return if(curBrands.isEmpty()) 0 else curBrands.size + 1
        }
    }

}
