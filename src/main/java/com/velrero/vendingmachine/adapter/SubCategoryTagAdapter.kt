/*
 * Tag adapter for a wrapping sub-category layout, built on the list it is given, that highlights
 * one position.
 */
package com.velrero.vendingmachine.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.CateNodeInfo
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

/**
 * 子分类标签：展开后按行排列，选中项高亮
 */
class SubCategoryTagAdapter(private val list: ArrayList<CateNodeInfo>) : TagAdapter<CateNodeInfo>(list) {

    private var selectPosition = 0

    /**
     * Inflates a new TextView on each call and marks it selected when its position matches.
     */
    override fun getView(parent: FlowLayout, position: Int, t: CateNodeInfo): View {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_sub_category_tag_layout, parent, false) as TextView
        view.text = t.title
        view.isSelected = position == selectPosition
        return view
    }

    /**
     * Only stores the position; views already shown keep their state until getView builds them
     * again.
     */
    fun setSelectPosition(position: Int) {
        selectPosition = position
    }

    /**
     * Both helpers change the same list object that was passed to the constructor.
     */
    fun clearData() = list.clear()

    fun addData(data: List<CateNodeInfo>) = list.addAll(data)
}
