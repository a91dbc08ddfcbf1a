/*
 * Takes a nested child's scroll first: positive dy scrolls this view until scrollY reaches
 * maxScroll (the set height, else the observed view's top). Negative dy scrolls this view back
 * only once the child can scroll up no further.
 */
package com.velrero.vendingmachine.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView

/**
 * 先滚动自身直到观察的视图(分类标签栏)到顶，之后标签栏固定，由内部列表继续滚动
 */
class CustomNestedScrollView2(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {

    private var scrollHeight = 0
    private var observerView: View? = null

    fun setScrollHeight(height: Int) {
        scrollHeight = height
    }

    fun setObserverView(view: View) {
        observerView = view
    }

    private val maxScroll: Int
        get() = if (scrollHeight > 0) scrollHeight else observerView?.top ?: 0

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val dyToConsume = when {
            // E.g. maxScroll 300, scrollY 280, dy 50: 20 is taken here and the child gets the
            // other 30.
            dy > 0 -> minOf(dy, maxScroll - scrollY)
            !target.canScrollVertically(-1) -> maxOf(dy, -scrollY)
            else -> 0
        }
        if (dyToConsume != 0) {
            scrollBy(0, dyToConsume)
            consumed[1] = dyToConsume
        }
    }
}
