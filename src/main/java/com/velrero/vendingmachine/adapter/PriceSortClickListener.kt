/*
 * Handles a tap on a category header's price sort control by moving the category to the next price
 * mode, rebuilding that category's group and redrawing the list.
 */
package com.velrero.vendingmachine.adapter

import android.view.View
import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Goods

internal class PriceSortClickListener(private val info: CateNodeInfo,
                                 private val adapter: MarketProductAdapter,
                                 private val holder: BaseViewHolder,
                                 private val goods: Goods,
                                 private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // Cycles: price ascending -> price descending -> unsorted -> price ascending
        info.currentSortType = when (info.currentSortType) {
            4 -> {
                5
            }
            5 -> {
                3
            }
            else -> {
                // Any other mode, including discount (1) or sales (2), switches to price
                // ascending.
                4
            }
        }
        adapter.setGoodsAfterSort(goods,position)
        adapter.notifyDataSetChanged()
    }
}
