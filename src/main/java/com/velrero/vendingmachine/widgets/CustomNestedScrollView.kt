/*
 * Lets this scroll view take a nested child's scroll before the child does. A move toward the end
 * (dy > 0) is taken while this view can still scroll that way. A pull-down is taken only when the
 * child is already at its top, this view is not, and setDisallowConsumePullDown has not blocked
 * it.
 */
package com.velrero.vendingmachine.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * 超市页的外层滚动：上滑先收起顶部再滚动内容；下拉时内容到顶才展开顶部，
 * 翻到后面的分类页(或展开子分类)时不再展开顶部，下拉交给分页视图
 */
class CustomNestedScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {

    private var observableView: View? = null
    private var disallowConsumePullDown = false

    /** 与内容一同滚动的视图(左侧分类列表)：内容区高度跟随本视图 */
    fun setObservableView(view: View) {
        observableView = view
    }

    fun setDisallowConsumePullDown(disallow: Boolean) {
        disallowConsumePullDown = disallow
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each resize copies this view's height to the observed view.
        observableView?.let { it.layoutParams = it.layoutParams.apply { height = h } }
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val consume = if (dy > 0) canScrollVertically(1)
        else !disallowConsumePullDown && !target.canScrollVertically(-1) && canScrollVertically(-1)
        if (consume) {
            val oldScrollY = scrollY
            scrollBy(0, dy)
            // Reports the distance actually moved, which can be less than dy at an edge; the child
            // gets the rest.
            consumed[1] = scrollY - oldScrollY
        }
    }
}
