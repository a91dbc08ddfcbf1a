/*
 * Adapter for a row of sub-categories that keeps one selected position, marks that row selected
 * and can scroll the given RecyclerView to it. Clicks and lookups by category id both go through
 * setSelectPosition, which rebinds every row so the old highlight is cleared.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.CateNodeInfo

/**
 * 子分类横向列表：选中项高亮，点击或列表滚动到某分类时选中并滚动到它
 */
class SubCategoryAdapter(context: Context, private val recyclerView: RecyclerView) :
    BaseRvAdapter<CateNodeInfo>(context) {

    /**
     * Starts at 0, so the first item is highlighted before any choice is made.
     */
    private var selectPosition = 0

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.list_item_sub_category_layout
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        holder.setText(item.title, R.id.tv_name)
        holder.itemView.isSelected = position == selectPosition
        holder.itemView.setOnClickListener {
            // Uses the position captured when the row was bound; the selection is set before the
            // listener runs, so the listener already sees it chosen.
            setSelectPosition(position, true)
            listener?.onItemClick(position, item)
        }
    }

    fun getItem(position: Int): CateNodeInfo? = data.getOrNull(position)

    fun setSelectPosition(position: Int, scroll: Boolean) {
        selectPosition = position
        notifyDataSetChanged()
        // An out-of-range position is still stored, leaving no row highlighted, but no scroll is
        // attempted.
        if (scroll && position in data.indices) {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    fun setAndGetSelectPositionByCate(cateId: String): Int {
        // Returns -1 when no item has this id and leaves the selection alone; a match that is
        // already selected causes no rebind or scroll. Example: ids a, b, c with 0 selected and c
        // requested returns 2 and scrolls there.
        val position = data.indexOfFirst { it.cate_id == cateId }
        if (position >= 0 && position != selectPosition) {
            setSelectPosition(position, true)
        }
        return position
    }
}
