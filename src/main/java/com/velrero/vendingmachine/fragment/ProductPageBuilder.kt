/*
 * Builds one product page for the fragment's vertical pager: a full-size RecyclerView with a
 * linear layout and a MarketProductAdapter. Count changes on that adapter refresh the cart, and
 * item clicks open the detail screen. A scroll listener keeps the sub-category selection in both
 * selectors in step with the category scrolled into view.
 */
package com.velrero.vendingmachine.fragment

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.MainActivity
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.adapter.MarketProductAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class ProductPageBuilder(private val fragment: SuperMarketFragment) :
    () -> RecyclerView {
    override fun invoke(): RecyclerView {
        val context = fragment.requireContext()
        val view = RecyclerView(context)
        view.layoutParams =
            ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        view.layoutManager = LinearLayoutManager(view.context)
        view.adapter = MarketProductAdapter(view.context).apply {
            onCountChangeListener = { fragment.updateShopCar() }
            onItemClickListener2 = fragment::goShopGoodsDetail
        }
        (view.adapter as MarketProductAdapter).run {
            setOrderingPersonBean(fragment.orderingPersonBean)
            // The cast requires the RecyclerView's context to be the MainActivity; any other
            // context throws ClassCastException.
            setShopActivityObject(view.context as MainActivity)
        }
        view.itemAnimator = null
        val listener = ScrollChangeListener()
        // A negative position means the category is not in the sub-category list, so the selection
        // stays as it is.
        listener.onCateChangeListener = {
            val position = fragment.subCategoryAdapter.setAndGetSelectPositionByCate(it)
            if (position >= 0) {
                fragment.subCategoryTagAdapter.setSelectPosition(position)
                fragment.subCategoryTagAdapter.notifyDataChanged()
                val flowLayout =
                    fragment.view!!.findViewById<TagFlowLayout>(R.id.tfl_sub_category)
                flowLayout.interceptClickEvent(position)
            }
        }
        view.addOnScrollListener(listener)
        return view
    }
}
