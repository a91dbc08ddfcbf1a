/*
 * Vertical pager that shows one page at a time using two content views made by contentBuilder, one
 * visible and one hidden overlay, with a header laid out above them and a footer below. A drag, by
 * direct touch or by nested scroll from an inner scrolling child, moves the header or footer
 * together with the visible page. On release the drag either springs back or slides the overlay in
 * while the page slides out, after which the two content views swap roles and currentPosition
 * changes. At the first and last pages, unused nested scroll goes on to an outer nested scrolling
 * parent.
 */
package com.velrero.vendingmachine.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.view.NestedScrollingChild2
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent2
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat

class VerticalPageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attributeSet, defStyleAttr), NestedScrollingParent2, NestedScrollingChild2 {

    private val TAG = VerticalPageView::class.java.canonicalName
    private var contentView: View? = null
    private var overlayerContentView: View? = null

    /**
     * Drag direction; it stays fixed while a drag lasts and goes back to STATE_NULL when an
     * animation ends or the drag is pulled back to rest.
     */
    private var currentState: Int = STATE_NULL
    /**
     * Set while a rebound or page slide runs, and also during the delay before a slide starts;
     * touches and nested pre-scrolls are swallowed while it is true.
     */
    private var isInAnimationProcess = false
    /**
     * Y of the press, used to get the total drag direction; dy and lastY instead track the step
     * between two move events.
     */
    private var downY = 0f
    private var dy = 0f
    private var lastY = 0f
    private val nestedParent = NestedScrollingParentHelper(this)
    private val nestedChildHelper = NestedScrollingChildHelper(this)

    /**
     * 当前内容视图
     */
    val currentContentView: View?
        get() = contentView

    /**
     * 顶部视图
     */
    var headerView: View? = null
        set(value) {
            field?.let {
                removeView(it)
            }
            field = value
            value?.let { addView(it) }
        }

    /**
     * 底部视图
     */
    var footerView: View? = null
        set(value) {
            field?.let {
                removeView(it)
            }
            field = value
            value?.let { addView(it) }
        }

    /**
     * 内容视图构造器
     */
    var contentBuilder: (() -> View)? = null
        set(value) {
            if (field == null) {
                field = value
            }
            field?.let {
                contentView?.let { view -> removeView(view) }
                overlayerContentView?.let { view -> removeView(view) }
                contentView = it()
                overlayerContentView = it()
                addView(contentView)
                addView(overlayerContentView)
            }
        }

    /**
     * 当项目改变监听
     */
    var onPageChangeListener: ((Int, View) -> Unit)? = null

    /**
     * nestedChildHelper is declared above this block, so it already exists when this setter runs.
     */
    init {
        isNestedScrollingEnabled = true
    }

    private var currentPosition: Int = 0

    val postion: Int
        get() = currentPosition

    /**
     * Highest page index; a pull up is ignored once currentPosition reaches it.
     */
    var maxPosition = 0

    /**
     * State codes compared only with each other.
     */
    companion object {
        const val STATE_PULL_UP = 19
        const val STATE_PULL_DOWN = 18
        const val STATE_NULL = 20
    }


    /**
     * Every child gets the parent's own specs, and this view always takes the full size those
     * specs give. The overlay's height is read before and after measuring, so the overlay is
     * hidden only on the first pass that gives it a height; later passes leave its visibility to
     * the animations.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 测量之前的高度
        val preHiddenHeight = overlayerContentView?.measuredHeight ?: 0
        for (i in 0 until childCount) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        }
        // 测量之后的高度
        val lastHiddenHeight = overlayerContentView?.measuredHeight ?: 0
        // 第一次测量时把底层View隐藏
        if (preHiddenHeight <= 0 && lastHiddenHeight > 0) {
            Log.e("onMeasure", "隐藏")
            overlayerContentView?.visibility = View.GONE
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * The header sits just above the top edge and is seen only when moved down. Both content views
     * share the same spot, and the footer starts where the visible content ends, so it is seen
     * only when moved up.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        headerView?.layout(0, -headerView!!.measuredHeight, headerView!!.measuredWidth, 0)
        var bottom = 0 + (contentView?.let {
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            it.measuredHeight
        } ?: 0)
        overlayerContentView?.layout(0, 0, overlayerContentView!!.measuredWidth, overlayerContentView!!.measuredHeight)

        footerView?.layout(0, bottom, footerView!!.measuredWidth, bottom + footerView!!.measuredHeight)
        bottom += footerView?.measuredHeight ?: 0
    }

    /**
     * Drags are handled here only when the header, footer and content all exist. A press, moves
     * and a release that give no drag direction leave the state at STATE_NULL, so doAnimation does
     * nothing.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)
        if (contentView != null && headerView != null && footerView != null) {
            if (isInAnimationProcess) {
                return true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastY = event.y
                    downY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // The state comes from the whole drag since the press, while dy is the step
                    // since the last move. For example, lastY 500 and event.y 480 give dy 20,
                    // which moves the footer and page up by 20 pixels.
                    currentState = judgeCurrentState(downY - event.y)
                    dy = lastY - event.y
                    lastY = event.y

                    if (currentState == STATE_PULL_UP && currentPosition < maxPosition) {
                        translationOnPullUp(dy)
                    } else if (currentState == STATE_PULL_DOWN && currentPosition > 0) {
                        translationOnPullDown(dy)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    doAnimation()
                }

            }
            return true
        } else {
            return super.onTouchEvent(event)
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.actionMasked == MotionEvent.ACTION_DOWN) {
            // Stops the parent from taking over the gesture, so the drag reaches this view or its
            // nested children.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 选择要跳转的页码
     */
    fun selectPosition(position: Int) {
        if (isInAnimationProcess) return
        startAnimation(position)
    }

