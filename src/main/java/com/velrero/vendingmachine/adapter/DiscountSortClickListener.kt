/*
 * Handles a tap on a category header's discount sort control by setting the category's sort mode,
 * rebuilding that category's group and redrawing the list.
 */
package com.velrero.vendingmachine.adapter

import android.view.View
import android.widget.TextView
import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Goods

internal class DiscountSortClickListener(
        private val sortView: TextView,
        private val info: CateNodeInfo,
        private val adapter: MarketProductAdapter,
        private val holder: BaseViewHolder,
        private val goods: Goods,
        private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // If discount sort (1) is already selected, the tap switches to 3, which getComparator
        // leaves unsorted; otherwise it selects 1.
        info.currentSortType = if (sortView.isSelected) {
            3
        } else {
            1
        }

        adapter.setGoodsAfterSort(goods, position)
        adapter.notifyDataSetChanged()
    }
}
