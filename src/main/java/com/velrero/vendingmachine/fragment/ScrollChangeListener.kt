/*
 * Reports which category a list backed by MarketProductAdapter is showing as it scrolls. On each
 * scroll it takes the first visible position, and if that position changed it reads the row's
 * category id: cat_id for a product row, cateNodeInfo.cate_id for a category node.
 * onCateChangeListener is called only when that id differs from the last one reported.
 */
package com.velrero.vendingmachine.fragment

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.adapter.MarketProductAdapter

class ScrollChangeListener : RecyclerView.OnScrollListener() {

    private val TAG = javaClass.canonicalName

    /**
     * Last category id passed to the listener, so the same category is never reported twice in a
     * row.
     */
    private var preCateId: String = ""

    var onCateChangeListener: ((String) -> Unit)? = null

    /**
     * Starts at -1, so the first real position is always examined.
     */
    private var prePosition = -1
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val manager = recyclerView.layoutManager
        Log.e(TAG, "isSmoothScrolling:${manager?.isSmoothScrolling}")
        // Scroll events that arrive while the layout manager is smooth scrolling are ignored, so a
        // smooth scroll reports no categories along its path.
        if (manager?.isSmoothScrolling == true) {
            return
        }
        val position =
            (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        if (position != null) {
            // A negative position, which means nothing is laid out, is skipped. Example:
            // first-visible positions 3, 3, 4 examine only 3 and 4.
            if (position >= 0 && prePosition != position) {
                prePosition = position
                (recyclerView.adapter as? MarketProductAdapter)?.run {
                    when (getItemViewType(position)) {
                        // goods item
                        MarketProductAdapter.VIEW_TYPE_PRODUCT -> {
                            getTrueItemData(position).run {
                                // A product with a null cat_id leaves preCateId unchanged and
                                // reports nothing.
                                if (cat_id != null && cat_id != preCateId) {
                                    onCateChangeListener?.invoke(cat_id)
                                    preCateId = cat_id
                                }
                            }
                        }
                        // category node item
                        MarketProductAdapter.VIEW_TYPE_CATE_NODE -> {
                            getTrueItemData(position).cateNodeInfo.run {
                                if (this != null && cate_id != preCateId) {
                                    onCateChangeListener?.invoke(cate_id)
                                    preCateId = cate_id
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