    // 滑动动画
    private fun doAnimation() {
        if (this.currentState == STATE_NULL) {
            return
        }
        // 其他情况
        if (Math.abs(headerView!!.translationY) < headerView!!.measuredHeight * 2 && this.currentState == STATE_PULL_DOWN) {
            startReboundAnimation()
        } else if (Math.abs(footerView!!.translationY) < footerView!!.measuredHeight * 2 && this.currentState == STATE_PULL_UP) {
            startReboundAnimation()
        } else {
            startAnimation()
        }
    }

    @Suppress("UNUSED_EXPRESSION")
    private fun startAnimation(position: Int = -1) {
        var animator: ValueAnimator? = null
        var anmiatorcChild: ValueAnimator? = null
        // New position, worked out from currentPosition whenever it is invoked. Nothing changes
        // currentPosition between the call before the slide and the call when it ends, so both
        // calls give the same value, for example 4 when pulling up from page 3.
        var action: () -> Int

        // Pulling down brings the previous page in from above. The header and page move down by
        // one page height, starting from where the drag left them.
        if (this.currentState == STATE_PULL_DOWN) {
            // 覆盖层页面移入
            overlayerContentView!!.translationY = -overlayerContentView!!.measuredHeight.toFloat()
            animator = ValueAnimator.ofFloat(overlayerContentView!!.translationY, 0f)
            // 当前页面和顶部视图移出
            anmiatorcChild = ValueAnimator.ofFloat(headerView!!.translationY, headerView!!.translationY + overlayerContentView!!.height)
            anmiatorcChild.addUpdateListener { animator ->
                contentView!!.translationY = animator.animatedValue as Float
                headerView!!.translationY = animator.animatedValue as Float
            }
            action = {
                currentPosition - 1
            }
        } else if (this.currentState == STATE_PULL_UP) {
            // 覆盖层页面移入
            overlayerContentView!!.translationY = overlayerContentView!!.measuredHeight.toFloat()
            animator = ValueAnimator.ofFloat(overlayerContentView!!.translationY, 0f)

            // 当前页面和底部视图移出
            anmiatorcChild = ValueAnimator.ofFloat(footerView!!.translationY, footerView!!.translationY - overlayerContentView!!.measuredHeight)
            anmiatorcChild.addUpdateListener { animator ->
                contentView!!.translationY = animator.animatedValue as Float
                footerView!!.translationY = animator.animatedValue as Float
            }

            action = {
                currentPosition + 1
            }
        } else {
            // No drag is in progress, so the jump direction comes from the sign of position -
            // currentPosition. Only the page moves out; the header and footer keep their place.
            if (position < 0 || position == currentPosition) {
                return
            }
            if (position - currentPosition > 0) {
                // 覆盖层页面移入
                overlayerContentView!!.translationY = overlayerContentView!!.measuredHeight.toFloat()
                animator = ValueAnimator.ofFloat(overlayerContentView!!.translationY, 0f)

                // 当前页面移出
                anmiatorcChild = ValueAnimator.ofFloat(0f, -contentView!!.measuredHeight.toFloat())
            } else {
                // 覆盖层页面移入
                overlayerContentView!!.translationY = -overlayerContentView!!.measuredHeight.toFloat()
                animator = ValueAnimator.ofFloat(overlayerContentView!!.translationY, 0f)

                // 当前页面移出
                anmiatorcChild = ValueAnimator.ofFloat(0f, contentView!!.measuredHeight.toFloat())
            }
            anmiatorcChild.addUpdateListener { animator ->
                contentView!!.translationY = animator.animatedValue as Float
            }
            action = {
                position
            }
        }
        animator.addUpdateListener { animator -> overlayerContentView!!.translationY = (animator.animatedValue as Float) }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(anmiatorcChild, animator)
        animatorSet.duration = 200
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.addListener(object : Animator.AnimatorListener {
            // All translations go back to zero before the swap, so the new visible view sits at
            // its laid-out place and the old one is hidden for reuse.
            override fun onAnimationEnd(animation: Animator) {
                this@VerticalPageView.currentState = STATE_NULL
                this@VerticalPageView.isInAnimationProcess = false
                headerView!!.translationY = 0f
                contentView!!.translationY = 0f
                footerView!!.translationY = 0f

                val tempView = this@VerticalPageView.overlayerContentView
                this@VerticalPageView.overlayerContentView = this@VerticalPageView.contentView
                this@VerticalPageView.contentView = tempView
                overlayerContentView!!.visibility = View.GONE

                currentPosition = action.invoke()
                Log.e("position", currentPosition.toString())
            }

            override fun onAnimationStart(animation: Animator) {
                overlayerContentView!!.visibility = View.VISIBLE
                this@VerticalPageView.isInAnimationProcess = true
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        // Runs before the swap, so overlayerContentView here is the view that becomes
        // currentContentView when the slide ends.
        onPageChangeListener ?.let { it(action.invoke(), overlayerContentView!!) }

        val runnale = Runnable { animatorSet.start() }
        // Set before the 50 ms delay, so touches and nested scrolls during the delay cannot start
        // another drag or slide.
        isInAnimationProcess = true
        postDelayed(runnale, 50)
    }

    /**
     * 回弹动画处理
     */
    private fun startReboundAnimation() {
        // The header or footer and the page move back to zero together with the same value, so
        // they stay joined as they return. The state stays set until the end, which lets the
        // update listener choose which view to move.
        val animator: ValueAnimator
        if (this.currentState == STATE_PULL_DOWN) {
            animator = ValueAnimator.ofFloat(headerView!!.translationY, 0f)
        } else {
            animator = ValueAnimator.ofFloat(footerView!!.translationY, 0f)
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                this@VerticalPageView.currentState = STATE_NULL
                this@VerticalPageView.isInAnimationProcess = false
            }

            override fun onAnimationStart(animation: Animator) {
                this@VerticalPageView.isInAnimationProcess = true
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.addUpdateListener { animator ->
            if (currentState == VerticalPageView.STATE_PULL_DOWN) {
                headerView!!.translationY = animator.animatedValue as Float
            } else {
                footerView!!.translationY = animator.animatedValue as Float
            }
            contentView!!.translationY = animator.animatedValue as Float
        }
        animator.duration = 100
        animator.interpolator = LinearInterpolator()
        animator.start()
    }

    /**
     * 跟随手指拖动处理
     * @param dy 滑动高度
     */
    private fun translationOnPullUp(dy: Float) {
        if (footerView!!.translationY - dy > 0) {
            footerView!!.translationY = 0f
            contentView!!.translationY = 0f
        } else {
            footerView!!.translationY = footerView!!.translationY - dy
            contentView!!.translationY = contentView!!.translationY - dy
        }
    }

    /**
     * 跟随手指拖动的处理方法
     * @param dy 滑动高度
     */
    private fun translationOnPullDown(dy: Float) {
        if (headerView!!.translationY - dy < 0) {
            headerView!!.translationY = 0f
            contentView!!.translationY = 0f
        } else {
            headerView!!.translationY = headerView!!.translationY - dy
            contentView!!.translationY = contentView!!.translationY - dy
        }
    }

    /**
     * 判断当前的状态
     * @return 当前状态，int值
     * @param oretation 判断的数据
     */
    private fun judgeCurrentState(oretation: Float): Int {
        if (currentState != STATE_NULL) {
            return currentState
        }
        return if (oretation > 0) {
            STATE_PULL_UP
        } else {
            STATE_PULL_DOWN
        }
    }


    /**
     * Runs before the inner child scrolls. It takes the scroll for itself only when the child
     * cannot scroll that way any more, or when the header or footer is already moved. Fling
     * scrolls are never consumed here.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (this.isInAnimationProcess) {
            consumed[0] = dx
            consumed[1] = dy
            return
        }

        // 第一页且向上滚动时先分发给父级处理
        if (currentPosition == 0 && dy > 0 && dispatchNestedPreScroll(dx, dy, consumed, null, type)) {
            return
        }

        // 手势
        if (type == ViewCompat.TYPE_TOUCH) {
            val canVerScroll = target.canScrollVertically(dy)

            // The direction is set only once the child reaches its edge, so ordinary list
            // scrolling does not start a page drag.
            if (this.currentState === STATE_NULL && !canVerScroll) {
                this.currentState = judgeCurrentState(dy.toFloat())
            }
            // 子view可以滚动且头尾都没有偏移时交给子view
            if (canVerScroll && (footerView!!.translationY == 0f && headerView!!.translationY == 0f)) {
                return
            }

            when (this.currentState) {
                STATE_PULL_UP -> {
                    // With negative dy the finger moves down, which shrinks a pull-up. Once the
                    // footer is back at rest the state is cleared, so the child can scroll again.
                    if (dy < 0) {
                        // 还可以滑动的时候，就由自己处理
                        if (footerView!!.translationY < 0) {
                            translationOnPullUp(dy.toFloat())
                            consumed[1] = dy
                        } else {
                            currentState = STATE_NULL
                        }
                    } else {
                        if (currentPosition < maxPosition) {
                            translationOnPullUp(dy.toFloat())
                            consumed[1] = dy
                        }
                    }
                }

                STATE_PULL_DOWN -> {
                    // 第一页除外
                    if (dy < 0) {
                        if (currentPosition > 0) {
                            translationOnPullDown(dy.toFloat())
                            consumed[1] = dy
                        }
                    } else {
                        if (headerView!!.translationY > 0) {
                            // 还可以滑动的时候
                            translationOnPullDown(dy.toFloat())
                            consumed[1] = dy
                        } else {
                            // 还原为null状态
                            currentState = STATE_NULL
                        }
                    }
                }
            }
        }
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return nestedChildHelper.isNestedScrollingEnabled
    }

    /**
     * Ends the nested scroll this view passed on to its own parent. It then treats the end of a
     * touch-driven nested drag like a finger release and runs doAnimation, unless an animation
     * already runs.
     */
    override fun onStopNestedScroll(target: View, type: Int) {
        nestedParent.onStopNestedScroll(target, type)
        stopNestedScroll(type)
        // STATE_NULL整个流程结束
        if (this.currentState != STATE_NULL && type == ViewCompat.TYPE_TOUCH && !isInAnimationProcess) {
            doAnimation()
        }
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        nestedParent.onNestedScrollAccepted(child, target, axes, type)
        // Also starts a nested scroll as a child, so that the later dispatchNestedPreScroll and
        // dispatchNestedScroll calls can reach an outer parent.
        val result = startNestedScroll(SCROLL_AXIS_VERTICAL, type)
        Log.e(TAG, "result:" + result)
    }

    /**
     * 子view未消费的滚动分发给父级
     */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // 手势
        if (type == ViewCompat.TYPE_TOUCH) {
            // Passes on only the child's unused vertical scroll, and only at the edges where no
            // page turn is possible: the last page while pulling up, or the first page while
            // pulling down. Fling leftovers are passed on only at the first page, whatever their
            // direction.
            if (currentPosition == maxPosition && currentState === STATE_PULL_UP) {
                dispatchNestedScroll(0, 0, 0, dyUnconsumed, null, type)
            }

            if (currentPosition <= 0 && this.currentState === STATE_PULL_DOWN) {
                dispatchNestedScroll(0, 0, 0, dyUnconsumed, null, type)
            }
        }
        // 惯性
        else {
            if (currentPosition <= 0) {
                dispatchNestedScroll(0, 0, 0, dyUnconsumed, null, type)
            }
        }
    }

    // 以下部分为NestedScrollingChild的实现
    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int): Boolean {
        return nestedChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)
    }

    override fun startNestedScroll(axes: Int, type: Int): Boolean {
        return nestedChildHelper.startNestedScroll(axes, type)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean {
        return nestedChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
    }

    override fun stopNestedScroll(type: Int) {
        nestedChildHelper.stopNestedScroll(type)
    }

    override fun hasNestedScrollingParent(type: Int): Boolean {
        return nestedChildHelper.hasNestedScrollingParent(type)
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedChildHelper.isNestedScrollingEnabled = enabled
    }

    /**
     * Takes part in every nested scroll that includes the vertical axis, whatever the child or
     * target is.
     */
    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        return axes and SCROLL_AXIS_VERTICAL != 0
    }
}
