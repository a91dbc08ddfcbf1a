/*
 * Feeds a MagicIndicator CommonNavigator with one tab title per ShopDetail.ItemsEntity and a
 * rounded line indicator under the selected tab. Tapping a title moves the linked ViewPager2 to
 * that page. A null list gives zero tabs.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.ShopDetail
import com.velrero.vendingmachine.utils.dp2px
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class NavigatorAdapter(
    private val data: List<ShopDetail.ItemsEntity>?,
    private val mViewPager: ViewPager2,
) :
    CommonNavigatorAdapter() {
    /**
     * A null list counts as zero tabs rather than failing.
     */
    override fun getCount(): Int {
        return if (data != null) {
            data.size
        } else {
            0
        }
    }

    override fun getTitleView(context: Context?, index: Int): IPagerTitleView {
        return getPagerTitleView(context, index)
    }

    /**
     * The indicator wraps its title's content width and is 8dp tall with a 4dp corner radius,
     * drawn in a single colour.
     */
    override fun getIndicator(context: Context?): IPagerIndicator? {
        val linePagerIndicator =
            LinePagerIndicator(context)
        linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT)
        linePagerIndicator.lineHeight = dp2px(8, context!!)
        linePagerIndicator.roundRadius=dp2px(4, context)
        linePagerIndicator.setColors(ContextCompat.getColor(context, R.color.color_EFD052));
        return linePagerIndicator
    }

    /**
     * Each title fades between grey and dark brown as it becomes selected. The text size is in raw
     * pixels rather than sp, and padding is 32dp on each side.
     */
    private fun getPagerTitleView(context: Context?, index: Int): IPagerTitleView {
        val simplePagerTitleView =
            ColorTransitionPagerTitleView(context)
        simplePagerTitleView.selectedColor = Color.parseColor("#42210B")
        simplePagerTitleView.normalColor = Color.parseColor("#999999")
        simplePagerTitleView.text = data!![index].title
        simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30F)
        // A tap selects the page at the same index as the title, so tab order must match the
        // pager's page order.
        simplePagerTitleView.setOnClickListener {
            mViewPager.currentItem = index
        }
        val padding: Int = dp2px(32, context!!).toInt()
        simplePagerTitleView.setPadding(padding, 0, padding, 0)
        return simplePagerTitleView
    }
}
