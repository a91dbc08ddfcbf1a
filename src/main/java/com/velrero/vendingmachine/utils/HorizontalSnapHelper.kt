/*
 * Smooth-scrolls a RecyclerView to a position and ends with that item centered horizontally,
 * moving more slowly than a default LinearSmoothScroller. snapToTargetPosition builds a scroller
 * only for a layout manager that supplies scroll vectors. Once the target view is laid out,
 * onTargetFound measures how far its center is from the list's center and replaces the remaining
 * scroll with that distance and a decelerating duration. The OrientationHelper is cached for the
 * current layout manager.
 */
package com.velrero.vendingmachine.utils

import android.util.DisplayMetrics
import android.view.View

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.max

class HorizontalSnapHelper(private val mRecyclerView: RecyclerView) {

    private var mHorizontalHelper: OrientationHelper? = null

    fun snapToTargetPosition(position: Int) {
        // Without ScrollVectorProvider no scroller can be built, so nothing happens.
        if (mRecyclerView.layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return
        }
        val layoutManager = mRecyclerView.layoutManager!!
        val smoothScroller = createScroller(layoutManager)
            ?: return
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        smoothScroller.targetPosition = position
        mRecyclerView.layoutManager!!.startSmoothScroll(smoothScroller)
    }

    private fun createScroller(layoutManager: RecyclerView.LayoutManager): LinearSmoothScroller? {
        return createSnapScroller(layoutManager)
    }

    protected fun createSnapScroller(
        layoutManager: RecyclerView.LayoutManager
    ): LinearSmoothScroller? {
        return if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            null
        } else object : LinearSmoothScroller(mRecyclerView.context) {
            override fun onTargetFound(
                targetView: View, state: RecyclerView.State,
                action: RecyclerView.SmoothScroller.Action
            ) {
                val snapDistances =
                    calculateDistanceToFinalSnap(mRecyclerView.layoutManager!!, targetView)
                val dx = snapDistances[0]
                val dy = snapDistances[1]
                // Example: dx 80 gives the deceleration time for 80 px, while a target already
                // centered gives dx 0 and time 0, and the action is left unchanged.
                val time = calculateTimeForDeceleration(max(abs(dx), abs(dy)))
                if (time > 0) {
                    action.update(dx, dy, time, mDecelerateInterpolator)
                }
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel: 100 per inch, four times LinearSmoothScroller's default
                // of 25, so at 160 dpi one pixel takes 0.625 ms.
                return 100f / displayMetrics.densityDpi
            }
        }
    }

    private fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        val out = IntArray(2)
        // Only horizontal lists get a distance; out[1] is never set, so dy is always 0, and a
        // vertical list gets 0 for both.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(
                layoutManager, targetView,
                getHorizontalHelper(layoutManager)
            )
        } else {
            out[0] = 0
        }
        return out
    }

    private fun distanceToCenter(
        layoutManager: RecyclerView.LayoutManager, targetView: View,
        helper: OrientationHelper
    ): Int {
        val childCenter =
            helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2
        // With clipToPadding the center of the padded area is used, otherwise half of end.
        // Example: child start 300 and width 200 give a center of 400; padding start 20 and total
        // space 600 give 320, so dx is 80 and the list scrolls 80 px toward its end.
        val containerCenter: Int = if (layoutManager.clipToPadding) {
            helper.startAfterPadding + helper.totalSpace / 2
        } else {
            helper.end / 2
        }
        return childCenter - containerCenter
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // Rebuilt when the RecyclerView's layout manager has been replaced, because each helper is
        // tied to one manager.
        if (mHorizontalHelper == null || mHorizontalHelper!!.layoutManager != layoutManager) {
            mHorizontalHelper = OrientationHelper
                .createHorizontalHelper(layoutManager)
        }
        return mHorizontalHelper!!
    }
}
