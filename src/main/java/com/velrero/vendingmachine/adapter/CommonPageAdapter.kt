/*
 * Gives a ViewPager2 one goods page per category entry. Each page is built from that entry's
 * category and shop ids.
 */
package com.velrero.vendingmachine.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.velrero.vendingmachine.fragment.GoodsFragment
import com.velrero.vendingmachine.model.ShopDetail

class CommonPageAdapter(
    fragmentActivity: FragmentActivity,
    val title: List<ShopDetail.ItemsEntity>?
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        // A null list counts as zero pages.
        return title?.size ?: 0
    }

    override fun createFragment(position: Int): Fragment {
        // The pager only asks for positions below getItemCount, so a null list never reaches this
        // point.
        val item = title!![position]
        return GoodsFragment.newInstance(item.cate_id, item.shop_id)
    }

}
